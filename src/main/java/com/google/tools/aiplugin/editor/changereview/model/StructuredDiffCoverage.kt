package com.google.tools.aiplugin.editor.changereview.model

import com.android.tools.idea.studiobot.DiffChunk
import com.android.tools.idea.studiobot.DiffLine
import com.android.tools.idea.studiobot.FileChange
import com.android.tools.idea.studiobot.LineType
import java.nio.file.Path

/**
 * The chunks (hunks) of the changes' unified diffs, numbered from 0 in file order: the ids the review prompts and the
 * review tools use.
 */
class StructuredDiffCoverage(changes: List<FileChange>) {
  data class ChunkUsage(val filePath: String, val chunk: DiffChunk, val fileChange: FileChange)

  private val chunks: List<ChunkUsage> =
    changes.flatMap { change -> parseChunks(change.diffInfo.diffString.orEmpty()).map { ChunkUsage(change.path.toString(), it, change) } }

  val fileChangeMap: Map<Path, FileChange> = changes.associateBy { it.path }

  val chunkCount: Int
    get() = chunks.size

  /** The usages of [ids] in order; null when one of them is no chunk. */
  fun getChunkUsages(ids: List<Int>): List<ChunkUsage>? = ids.map { chunks.getOrNull(it) ?: return null }

  /** Every chunk under its id and file; with [includeLineNumbers] each line starts with its line number in the new file. */
  fun listChunks(includeLineNumbers: Boolean): String =
    chunks.withIndex().joinToString("\n\n") { (id, usage) ->
      val body = if (includeLineNumbers) numbered(usage.chunk) else usage.chunk.toString()
      "CHUNK ID $id - File: ${usage.filePath}\n```diff\n$body\n```"
    }

  private fun numbered(chunk: DiffChunk): String {
    var line = chunk.newStart
    return chunk.toString().lines().mapIndexed { i, text ->
      if (i == 0 || chunk.lines[i - 1].type == LineType.REMOVED) "     $text" else "${(line++).toString().padStart(4)} $text"
    }.joinToString("\n")
  }

  companion object {
    private val HUNK = Regex("^@@ -(\\d+)(?:,(\\d+))? \\+(\\d+)(?:,(\\d+))? @@")

    /** The hunks of a unified diff; file headers and "\ No newline" markers are skipped. */
    fun parseChunks(diff: String): List<DiffChunk> {
      val result = mutableListOf<DiffChunk>()
      var header: MatchResult? = null
      val lines = mutableListOf<DiffLine>()
      fun flush() {
        val h = header ?: return
        val (oldStart, oldLength, newStart, newLength) = h.groupValues.drop(1).map { it.ifEmpty { "1" }.toInt() }
        result += DiffChunk(oldStart, oldLength, newStart, newLength, lines.toList())
        lines.clear()
      }
      for (line in diff.lines()) {
        val match = HUNK.find(line)
        when {
          match != null -> { flush(); header = match }
          header == null || line.startsWith("\\") -> Unit
          line.startsWith("+") -> lines += DiffLine(LineType.ADDED, line.substring(1))
          line.startsWith("-") -> lines += DiffLine(LineType.REMOVED, line.substring(1))
          line.startsWith(" ") -> lines += DiffLine(LineType.CONTEXT, line.substring(1))
        }
      }
      flush()
      return result
    }
  }
}
