package com.google.tools.aiplugin.editor.changereview.editor.viewmodel

import java.util.UUID

enum class CommentAction { NONE, UPDATED_CONTENT, ADDED_NEW_FIX, RESOLVED_THREAD }

enum class CommentAuthor { USER, AGENT }

enum class CommentThreadStatus { OPEN, RESOLVED, PENDING_AGENT_RESPONSE }

enum class DiffSide { OLD, NEW }

/** Where a comment thread is attached: a block of the overview, a suggested fix, or lines of a diff. */
data class CommentAnchor(
  val targetType: TargetType,
  val filePath: String? = null,
  val diffSide: DiffSide? = null,
  val lineRange: IntRange? = null,
  val charRange: IntRange? = null,
  val quotedSnippet: String? = null,
) {
  enum class TargetType { OVERVIEW_BLOCK, RECOMMENDED_FIX, CODE_DIFF }
}

data class ReviewComment(
  val author: CommentAuthor,
  val text: String,
  val id: String = UUID.randomUUID().toString(),
  val timestamp: Long = System.currentTimeMillis(),
  val actionTaken: CommentAction = CommentAction.NONE,
)

data class CommentThread(
  val targetId: String,
  val id: String = UUID.randomUUID().toString(),
  val anchors: List<CommentAnchor> = emptyList(),
  val comments: List<ReviewComment>,
  val status: CommentThreadStatus = CommentThreadStatus.OPEN,
  val createdAt: Long = System.currentTimeMillis(),
) {
  /** The text the thread quotes, from its first anchor that has one. */
  val selectedTextSnippet: String?
    get() = anchors.firstNotNullOfOrNull { it.quotedSnippet }
}
