package com.google.tools.aiplugin.editor.changereview.editor.viewmodel

import com.android.tools.idea.studiobot.DiffChunk
import com.android.tools.idea.studiobot.FileChange
import com.android.tools.idea.studiobot.LineType
import com.google.tools.aiplugin.editor.changereview.model.ChangeReviewData
import com.intellij.util.PathUtil
import java.nio.file.Path
import java.nio.file.Paths
import org.jetbrains.annotations.VisibleForTesting

/**
 * Groups content pane elements into subgroups where each subgroup is anchored by a
 * [ContentPaneModel.Text] narrative followed by zero or more [ContentPaneModel.Code] elements.
 * A new subgroup starts when a Text follows one or more Code elements.
 *
 * @return A list of [ReviewSubgroup]s. Leading Code elements (before any Text) form the first
 *   group. Suggestions are skipped.
 */
fun List<ContentPaneModel>.groupBySubgroup(): List<ReviewSubgroup> {
  if (isEmpty()) return emptyList()
  val subgroups = mutableListOf<ReviewSubgroup>()
  var currentTexts = mutableListOf<ContentPaneModel>()
  var currentCodes = mutableListOf<ContentPaneModel>()

  for (element in this) {
    when (element) {
      is ContentPaneModel.Text -> {
        // Consecutive Text elements stay in the same subgroup. Only a Text after Code closes the
        // current one.
        if (currentCodes.isNotEmpty()) {
          // A new Text after Code → start a new subgroup
          subgroups.add(ReviewSubgroup(currentTexts, currentCodes))
          // New lists are assigned instead of clearing, so the lists already passed to
          // ReviewSubgroup are left unchanged.
          currentTexts = mutableListOf()
          currentCodes = mutableListOf()
        }
        currentTexts.add(element)
      }
      is ContentPaneModel.Code -> currentCodes.add(element)
      is ContentPaneModel.Suggestion -> {} // skipped
    }
  }
  // The last subgroup is flushed here. A list holding only suggestions yields an empty result.
  if (currentTexts.isNotEmpty() || currentCodes.isNotEmpty()) {
    subgroups.add(ReviewSubgroup(currentTexts, currentCodes))
  }
  return subgroups
}

/**
 * Splits snippet elements into runs: each text element forms its own run, and contiguous code
 * elements for the same file form one run sorted by start line.
 */
@VisibleForTesting
internal fun List<ChangeReviewData.ThemeSnippetElement>.partitionContiguousRuns():
  List<ThemeSnippetRun> {
  if (isEmpty()) return emptyList()
  return buildList {
    var i = 0
    while (i < this@partitionContiguousRuns.size) {
      when (val element = this@partitionContiguousRuns[i]) {
        is ChangeReviewData.ThemeSnippetTextElement -> {
          add(ThemeSnippetRun.Text(element))
          i++
        }
        is ChangeReviewData.ThemeSnippetCodeElement -> {
          var runEnd = i + 1
          while (runEnd < this@partitionContiguousRuns.size) {
            // A text element, or a code element for a different file, ends the run. Only adjacent
            // code elements for the same path are merged.
            val next = this@partitionContiguousRuns[runEnd] as? ChangeReviewData.ThemeSnippetCodeElement
            if (next?.path != element.path) break
            runEnd++
          }
          val mergedGroup =
            this@partitionContiguousRuns.subList(i, runEnd)
              .filterIsInstance<ChangeReviewData.ThemeSnippetCodeElement>()
              .sortedBy { it.getStartLine() ?: Int.MAX_VALUE }
          add(ThemeSnippetRun.CodeRun(mergedGroup))
          i = runEnd
        }
      }
    }
  }
}

/**
 * Converts a theme to a navigation pane [NavigationPaneModel.GroupEntry] model for rendering.
 *
 * @param fileChanges Optional list of file changes used to resolve creation/deletion status.
 * @return A [NavigationPaneModel.GroupEntry] containing code entries and importance.
 */
