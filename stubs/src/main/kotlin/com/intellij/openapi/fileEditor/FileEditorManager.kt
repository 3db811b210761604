// Stand-in for the IDE platform's editors: FileEditorState, FileEditorProvider and FileEditorManager (FileEditor is in stubs/src/main/java).
package com.intellij.openapi.fileEditor

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.JComponent

/** What an editor keeps of its place in the file between sessions; the stand-in keeps none. */
interface FileEditorState

interface FileEditorProvider {
  fun accept(project: Project, file: VirtualFile): Boolean

  fun createEditor(project: Project, file: VirtualFile): FileEditor

  fun getEditorTypeId(): String
}

/** A file editor that shows the file's text in an [com.intellij.openapi.editor.Editor]. */
interface TextEditor : FileEditor {
  val editor: com.intellij.openapi.editor.Editor
}

/** A place in a file: its line and column (0-based), or the file alone when [line] is -1. */
class OpenFileDescriptor @JvmOverloads constructor(val project: Project, val file: VirtualFile, val line: Int = -1, val column: Int = 0) :
  com.intellij.pom.Navigatable {
  override fun navigate(requestFocus: Boolean) {
    FileEditorManager.getInstance(project).openTextEditor(this, requestFocus) ?: FileEditorManager.getInstance(project).openFile(file, requestFocus)
  }
}

/** The name of a file as shown on its editor tab. */
class UniqueVFilePathBuilder private constructor() {
  fun getUniqueVirtualFilePath(project: Project, file: VirtualFile, scope: com.intellij.psi.search.GlobalSearchScope): String = file.name

  companion object {
    private val instance = UniqueVFilePathBuilder()

    @JvmStatic fun getInstance(): UniqueVFilePathBuilder = instance
  }
}

abstract class FileEditorManager {
  abstract fun isFileOpen(file: VirtualFile): Boolean

  abstract fun openFile(file: VirtualFile, focusEditor: Boolean): Array<FileEditor>

  abstract fun closeFile(file: VirtualFile)

  abstract val openFiles: Array<VirtualFile>

  abstract fun getEditors(file: VirtualFile): Array<FileEditor>

  /** Opens the descriptor's file in a text editor, its caret at the descriptor's line; null when no text editor takes it. */
  abstract fun openTextEditor(descriptor: OpenFileDescriptor, focusEditor: Boolean): com.intellij.openapi.editor.Editor?

  /** The files of the editors in front. */
  abstract val selectedFiles: Array<VirtualFile>

  /** The text editor of the file opened last. */
  abstract val selectedTextEditor: com.intellij.openapi.editor.Editor?

  companion object {
    @JvmStatic
    fun getInstance(project: Project): FileEditorManager = project.getService(FileEditorManager::class.java)
  }
}
