/*
 * Shows an out-of-date warning banner on change review editors. The check on the agent flag and
 * file type runs once per file, while the returned function runs per editor and reads that
 * editor's view model.
 */
package com.google.tools.aiplugin.editor.changereview.editor

import com.android.studio.ml.bot.StudioBotFlags
import com.google.tools.aiplugin.editor.changereview.ChangeReviewBundle
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.EditorNotificationPanel
import com.intellij.ui.EditorNotificationProvider
import java.util.function.Function
import javax.swing.JComponent

class ChangeReviewOutOfDateNotificationProvider : EditorNotificationProvider, DumbAware {
  override fun collectNotificationData(
    project: Project,
    file: VirtualFile
  ): Function<in FileEditor, out JComponent?>? {
    if (!StudioBotFlags.getInstance().isChangeReviewAgentEnabled || file.fileType !is ChangeReviewFileType) return null

    return Function<FileEditor, JComponent?> { fileEditor ->
      if (fileEditor !is ChangeReviewFileEditor) return@Function null

      // This is null until the session loads, and the editor then asks for a notification update,
      // so this runs again.
      val viewModel = fileEditor.viewModel ?: return@Function null
      if (!viewModel.showOutOfDateBanner.value) return@Function null

      val panel = EditorNotificationPanel(fileEditor, EditorNotificationPanel.Status.Warning)

      panel.text = ChangeReviewBundle.message("change.review.out.of.date.banner")
      // Closing only calls the view model, and whether the banner comes back depends on
      // showOutOfDateBanner at the next collection.
      panel.setCloseAction { viewModel.dismissBanner() }
      panel
    }
  }
}
