package com.google.tools.aiplugin.editor.changereview.editor.viewmodel

import com.android.tools.idea.studiobot.DiffChunk
import com.android.tools.idea.studiobot.FileChange
import com.google.tools.aiplugin.editor.changereview.model.ChangeReviewData
import com.google.tools.aiplugin.editor.changereview.model.Importance

/** A suggestion of the review as its card shows it. */
data class SuggestionModel(
  val id: String,
  val summary: String,
  val fixPrompt: String,
  val description: String,
  val importance: Importance,
)

/** An element of the content pane: a theme's narrative, its diff, or a suggestion; each with its comment threads. */
sealed interface ContentPaneModel {
  val id: String
  val commentThreads: List<CommentThread>

  fun isReviewed(): Boolean = false

  data class Text(override val id: String, val text: String, override val commentThreads: List<CommentThread> = emptyList()) : ContentPaneModel

  data class Code(
    override val id: String,
    val fileName: String,
    val filePath: String,
    val inlineCode: String,
    val startLineNumber: Int,
    val isReviewedComponent: Boolean,
    val chunks: List<DiffChunk>,
    val importance: Importance,
    val fileChange: FileChange?,
    val comparisonItemIds: List<String>,
    override val commentThreads: List<CommentThread> = emptyList(),
  ) : ContentPaneModel {
    override fun isReviewed() = isReviewedComponent
  }

  data class Suggestion(
    override val id: String,
    val suggestion: SuggestionModel,
    override val commentThreads: List<CommentThread> = emptyList(),
  ) : ContentPaneModel
}

/** The navigation pane's entries: a theme (group) and the diffs of a file in it. */
sealed interface NavigationPaneModel {
  data class GroupEntry(val id: String, val title: String, val codeItems: List<CodeEntry>, val importance: Importance) : NavigationPaneModel

  data class CodeEntry(
    val id: String,
    val fileName: String,
    val lineNumbers: String?,
    val startLine: Int?,
    val isNewFile: Boolean,
    val isDeletion: Boolean,
    val addedLines: Int,
    val deletedLines: Int,
    val isSameFileAsPrevious: Boolean,
    val isFirstOfSameFile: Boolean,
    val totalFileAddedLines: Int,
    val totalFileDeletedLines: Int,
    val fileGroupKey: String?,
    val chunkIds: List<String>,
    val groupChunkIds: List<String>,
  ) : NavigationPaneModel
}

/** A theme's narrative text and the diffs it introduces. */
data class ReviewSubgroup(val textElements: List<ContentPaneModel>, val codeElements: List<ContentPaneModel>)

/** A run of a theme's snippet elements: one text, or adjacent diffs of one file. */
sealed interface ThemeSnippetRun {
  data class Text(val element: ChangeReviewData.ThemeSnippetTextElement) : ThemeSnippetRun

  data class CodeRun(val elements: List<ChangeReviewData.ThemeSnippetCodeElement>) : ThemeSnippetRun
}

data class GroupAndElementId(val groupId: String, val elementId: String)
