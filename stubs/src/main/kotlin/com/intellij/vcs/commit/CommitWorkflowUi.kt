// Stand-in for the IDE platform's commit panel: the changes and unversioned files ticked for commit (all of them here), the message field, amend mode.
package com.intellij.vcs.commit

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.changes.ChangeListManager
import com.intellij.ui.EditorTextField
import com.intellij.ui.components.JBLoadingPanel
import java.awt.BorderLayout
import javax.swing.JPanel

interface CommitWorkflowUi {
  val includedChanges: List<Change>
  val includedUnversionedFiles: List<FilePath>
  val commitMessageUi: CommitMessageUi
}

interface CommitMessageUi {
  val text: String

  fun setText(text: String?)

  fun startLoading()

  fun stopLoading()
}

class AmendCommitHandler {
  var isAmendCommitMode = false

  fun isAmendCommitModeSupported() = true
}

class CommitWorkflowHandler {
  val amendCommitHandler = AmendCommitHandler()
}

/** The commit message field: an editor field in a loading panel, as the platform's commit message is built. */
class StandInCommitMessage : JPanel(BorderLayout()), CommitMessageUi {
  val editorField = EditorTextField()
  private val loadingPanel = JBLoadingPanel(BorderLayout()).also { it.add(editorField) }

  init {
    add(loadingPanel)
  }

  override val text: String
    get() = editorField.text

  override fun setText(text: String?) {
    editorField.text = text.orEmpty()
  }

  override fun startLoading() = loadingPanel.startLoading()

  override fun stopLoading() = loadingPanel.stopLoading()
}

/** The stand-in IDE's commit panel of a project (one per project): every pending change and unversioned file is included. */
class StandInCommitWorkflowUi(private val project: Project) : CommitWorkflowUi {
  override val includedChanges: List<Change>
    get() = ChangeListManager.getInstance(project).allChanges.toList()

  override val includedUnversionedFiles: List<FilePath>
    get() = ChangeListManager.getInstance(project).unversionedFilesPaths

  override val commitMessageUi = StandInCommitMessage()

  val handler = CommitWorkflowHandler()

  companion object {
    private val KEY = Key<StandInCommitWorkflowUi>("standin.commit.panel")

    fun of(project: Project): StandInCommitWorkflowUi =
      synchronized(project) { project.getUserData(KEY) ?: StandInCommitWorkflowUi(project).also { project.putUserData(KEY, it) } }
  }
}
