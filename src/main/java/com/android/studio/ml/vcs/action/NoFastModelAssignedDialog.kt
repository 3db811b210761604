package com.android.studio.ml.vcs.action

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import javax.swing.JComponent
import javax.swing.JLabel

/** Tells that no model is assigned to the Fast slot, which writes commit messages; OK opens the Model Assignment settings. */
class NoFastModelAssignedDialog(project: Project) : DialogWrapper(project) {
  init {
    title = "No Fast Model Assigned"
    setOKButtonText("Open Model Assignment")
    init()
  }

  override fun createCenterPanel(): JComponent =
    JLabel("<html>Commit messages are written by the model assigned to the Fast slot, and none is assigned.<br>Assign one in the Model Assignment settings.</html>")
}
