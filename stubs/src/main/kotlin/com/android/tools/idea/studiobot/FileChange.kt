// Stand-in for the IDE's file-change types of the assistant: a changed file with its diff and the diff's chunks.
package com.android.tools.idea.studiobot

import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

enum class LineType { ADDED, REMOVED, CONTEXT }

data class DiffLine(val type: LineType, val text: String)

/** One hunk of a unified diff; the starts are 1-based line numbers. */
data class DiffChunk(val oldStart: Int, val oldLength: Int, val newStart: Int, val newLength: Int, val lines: List<DiffLine>) {
  /** Each line with its number in the new file (added and context lines) and in the old one (removed and context). */
  private val numbered: List<Triple<DiffLine, Int, Int>> by lazy {
    var new = newStart
    var old = oldStart
    lines.map { line ->
      Triple(line, new, old).also {
        if (line.type != LineType.REMOVED) new++
        if (line.type != LineType.ADDED) old++
      }
    }
  }

  /** The new-file line of the first added line (else the chunk's start); the last one likewise. */
  val firstEffectiveLine: Int get() = numbered.firstOrNull { it.first.type == LineType.ADDED }?.second ?: newStart
  val lastEffectiveLine: Int get() = numbered.lastOrNull { it.first.type == LineType.ADDED }?.second ?: (newStart + newLength - 1)

  /** The old-file line of the first removed line (else the chunk's start); the last one likewise. */
  val firstEffectiveLineOld: Int get() = numbered.firstOrNull { it.first.type == LineType.REMOVED }?.third ?: oldStart
  val lastEffectiveLineOld: Int get() = numbered.lastOrNull { it.first.type == LineType.REMOVED }?.third ?: (oldStart + oldLength - 1)

  override fun toString(): String =
    (listOf("@@ -$oldStart,$oldLength +$newStart,$newLength @@") +
        lines.map { (if (it.type == LineType.ADDED) "+" else if (it.type == LineType.REMOVED) "-" else " ") + it.text })
      .joinToString("\n")

  companion object {
    private val HEADER = Regex("^@@ -(\\d+)(?:,(\\d+))? \\+(\\d+)(?:,(\\d+))? @@")

    /** The hunks of a unified diff; lines outside hunks (file headers) are skipped. */
    @JvmStatic
    fun parse(diff: String): List<DiffChunk> {
      val chunks = mutableListOf<DiffChunk>()
      var lines: MutableList<DiffLine>? = null
      for (line in diff.lines()) {
        val header = HEADER.find(line)
        if (header != null) {
          val (oldStart, oldLength, newStart, newLength) = header.destructured
          lines = mutableListOf()
          chunks += DiffChunk(oldStart.toInt(), oldLength.ifEmpty { "1" }.toInt(), newStart.toInt(), newLength.ifEmpty { "1" }.toInt(), lines)
        } else if (lines != null && line.isNotEmpty() && line[0] in "+- ") {
          lines += DiffLine(if (line[0] == '+') LineType.ADDED else if (line[0] == '-') LineType.REMOVED else LineType.CONTEXT, line.substring(1))
        }
      }
      return chunks
    }
  }
}

/** A unified diff and the file's text before and after it. */
data class DiffInfo(
  val diffString: String? = null,
  val plus: Int? = null,
  val minus: Int? = null,
  val before: String? = null,
  val after: String? = null,
)

data class FileChange(
  val trajectoryId: String,
  val path: Path,
  val virtualFile: VirtualFile?,
  val diffInfo: DiffInfo,
  val isNewFile: Boolean,
  val isDeletion: Boolean,
) {
  val newContent: String?
    get() = diffInfo.after
}
