/*
 * Gives change review files a fixed tab title and tooltip from the message bundle. Both methods
 * check the file type first and return null for any other file, which leaves those tabs to other
 * providers.
 */
package com.google.tools.aiplugin.editor.changereview.editor

import com.google.tools.aiplugin.editor.changereview.ChangeReviewBundle
import com.intellij.openapi.fileEditor.impl.EditorTabTitleProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class ChangeReviewFileEditorTabTitleProvider : EditorTabTitleProvider {
  override fun getEditorTabTitle(project: Project, file: VirtualFile): String? {
    if (file.fileType !is ChangeReviewFileType) {
      return null
    }
    return ChangeReviewBundle.message("change.review.file.tab.title")
  }

  override fun getEditorTabTooltipText(project: Project, virtualFile: VirtualFile): String? {
    if (virtualFile.fileType !is ChangeReviewFileType) {
      return null
    }
    return ChangeReviewBundle.message("change.review.file.tab.tooltip")
  }
}