fun ChangeReviewData.Theme.toNavigationGroup(
  fileChanges: List<FileChange> = emptyList(),
): NavigationPaneModel.GroupEntry {
  val codeRuns =
    snippetElements
      .partitionContiguousRuns()
      .filterIsInstance<ThemeSnippetRun.CodeRun>()
      .map { it.elements }

  val fileChangeMap = fileChanges.associateBy { it.path }

  val codeItems = buildList {
    var i = 0
    while (i < codeRuns.size) {
      val run = codeRuns[i]
      var end = i + 1
      // Code runs for the same path can be split by text elements. Here they are joined again.
      // Example: code A, text, code A, code B gives runs [A], [A], [B]. That becomes one two-entry
      // group for A and a single entry for B.
      while (end < codeRuns.size && codeRuns[end].first().path == run.first().path) {
        end++
      }
      val fileGroup = codeRuns.subList(i, end)

      if (fileGroup.size > 1) {
        // The theme id and the first chunk id are part of the key, so the key differs across
        // themes. It also differs between separate groups for the same file within one theme.
        val fileGroupKey = "${id}_${run.first().id}_${run.first().path}"
        val allGroupChunkIds = fileGroup.flatMap { it.map { cmp -> cmp.id } }

        // Each entry in the group gets the totals for the whole group, not its own counts.
        // Example: runs adding 3 and 4 lines both carry totalFileAdded = 7.
        val totalFileAdded =
          fileGroup.sumOf { chunks ->
            chunks.sumOf { code -> code.chunk.lines.count { line -> line.type == LineType.ADDED } }
          }
        val totalFileDeleted =
          fileGroup.sumOf { chunks ->
            chunks.sumOf { code -> code.chunk.lines.count { line -> line.type == LineType.REMOVED } }
          }

        fileGroup.forEachIndexed { chunkIdx, chunks ->
          add(
            chunks.toNavigationItem(
              fileChangeMap = fileChangeMap,
              isSameFileAsPrevious = chunkIdx > 0,
              isFirstOfSameFile = chunkIdx == 0,
              totalFileAddedLines = totalFileAdded,
              totalFileDeletedLines = totalFileDeleted,
              fileGroupKey = fileGroupKey,
              groupChunkIds = allGroupChunkIds,
            )
          )
        }
      } else {
        // A lone run gets no group key, and groupChunkIds stays empty. toNavigationItem then falls
        // back to the run's own chunk ids.
        add(run.toNavigationItem(fileChangeMap = fileChangeMap))
      }
      i = end
    }
  }
  return NavigationPaneModel.GroupEntry(
    id = id,
    title = title,
    codeItems = codeItems,
    importance = importance,
  )
}

/**
 * Converts a theme's narrative snippet elements to content pane model elements.
 *
 * @param reviewedItemIds Set of comparison item IDs that have been marked as reviewed.
 * @param fileChanges Optional list of file changes used to resolve file status.
 * @return A list of [ContentPaneModel] elements.
 */
fun ChangeReviewData.Theme.toContentPaneElements(
  reviewedItemIds: Set<String>,
  fileChanges: List<FileChange> = emptyList(),
): List<ContentPaneModel> {
  val fileChangeMap = fileChanges.associateBy { it.path }

  return snippetElements.partitionContiguousRuns().map { run ->
    when (run) {
      is ThemeSnippetRun.Text -> run.element.toReviewSnippetElement()
      is ThemeSnippetRun.CodeRun -> run.elements.toMergedCodeElement(reviewedItemIds, fileChangeMap)
    }
  }
}

/** Converts a theme-level SuggestionElement to a SuggestionModel for rendering. */
fun ChangeReviewData.SuggestionElement.toSuggestionModel(): SuggestionModel =
  SuggestionModel(
    id = id,
    summary = summary,
    fixPrompt = fixPrompt,
    description = description,
    importance = importance,
  )

/**
 * Merges multiple contiguous [ChangeReviewData.ThemeSnippetCodeElement] snippets for the same file
 * into a single model for rendering in the content pane.
 */
