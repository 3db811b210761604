// Stand-in for the IDE platform's editor manager: the open files and their editors; the host window shows them.
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.SelectionModel
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import javax.swing.ImageIcon
import javax.swing.JLabel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import kotlinx.coroutines.CompletableDeferred

open class FileEditorManagerImpl(private val project: Project) : FileEditorManagerEx() {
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

  /**
   * focusEditor is ignored here, while the platform moves focus to the new editor when it is true.
   */
  override fun openFile(file: VirtualFile, focusEditor: Boolean): Array<FileEditor> {
    synchronized(editors) { editors[file] }?.let { return it }
    val created =
      PROVIDERS.extensionList
        .filter { it.accept(project, file) }
        .map { it.createEditor(project, file) }
        .ifEmpty { listOf(imageOf(file)?.let { ImageViewer(file, it) } ?: PlainTextEditor(file)) }
        .toTypedArray()
    synchronized(editors) { editors[file] = created }
    editorListeners.forEach { it(file, created) }
    return created
  }

  override fun closeFile(file: VirtualFile) {
    val closed = synchronized(editors) { editors.remove(file) } ?: return
    closed.forEach { com.intellij.openapi.util.Disposer.dispose(it) }
    editorListeners.forEach { it(file, null) }
  }

  override fun openTextEditor(descriptor: OpenFileDescriptor, focusEditor: Boolean): Editor? {
    val editor = openFile(descriptor.file, focusEditor).filterIsInstance<TextEditor>().firstOrNull()?.editor ?: return null
    if (descriptor.line >= 0) editor.caretModel.moveToLogicalPosition(LogicalPosition(descriptor.line, descriptor.column))
    synchronized(editors) { selected = descriptor.file }
    return editor
  }

  /** The file in front: the one of the tab selected last, or opened last at a line. */
  @Volatile var selected: VirtualFile? = null

  override val selectedFiles: Array<VirtualFile>
    get() = synchronized(editors) { listOfNotNull(selected?.takeIf { it in editors } ?: editors.keys.lastOrNull()).toTypedArray() }

  override val selectedTextEditor: Editor?
    get() = synchronized(editors) { (selected ?: editors.keys.lastOrNull())?.let { editors[it] } }?.filterIsInstance<TextEditor>()?.firstOrNull()?.editor

  override val focusedEditor: FileEditor?
    get() = synchronized(editors) { (selected ?: editors.keys.lastOrNull())?.let { editors[it] }?.firstOrNull() }

  /** The stand-in's editor area is one tabbed pane, not split windows. */
  override val currentWindow: EditorWindow? = null

  /**
   * No split windows exist here, so this is always empty, whereas the platform lists each editor
   * window it has open.
   */
  override val windows: Array<EditorWindow> = emptyArray()

  val selectionHistory: List<Pair<VirtualFile, Any>> = emptyList()

  /**
   * window is ignored, so the file opens in the one editor area rather than in the given split as
   * on the platform.
   */
  override fun openFile(file: VirtualFile, window: EditorWindow?, options: FileEditorOpenOptions) {
    openFile(file, options.requestFocus)
  }

  private fun imageOf(file: VirtualFile) = if (file.isDirectory) null else runCatching { ImageIO.read(file.contentsToByteArray().inputStream()) }.getOrNull()

  /** The viewer of images that no provider takes: the image. */
  private class ImageViewer(private val file: VirtualFile, image: java.awt.Image) : FileEditor {
    private val component = JScrollPane(JLabel(ImageIcon(image)))
    override fun getComponent() = component
    override fun getFile() = file
  }

  /** The plain editor for files that no provider takes: the file's text. */
  private class PlainTextEditor(private val file: VirtualFile) : TextEditor {
    /**
     * The text is read-only here, unlike the platform's text editor, which lets the user edit the
     * document.
     */
    private val area = JTextArea(if (file.isDirectory) "" else String(file.contentsToByteArray())).apply { isEditable = false }
    private val component = JScrollPane(area)
    override fun getComponent() = component
    override fun getFile() = file
    override val editor: Editor = TextAreaEditor(area)

    // Shows the text that a tool or another program has written since: the unsaved document's, else the disk's.
    private val reload = javax.swing.Timer(1_000) {
      if (file.isDirectory || !file.isValid) return@Timer
      val text = com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getCachedDocument(file)?.takeIf { it.isModified }?.text ?: String(file.contentsToByteArray())
      if (text != area.text) area.text = text
    }.apply { start() }

    override fun dispose() = reload.stop()
  }

  /** An [Editor] over a text area: its caret and selection are the area's. */
  private class TextAreaEditor(private val area: JTextArea) : Editor {
    override val document = object : Document(area.text) {
      override var text: String
        get() = area.text
        set(value) { area.text = value }
    }
    override val caretModel = object : CaretModel {
      override val offset: Int
        get() = area.caretPosition

      override val logicalPosition: LogicalPosition
        get() = document.getLineNumber(offset).let { LogicalPosition(it, offset - document.getLineStartOffset(it)) }

      override fun moveToOffset(offset: Int) {
        area.caretPosition = offset.coerceIn(0, area.document.length)
      }

      override fun moveToLogicalPosition(position: LogicalPosition) {
        val line = position.line.coerceIn(0, (document.lineCount - 1).coerceAtLeast(0))
        moveToOffset(if (document.lineCount == 0) 0 else document.getLineStartOffset(line) + position.column)
      }
    }
    override val selectionModel = object : SelectionModel {
      override val selectionStart: Int
        get() = area.selectionStart

      override val selectionEnd: Int
        get() = area.selectionEnd

      override fun setSelection(startOffset: Int, endOffset: Int) = area.select(startOffset, endOffset)
    }
    /**
     * Fixed at false, so closing the file does not change it, unlike the platform's editor, which
     * reports true once it is released.
     */
    override val isDisposed = false
  }

  companion object {
    val PROVIDERS = ExtensionPointName<FileEditorProvider>("com.intellij.fileEditorProvider")
  }
}

/** A split of the editor area; the stand-in has none. */
abstract class EditorWindow {
  abstract val fileList: List<VirtualFile>

  abstract fun split(orientation: Int, forceSplit: Boolean, virtualFile: VirtualFile?, focusNew: Boolean): EditorWindow?
}

data class FileEditorOpenOptions(val requestFocus: Boolean = false) {
  fun withRequestFocus(requestFocus: Boolean) = copy(requestFocus = requestFocus)
}
