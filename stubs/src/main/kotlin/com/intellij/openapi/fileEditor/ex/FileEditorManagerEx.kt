// Stand-in for the IDE platform's extended editor manager: the focused editor and the editor windows.
package com.intellij.openapi.fileEditor.ex

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.impl.EditorWindow
import com.intellij.openapi.fileEditor.impl.FileEditorOpenOptions
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

abstract class FileEditorManagerEx : FileEditorManager() {
  abstract val focusedEditor: FileEditor?
  abstract val currentWindow: EditorWindow?
  abstract val windows: Array<EditorWindow>

  /**
   * This stub returns nothing; the platform's openFile returns the composite of the editors it
   * opened.
   */
  abstract fun openFile(file: VirtualFile, window: EditorWindow?, options: FileEditorOpenOptions)

  companion object {
    @JvmStatic fun getInstanceEx(project: Project): FileEditorManagerEx = getInstance(project) as FileEditorManagerEx
  }
}
