package com.google.tools.aiplugin.editor.changereview.editor

import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewSessionManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** Opens `.changereview` files in the change review editor, over the session the manager has (or loads) for the file. */
class ChangeReviewFileEditorProvider : FileEditorProvider, DumbAware {
  override fun accept(project: Project, file: VirtualFile): Boolean = file.fileType is ChangeReviewFileType

  override fun createEditor(project: Project, file: VirtualFile): FileEditor =
    ChangeReviewFileEditor(project, file, ChangeReviewSessionManager.getInstance(project).loadSession(file))

  override fun getEditorTypeId(): String = "change-review-editor"
}
