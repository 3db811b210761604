// Stand-in for the IDE platform's diff LineOffsets: where each line of a text starts and ends.
package com.intellij.diff.tools.util.text

interface LineOffsets {
  val lineCount: Int

  fun getLineStart(line: Int): Int

  /** The offset of the line's end, before its line break. */
  fun getLineEnd(line: Int): Int
}

object LineOffsetsUtil {
  @JvmStatic
  fun create(text: CharSequence): LineOffsets {
    val starts = listOf(0) + text.indices.filter { text[it] == '\n' }.map { it + 1 }
    return object : LineOffsets {
      override val lineCount = starts.size

      override fun getLineStart(line: Int) = starts[line]

      override fun getLineEnd(line: Int) = if (line + 1 < starts.size) starts[line + 1] - 1 else text.length
    }
  }
}
