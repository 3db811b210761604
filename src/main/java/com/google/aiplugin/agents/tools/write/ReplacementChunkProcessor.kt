package com.google.aiplugin.agents.tools.write

/** How replacements are matched: with [normalizeLineEndings], CRLF in a chunk matches the document's LF. */
data class ApplyReplacementsConfig(val normalizeLineEndings: Boolean = true)

/** Applies replacement chunks to a text and describes the result as a unified diff. */
object ReplacementChunkProcessor {
  data class Result(val errorMessage: String, val diffInfo: DiffInfo)

  fun handleReplaceFileContent(originalContent: String, chunks: List<ReplacementChunk>, config: ApplyReplacementsConfig, language: String): Result {
    var content = originalContent
    val errors = mutableListOf<String>()
    var applied = 0
    chunks.forEachIndexed { index, chunk ->
      val target = if (config.normalizeLineEndings) chunk.targetContent.replace("\r\n", "\n") else chunk.targetContent
      val replacement = if (config.normalizeLineEndings) chunk.replacementContent.replace("\r\n", "\n") else chunk.replacementContent
      if (target.isEmpty()) {
        errors += "Chunk ${index + 1}: targetContent is empty."
        return@forEachIndexed
      }
      val (from, to) = lineRange(content, chunk.startLine, chunk.endLine)
      val occurrences = generateSequence(content.indexOf(target, from)) { content.indexOf(target, it + target.length) }
        .takeWhile { it >= 0 && it + target.length <= to }.toList()
      when {
        occurrences.isEmpty() -> errors += "Chunk ${index + 1}: the target content was not found" + (chunk.startLine?.let { " in lines $it-${chunk.endLine ?: "end"}" } ?: "") + "."
        occurrences.size > 1 && !chunk.allowMultiple ->
          errors += "Chunk ${index + 1}: the target content occurs ${occurrences.size} times; narrow it with startLine/endLine or set allowMultiple."
        else -> {
          content = occurrences.reversed().fold(content) { text, at -> text.substring(0, at) + replacement + text.substring(at + target.length) }
          applied++
        }
      }
    }
    val diff = if (applied == 0) null else unifiedDiff(originalContent, content)
    return Result(errors.joinToString("\n"), DiffInfo(diff, if (applied == 0) null else content))
  }

  /** The offsets of lines [startLine]..[endLine] (1-based, inclusive); the whole text when not given. */
  private fun lineRange(text: String, startLine: Int?, endLine: Int?): Pair<Int, Int> {
    val starts = listOf(0) + text.indices.filter { text[it] == '\n' }.map { it + 1 }
    val from = startLine?.let { starts.getOrElse(it - 1) { text.length } } ?: 0
    val to = endLine?.let { starts.getOrNull(it) ?: text.length } ?: text.length
    return from to to
  }

  /** A unified diff with three lines of context, from a longest-common-subsequence of the lines. */
  fun unifiedDiff(before: String, after: String): String {
    // A final line break ends the last line; it starts no empty one.
    val a = if (before.isEmpty()) emptyList() else before.removeSuffix("\n").lines()
    val b = if (after.isEmpty()) emptyList() else after.removeSuffix("\n").lines()
    val lcs = Array(a.size + 1) { IntArray(b.size + 1) }
    for (i in a.indices.reversed()) for (j in b.indices.reversed()) lcs[i][j] = if (a[i] == b[j]) lcs[i + 1][j + 1] + 1 else maxOf(lcs[i + 1][j], lcs[i][j + 1])
    // Edit script: ' ' kept, '-' removed, '+' added, with the line numbers in a and b.
    val ops = mutableListOf<Triple<Char, Int, Int>>()
    var i = 0
    var j = 0
    while (i < a.size || j < b.size) {
      when {
        i < a.size && j < b.size && a[i] == b[j] -> ops += Triple(' ', i++, j++)
        // A changed line's removal comes before its addition.
        i < a.size && (j == b.size || lcs[i + 1][j] >= lcs[i][j + 1]) -> ops += Triple('-', i++, j)
        else -> ops += Triple('+', i, j++)
      }
    }
    val out = StringBuilder("--- before\n+++ after\n")
    var k = 0
    while (k < ops.size) {
      if (ops[k].first == ' ') { k++; continue }
      val start = (k - 3).coerceAtLeast(0)
      var end = k
      while (end < ops.size && (ops[end].first != ' ' || (end + 1 until minOf(end + 7, ops.size)).any { ops[it].first != ' ' })) end++
      end = minOf(end + 3, ops.size)
      val hunk = ops.subList(start, end)
      out.append("@@ -${hunk.first().second + 1},${hunk.count { it.first != '+' }} +${hunk.first().third + 1},${hunk.count { it.first != '-' }} @@\n")
      hunk.forEach { (op, ai, bj) -> out.append(op).append(if (op == '+') b[bj] else a[ai]).append('\n') }
      k = end
    }
    return out.toString().trimEnd('\n')
  }
}
