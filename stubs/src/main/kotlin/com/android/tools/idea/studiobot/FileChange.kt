// Stand-in for the IDE's file-change types of the assistant: a changed file with its diff and the diff's chunks.
package com.android.tools.idea.studiobot

import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

enum class LineType { ADDED, REMOVED, CONTEXT }

data class DiffLine(val type: LineType, val text: String)

/** One hunk of a unified diff; the starts are 1-based line numbers. */
data class DiffChunk(val oldStart: Int, val oldLength: Int, val newStart: Int, val newLength: Int, val lines: List<DiffLine>) {
  override fun toString(): String =
    (listOf("@@ -$oldStart,$oldLength +$newStart,$newLength @@") +
        lines.map { (if (it.type == LineType.ADDED) "+" else if (it.type == LineType.REMOVED) "-" else " ") + it.text })
      .joinToString("\n")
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
