package com.google.tools.aiplugin.editor.changereview.session

import com.intellij.openapi.application.backgroundWriteAction
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.vfs.LocalFileSystem
import java.io.IOException

/** A startup activity to clean up unused change review files. */
class ChangeReviewStartupActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    // Wait for all editors to be restored.
    val editorManager = FileEditorManager.getInstance(project) as? FileEditorManagerImpl ?: return
    // Editors must be restored first, or isFileOpen would report open review files as closed and
    // they would be deleted below.
    editorManager.waitInitialization()

    val changeReviewFsDir =
      LocalFileSystem.getInstance()
        .refreshAndFindFileByNioFile(ProjectUtil.getProjectDataPath(project, "change_review"))
        ?: return

    // Look for all existing change review files.
    val fileEditorManager = FileEditorManager.getInstance(project)
    // If the directory has no readable children there is nothing to clean up.
    val changeReviewFiles = changeReviewFsDir.children ?: return

    val openReviewFiles =
      changeReviewFiles.filter {
        it.extension == "changereview" && fileEditorManager.isFileOpen(it)
      }
    val openReviewFileNames = openReviewFiles.map { it.name }.toSet()

    val filesToDelete =
      changeReviewFiles.filter {
        it.extension == "changereview" && !fileEditorManager.isFileOpen(it)
      }
    // A directory is kept only when its review file is open: "a.changereview.conversations" stays
    // only if "a.changereview" is open.
    val directoriesToDelete =
      changeReviewFiles.filter {
        it.isDirectory &&
          it.name.endsWith(".conversations") &&
          it.name.removeSuffix(".conversations") !in openReviewFileNames
      }

    // Skip the write action when there is nothing to delete.
    if (filesToDelete.isEmpty() && directoriesToDelete.isEmpty()) return

    // VFS deletions must run inside a write action.
    backgroundWriteAction {
      for (file in filesToDelete) {
        try {
          file.delete(this)
        } catch (_: IOException) {
          // intentionally swallowed because it's okay if this fails, if this happens it'll be
          // cleaned up later.
        }
      }
      for (directory in directoriesToDelete) {
        try {
          directory.delete(this)
        } catch (_: IOException) {
          // intentionally swallowed because it's okay if this fails, if this happens it'll be
          // cleaned up later.
        }
      }
    }
  }
}
