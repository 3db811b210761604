// Stand-in for the IDE platform's text documents: Document over a string, FileDocumentManager keeping one per file.
package com.intellij.openapi.editor

class Document(text: String) {
  var text: String = text
    private set

  /** Whether the text changed since it was loaded or saved. */
  var isModified = false
    internal set

  val textLength: Int
    get() = text.length

  private val lineStarts: List<Int>
    get() = listOf(0) + text.indices.filter { text[it] == '\n' }.map { it + 1 }

  val lineCount: Int
    get() = lineStarts.size

  fun setText(newText: String) {
    text = newText
    isModified = true
  }

  fun getLineNumber(offset: Int): Int = lineStarts.indexOfLast { it <= offset }.coerceAtLeast(0)

  fun getLineStartOffset(line: Int): Int = lineStarts[line]

  fun getLineEndOffset(line: Int): Int = lineStarts.getOrNull(line + 1)?.minus(1) ?: text.length
}