private fun List<ChangeReviewData.ThemeSnippetCodeElement>.toMergedCodeElement(
  reviewed: Set<String>,
  fileChangeMap: Map<Path, FileChange>,
): ContentPaneModel.Code {
  val first = this.first()
  val name = PathUtil.getFileName(first.path)
  val resPath = first.path
  // A fileChange carried by any element wins. Otherwise the path is parsed and looked up. An
  // unparsable path gives a null fileChange instead of throwing.
  val fileChange =
    firstNotNullOfOrNull { it.fileChange }
      ?: runCatching { Paths.get(resPath) }.getOrNull()?.let { fileChangeMap[it] }
  val ids = map { it.id }
  // The list comes from a non-empty run, so maxBy cannot throw. On ties the first maximal element
  // is used.
  val bestImportance = maxBy { it.importance }

  return ContentPaneModel.Code(
    id = first.id,
    fileName = name,
    filePath = resPath,
    inlineCode = joinToString("\n") { it.chunk.toString() },
    startLineNumber = first.getStartLine() ?: 1,
    isReviewedComponent = ids.all { it in reviewed },
    chunks = map { it.chunk },
    importance = bestImportance.importance,
    fileChange = fileChange,
    comparisonItemIds = ids,
  )
}

/**
 * Normalizes the navigation flags ([CodeEntry.isSameFileAsPrevious] and
 * [CodeEntry.isFirstOfSameFile]) across a list of code entries in a group.
 *
 * If an entry has a [CodeEntry.fileGroupKey] but is the only entry in that group within this list,
 * its flags are cleared and its [CodeEntry.fileGroupKey] is set to null.
 *
 * Otherwise, the flags are set based on a contiguous run of the same [CodeEntry.fileGroupKey] in
 * the list: only the first entry gets `isFirstOfSameFile = true`, and the remaining entries get
 * `isSameFileAsPrevious = true`.
 */
fun List<NavigationPaneModel.CodeEntry>.normalizeSameFileFlags():
  List<NavigationPaneModel.CodeEntry> {
  if (this.isEmpty()) return emptyList()
  return buildList {
    var i = 0
    while (i < this@normalizeSameFileFlags.size) {
      val entry = this@normalizeSameFileFlags[i]
      val gk = entry.fileGroupKey
      if (gk == null) {
        add(entry)
        i++
        continue
      }

      // Find the contiguous run of entries with the same file group key
      var end = i + 1
      while (
        end < this@normalizeSameFileFlags.size && this@normalizeSameFileFlags[end].fileGroupKey == gk
      ) {
        end++
      }

      // A key seen in only one contiguous entry loses its group flags and key. Entries that share
      // a key but are not adjacent form separate runs.
      if (end - i == 1) {
        // Single entry with this file group key, so it's not part of a group
        add(entry.copy(isSameFileAsPrevious = false, isFirstOfSameFile = false, fileGroupKey = null))
      } else {
        // Set flags for the run
        for (j in i until end) {
          add(
            this@normalizeSameFileFlags[j].copy(
              isSameFileAsPrevious = j > i,
              isFirstOfSameFile = j == i,
            )
          )
        }
      }
      i = end
    }
  }
}

fun ChangeReviewData.ThemeSnippetTextElement.toReviewSnippetElement() =
  ContentPaneModel.Text(id = id, text = text)

/**
 * Converts a contiguous run of code elements for one file to a navigation pane code entry.
 *
 * @param groupChunkIds Chunk IDs of the whole same-file group; when empty, this entry's own chunk
 *   IDs are used.
 */
fun List<ChangeReviewData.ThemeSnippetCodeElement>.toNavigationItem(
  fileChangeMap: Map<Path, FileChange> = emptyMap(),
  isSameFileAsPrevious: Boolean = false,
  isFirstOfSameFile: Boolean = false,
  totalFileAddedLines: Int = 0,
  totalFileDeletedLines: Int = 0,
  fileGroupKey: String? = null,
  groupChunkIds: List<String> = emptyList(),
): NavigationPaneModel.CodeEntry {
  // The list must be non-empty, because first() throws otherwise.
  val first = this.first()
  val name = PathUtil.getFileName(first.path)
  val fileChange =
    firstNotNullOfOrNull { it.fileChange }
      ?: runCatching { Paths.get(first.path) }.getOrNull()?.let { fileChangeMap[it] }
  val isNewFile = fileChange?.isNewFile ?: false
  val isDeletion = fileChange?.isDeletion ?: false
  val addedLines = sumOf { it.chunk.lines.count { line -> line.type == LineType.ADDED } }
  val deletedLines = sumOf { it.chunk.lines.count { line -> line.type == LineType.REMOVED } }
  val chunkIds = map { it.id }
  val lineNumbers = getCoalescedLineNumberString()

  return NavigationPaneModel.CodeEntry(
    first.id,
    name,
    lineNumbers,
    first.getStartLine(),
    isNewFile,
    isDeletion,
    addedLines,
    deletedLines,
    isSameFileAsPrevious,
    isFirstOfSameFile,
    totalFileAddedLines,
    totalFileDeletedLines,
    fileGroupKey,
    chunkIds,
    groupChunkIds.ifEmpty { chunkIds },
  )
}

