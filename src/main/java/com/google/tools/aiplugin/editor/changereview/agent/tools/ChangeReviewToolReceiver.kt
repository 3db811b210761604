/*
 * Defines the callback interfaces that the review tools deliver their arguments to, one per tool
 * kind. They sit on a base interface whose comment-related callbacks do nothing by default. A
 * per-project registry maps a comment conversation's id to its receiver. A receiver implements the
 * interfaces of the tools it accepts, and the tools check this with an instance test, so a
 * receiver lacking a tool's interface is refused that tool.
 */
package com.google.tools.aiplugin.editor.changereview.agent.tools

import com.android.tools.idea.studiobot.DiffChunk
import com.google.tools.aiplugin.editor.changereview.agent.CommentResponsePattern
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.DocumentSectionUpdate
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.DocumentSuggestionUpdate
import com.google.tools.aiplugin.editor.changereview.model.Importance
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

/** What receives the review tools' calls in one conversation; each tool reaches the part of it that it serves. */
interface ChangeReviewToolReceiver {
  /** The comment agent's reply (`respond_to_review_comment`). */
  fun onCommentResponse(pattern: CommentResponsePattern, replyText: String) {}

  /**
   * The default does nothing, so receivers that take no document updates silently ignore them.
   */
  fun onDocumentSectionUpdates(updates: List<DocumentSectionUpdate>) {}

  fun onDocumentSuggestionUpdates(updates: List<DocumentSuggestionUpdate>) {}
}

/**
 * Each handler object only namespaces its DataReceiver; implementing that interface is what marks
 * a receiver as accepting the tool.
 */
object ChangeReviewTextToolHandler {
  interface DataReceiver : ChangeReviewToolReceiver {
    fun receiveText(text: String)
  }
}

object ChangeReviewDiffToolHandler {
  interface DataReceiver : ChangeReviewToolReceiver {
    fun receiveCode(resolvedPath: String, chunk: DiffChunk, importance: Importance)
  }
}

object ChangeReviewThemeToolHandler {
  /**
   * A fun interface, so a receiver that takes only themes can be written as a lambda.
   */
  fun interface DataReceiver : ChangeReviewToolReceiver {
    fun receiveTheme(title: String, importance: Importance, chunkIds: List<Int>)
  }
}

object ChangeReviewSuggestionToolHandler {
  interface DataReceiver : ChangeReviewToolReceiver {
    fun receiveSuggestion(summary: String, description: String, fixPrompt: String, importance: Importance)
  }
}

/** The receivers of the review's comment conversations, by conversation id. */
@Service(Service.Level.PROJECT)
class CommentResponseRegistry {
  private val receivers = ConcurrentHashMap<String, ChangeReviewToolReceiver>()

  /**
   * Registering again under the same id replaces the earlier receiver.
   */
  fun registerCommentReceiver(conversationId: String, receiver: ChangeReviewToolReceiver) {
    receivers[conversationId] = receiver
  }

  fun unregisterCommentReceiver(conversationId: String) {
    receivers.remove(conversationId)
  }

  /**
   * Null when none is registered; the tools answer that case with an availability error.
   */
  fun getReceiver(conversationId: String): ChangeReviewToolReceiver? = receivers[conversationId]

  companion object {
    fun getInstance(project: Project): CommentResponseRegistry = project.service()
  }
}
