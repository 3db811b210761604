// Stand-in for the IDE platform's editors: FileEditor, FileEditorProvider and FileEditorManager.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.JComponent

interface FileEditor : Disposable {
  val component: JComponent
  val file: VirtualFile?
    get() = null

  fun getName(): String = "Editor"

  override fun dispose() = Unit
}

interface FileEditorProvider {
  fun accept(project: Project, file: VirtualFile): Boolean

  fun createEditor(project: Project, file: VirtualFile): FileEditor

  fun getEditorTypeId(): String
}

abstract class FileEditorManager {
  abstract fun isFileOpen(file: VirtualFile): Boolean

  abstract fun openFile(file: VirtualFile, focusEditor: Boolean): Array<FileEditor>

  abstract fun closeFile(file: VirtualFile)

  abstract val openFiles: Array<VirtualFile>

  abstract fun getEditors(file: VirtualFile): Array<FileEditor>

  companion object {
    @JvmStatic
    fun getInstance(project: Project): FileEditorManager = project.getService(FileEditorManager::class.java)
  }
}