/**
 * Returns whether line numbers for this chunk should be taken from the new file: true if it adds
 * lines, false if it only removes lines, otherwise whether the new side is non-empty.
 */
private fun DiffChunk.getUseNewFile(): Boolean {
  val hasAdded = lines.any { it.type == LineType.ADDED }
  val hasRemoved = lines.any { it.type == LineType.REMOVED }
  return when {
    hasAdded -> true
    // A chunk that only removes lines has no counterpart in the new file, so old-file numbers are
    // used.
    hasRemoved -> false
    else -> newLength > 0
  }
}

/**
 * Returns the start line number for a code element's application.
 *
 * @return The starting line number (1-indexed), or null if it cannot be determined.
 */
private fun ChangeReviewData.ThemeSnippetCodeElement.getStartLine(): Int? {
  val line = if (chunk.getUseNewFile()) chunk.firstEffectiveLine else chunk.firstEffectiveLineOld
  // A line of zero or less is treated as unknown.
  return line.takeIf { it > 0 }
}

/**
 * Returns the last line number for a code element's application.
 *
 * @return The last line number (1-indexed), or null if it cannot be determined.
 */
private fun ChangeReviewData.ThemeSnippetCodeElement.getLastLine(): Int? {
  val line = if (chunk.getUseNewFile()) chunk.lastEffectiveLine else chunk.lastEffectiveLineOld
  return line.takeIf { it > 0 }
}

/**
 * Formats a coalesced line number string (e.g., "10–15") for a group of theme snippet code
 * elements.
 *
 * @return A formatted string representing the line range, or null if the list is empty.
 */
private fun List<ChangeReviewData.ThemeSnippetCodeElement>.getCoalescedLineNumberString(): String? {
  if (isEmpty()) return null
  // A missing start counts as 1, and a missing last line falls back to minLine. Example: starts 10
  // and 20 with last lines 15 and 24 give "10–24". A single line gives "10".
  val minLine = minOf { it.getStartLine() ?: 1 }
  val maxLine = maxOf { it.getLastLine() ?: minLine }
  // An en dash separates the range. When minLine is not less than maxLine, only minLine is shown.
  return if (minLine < maxLine) "$minLine–$maxLine" else minLine.toString()
}

/**
 * Applies a transformation to the [CommentThread] list of any [ContentPaneModel] and
 * returns a copy with the updated threads. This consolidates the logic for adding,
 * updating, or replacing threads in otherwise immutable content elements.
 */
private fun ContentPaneModel.updateThreads(
  transform: (List<CommentThread>) -> List<CommentThread>,
): ContentPaneModel =
  when (this) {
    is ContentPaneModel.Text -> copy(commentThreads = transform(commentThreads))
    is ContentPaneModel.Suggestion -> copy(commentThreads = transform(commentThreads))
    is ContentPaneModel.Code -> copy(commentThreads = transform(commentThreads))
  }

/** Adds a new comment thread to this content element. */
fun ContentPaneModel.withCommentThread(thread: CommentThread) =
  updateThreads { it + thread }

/** Adds a reply comment to the thread with the given [threadId]. */
fun ContentPaneModel.withAddedComment(threadId: String, comment: ReviewComment) =
  updateThreads { threads ->
    threads.map { if (it.id == threadId) it.copy(comments = it.comments + comment) else it }
  }

/** Updates the status of the comment thread with the given [threadId]. */
fun ContentPaneModel.withThreadStatus(threadId: String, status: CommentThreadStatus) =
  updateThreads { threads ->
    threads.map { if (it.id == threadId) it.copy(status = status) else it }
  }
