// Stand-in for the IDE platform's editor manager: the open files and their editors; the host window shows them.
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JScrollPane
import javax.swing.JTextArea
import kotlinx.coroutines.CompletableDeferred

open class FileEditorManagerImpl(private val project: Project) : FileEditorManager() {
  private val editors = LinkedHashMap<VirtualFile, Array<FileEditor>>()
  private val initialized = CompletableDeferred<Unit>()

  /** Called by the host window when a file is opened or closed. */
  val editorListeners = CopyOnWriteArrayList<(VirtualFile, Array<FileEditor>?) -> Unit>()

  /** Completed by the host once the editors of the last session are restored. */
  fun initialized() = initialized.complete(Unit)

  suspend fun waitInitialization() = initialized.await()

  override fun isFileOpen(file: VirtualFile): Boolean = synchronized(editors) { file in editors }

  override val openFiles: Array<VirtualFile>
    get() = synchronized(editors) { editors.keys.toTypedArray() }

  override fun getEditors(file: VirtualFile): Array<FileEditor> = synchronized(editors) { editors[file] } ?: emptyArray()

  override fun openFile(file: VirtualFile, focusEditor: Boolean): Array<FileEditor> {
    synchronized(editors) { editors[file] }?.let { return it }
    val created =
      PROVIDERS.extensionList
        .filter { it.accept(project, file) }
        .map { it.createEditor(project, file) }
        .ifEmpty { listOf(TextEditor(file)) }
        .toTypedArray()
    synchronized(editors) { editors[file] = created }
    editorListeners.forEach { it(file, created) }
    return created
  }

  override fun closeFile(file: VirtualFile) {
    val closed = synchronized(editors) { editors.remove(file) } ?: return
    closed.forEach { it.dispose() }
    editorListeners.forEach { it(file, null) }
  }

  /** The plain editor for files that no provider takes: the file's text. */
  private class TextEditor(override val file: VirtualFile) : FileEditor {
    override val component =
      JScrollPane(JTextArea(if (file.isDirectory) "" else String(file.contentsToByteArray())).apply { isEditable = false })
  }

  companion object {
    val PROVIDERS = ExtensionPointName<FileEditorProvider>("com.intellij.fileEditorProvider")
  }
}
