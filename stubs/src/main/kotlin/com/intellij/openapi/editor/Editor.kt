// Stand-in for the IDE platform's text editor model: Document, Editor with its caret and selection.
package com.intellij.openapi.editor

/** Text with lines. */
open class Document(text: String) {
  open var text: String = text
    protected set

  /** Whether the text changed since it was loaded or saved. */
  var isModified = false
    internal set

  val textLength: Int
    get() = text.length

  open fun setText(text: CharSequence) {
    this.text = text.toString()
    isModified = true
  }

  private val lineStarts: List<Int>
    get() = listOf(0) + text.indices.filter { text[it] == '\n' }.map { it + 1 }

  val lineCount: Int
    get() = if (text.isEmpty()) 0 else lineStarts.size - if (text.endsWith('\n')) 1 else 0

  fun getLineStartOffset(line: Int): Int = lineStarts[line]

  fun getLineEndOffset(line: Int): Int = lineStarts.getOrNull(line + 1)?.minus(1) ?: text.length

  fun getLineNumber(offset: Int): Int = lineStarts.indexOfLast { it <= offset }.coerceAtLeast(0)
}

data class LogicalPosition(val line: Int, val column: Int)

interface CaretModel {
  val offset: Int
  val logicalPosition: LogicalPosition

  fun moveToOffset(offset: Int)

  fun moveToLogicalPosition(position: LogicalPosition)
}

interface SelectionModel {
  val selectionStart: Int
  val selectionEnd: Int

  fun setSelection(startOffset: Int, endOffset: Int)
}

interface Editor {
  val document: Document
  val caretModel: CaretModel
  val selectionModel: SelectionModel
  val isDisposed: Boolean
}
