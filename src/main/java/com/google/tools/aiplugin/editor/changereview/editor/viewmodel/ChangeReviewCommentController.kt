/*
 * Keeps two kinds of review comments: draft comments held locally in a map keyed by element id,
 * and comment threads stored in the session state. Creating a thread or replying to one writes it
 * into the session with status PENDING_AGENT_RESPONSE and then launches respondToThread.
 * respondToThread runs one agent call at a time under a mutex and collects what the agent reports
 * through a tool receiver. It then applies any document updates and appends the agent's reply, or
 * an error reply if none arrived. reset and dispose clear the drafts and the agent state for this
 * session.
 */
package com.google.tools.aiplugin.editor.changereview.editor.viewmodel

import com.android.studio.ml.ChangeReviewEvent
import com.android.tools.idea.studiobot.DiffChunk
import com.android.tools.idea.studiobot.FileChange
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.tools.aiplugin.editor.changereview.ChangeReviewBundle
import com.google.tools.aiplugin.editor.changereview.agent.CommentAgentService
import com.google.tools.aiplugin.editor.changereview.agent.CommentResponsePattern
import com.google.tools.aiplugin.editor.changereview.agent.CommentResponsePrompt
import com.google.tools.aiplugin.editor.changereview.agent.tools.ChangeReviewToolReceiver
import com.google.tools.aiplugin.editor.changereview.agent.tools.CommentResponseRegistry
import com.google.tools.aiplugin.editor.changereview.harness.submitAndRecordStats
import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewState
import com.google.tools.aiplugin.editor.changereview.session.SessionMetadata
import com.google.tools.aiplugin.editor.changereview.settings.ChangeReviewModelSelector
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.io.path.invariantSeparatorsPathString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A controller for managing threaded human-agent comments and attached comments in the Change Review.
 */
class ChangeReviewCommentController(
  private val project: Project,
  private val sessionState: StateFlow<ChangeReviewState>,
  private val metadata: SessionMetadata,
  private val scope: CoroutineScope,
  private val updatedOriginatingChanges: StateFlow<List<FileChange>?>? = null
) : Disposable {
  /**
   * Each element id maps to its draft threads in the order they were added; removeComment drops a
   * key once its list is empty, so no key maps to an empty list through that path.
   */
  private val _pendingComments = MutableStateFlow<Map<String, List<CommentThread>>>(emptyMap())
  val pendingComments = _pendingComments.asStateFlow()

  /**
   * flatMapLatest follows the commentThreads flow of whichever state sessionState currently holds;
   * Eagerly with the current state's value means value is usable right after construction.
   */
  val commentThreads = sessionState.flatMapLatest { state -> state.commentThreads }
    .stateIn(scope, SharingStarted.Eagerly, sessionState.value.commentThreads.value)

  /**
   * Serializes respondToThread so that only one prompt is built and submitted at a time.
   */
  private val commentResponseMutex = Mutex()

  /**
   * Appends to the end of the element's list, creating the list if needed; a comment whose id is
   * already present is added again rather than replaced.
   */
  fun addComment(comment: CommentThread, elementId: String = comment.targetId) {
    _pendingComments.update { current ->
      val list = current[elementId] ?: emptyList()
      current + (elementId to (list + comment))
    }
  }

  fun removeComment(commentId: String, elementId: String) {
    _pendingComments.update { current ->
      val list = current[elementId] ?: return@update current
      val newList = list.filterNot { it.id == commentId }
      // Removing the last thread drops the key entirely instead of storing an empty list.
      if (newList.isEmpty()) {
        current - elementId
      } else {
        current + (elementId to newList)
      }
    }
  }

  fun updateComment(comment: CommentThread, elementId: String = comment.targetId) {
    _pendingComments.update { current ->
      val list = current[elementId] ?: return@update current
      val newList = list.map { if (it.id == comment.id) comment else it }
      current + (elementId to newList)
    }
  }

  /**
   * A null element id empties the whole map; otherwise only that key is removed.
   */
  fun clearComments(elementId: String? = null) {
    if (elementId == null) {
      _pendingComments.value = emptyMap()
    } else {
      _pendingComments.update { it - elementId }
    }
  }

  /**
   * The same key is passed to CommentThread and used as the map key, and the draft holds one USER
   * comment.
   */
  fun addPendingComment(key: String, text: String) = addComment(
    CommentThread(
      key,
      comments = listOf(ReviewComment(CommentAuthor.USER, text))
    ),
    elementId = key
  )
  
  fun removePendingComment(key: String) = clearComments(elementId = key)
  fun clearPendingComments() = clearComments()
  /**
   * Returns the text of the last comment in the last thread for the key, or null if the key is
   * absent or either list is empty.
   */
  fun getPendingComment(key: String): String? = _pendingComments.value[key]?.lastOrNull()?.comments?.lastOrNull()?.text



  /**
   * Creates a new threaded comment thread with anchors and an initial human comment, triggering an agent response.
   */
  fun createOverviewThread(targetId: String, anchors: List<CommentAnchor>, initialCommentText: String) {
    val initialComment = ReviewComment(CommentAuthor.USER, initialCommentText)
    val thread = CommentThread(
      targetId,
      anchors = anchors,
      comments = listOf(initialComment),
      status = CommentThreadStatus.PENDING_AGENT_RESPONSE
    )
    // The thread must be in the session before respondToThread runs, because that method looks the
    // thread up by id there.
    sessionState.value.updateCommentThreads { it + thread }

    // Launched on the controller's scope so the caller returns at once; only the thread id is
    // passed on.
    scope.launch {
      respondToThread(thread.id)
    }
  }

  /**
   * Creates a new threaded overview thread with an optional selected text snippet.
   */
  fun createOverviewThread(targetId: String, selectedTextSnippet: String?, initialCommentText: String) {
    // With no snippet there is no anchor, so respondToThread falls back to OVERVIEW_BLOCK and the
    // thread's selectedTextSnippet.
    val anchors = if (selectedTextSnippet != null) {
      listOf(
        CommentAnchor(
          targetType = CommentAnchor.TargetType.OVERVIEW_BLOCK,
          quotedSnippet = selectedTextSnippet
        )
      )
    } else emptyList()

    createOverviewThread(targetId, anchors, initialCommentText)
  }

  /**
   * Creates a new threaded comment attached to a smart card.
   */
  fun createCardThread(targetId: String, targetType: CommentAnchor.TargetType, initialCommentText: String) {
    // The anchor carries only the target type, with no file, line or snippet.
    val anchors = listOf(CommentAnchor(targetType = targetType))
    createOverviewThread(targetId, anchors, initialCommentText)
  }

  /**
   * Creates a new threaded comment attached to a file diff view.
   */
  fun createDiffThread(
    fileChange: FileChange? = null,
    diffChunk: DiffChunk? = null,
    lineIndex: Int? = null,
    side: DiffSide? = null,
    initialCommentText: String,
    targetId: String = fileChange?.path?.invariantSeparatorsPathString ?: "diff"
  ) {
    // A single line index becomes a one-line range, for example 12 gives 12..12. The default
    // targetId is the file path with forward slashes, or "diff" without a file change.
    val anchors = listOf(
      CommentAnchor(
        targetType = CommentAnchor.TargetType.CODE_DIFF,
        filePath = fileChange?.path?.invariantSeparatorsPathString,
        diffSide = side,
        lineRange = lineIndex?.let { it..it },
        quotedSnippet = diffChunk?.toString()
      )
    )
    createOverviewThread(targetId, anchors, initialCommentText)
  }

  /**
   * Creates a new inline thread from the diff view.
   */
  fun createInlineThread(
    fileChange: FileChange? = null,
    diffChunk: DiffChunk? = null,
    side: DiffSide? = null,
    lineIndex: Int? = null,
    initialCommentText: String,
    targetId: String = fileChange?.path?.invariantSeparatorsPathString ?: "inline"
  ) {
    // createDiffThread takes lineIndex before side, so the arguments are reordered here. The
    // default targetId falls back to "inline" rather than "diff".
    createDiffThread(fileChange, diffChunk, lineIndex, side, initialCommentText, targetId)
  }

  /**
   * Adds a user comment/reply to a thread and, unless the thread is being resolved, triggers an agent response.
   */
  fun sendThreadReply(threadId: String, text: String, action: CommentAction = CommentAction.NONE) {
    val userComment = ReviewComment(CommentAuthor.USER, text, actionTaken = action)
    // A reply with RESOLVED_THREAD closes the thread; any other action puts it back to waiting for
    // the agent.
    sessionState.value.updateCommentThreads { threads ->
      threads.map { thread ->
        if (thread.id == threadId) {
          thread.copy(
            comments = thread.comments + userComment,
            status = if (action == CommentAction.RESOLVED_THREAD) CommentThreadStatus.RESOLVED else CommentThreadStatus.PENDING_AGENT_RESPONSE
          )
        } else thread
      }
    }

    // Resolving does not call the agent, so the thread stays RESOLVED.
    if (action != CommentAction.RESOLVED_THREAD) {
      scope.launch { respondToThread(threadId) }
    }
  }

  /**
   * Marks a comment thread as resolved.
   */
  fun resolveThread(threadId: String) {
    // No agent call is made; an unknown id leaves every thread unchanged.
    sessionState.value.updateCommentThreads { threads ->
      threads.map { if (it.id == threadId) it.copy(status = CommentThreadStatus.RESOLVED) else it }
    }
  }

  /**
   * Reopens a comment thread.
   */
  fun reopenThread(threadId: String) {
    // Sets OPEN directly without asking the agent for a reply.
    sessionState.value.updateCommentThreads { threads ->
      threads.map { if (it.id == threadId) it.copy(status = CommentThreadStatus.OPEN) else it }
    }
  }

  /**
   * Asks the comment agent to reply to a thread, applies the tool updates it collected and appends the reply.
   */
  suspend fun respondToThread(threadId: String) {
    // Set only after the agent's reply is appended; the finally block uses it to decide whether to
    // add the error reply.
    var handled = false

    // Initialize collection states for incremental tool updates
    var responsePatternReceived: CommentResponsePattern? = null
    // These locals are written by the receiver callbacks during submission and read after the lock
    // is released.
    var responseReplyTextReceived: String? = null
    var sectionUpdatesReceived = emptyList<DocumentSectionUpdate>()
    var suggestionUpdatesReceived = emptyList<DocumentSuggestionUpdate>()

    // Stays empty when the model is missing or the thread is not found, and is passed on as the
    // target for section updates.
    var targetId: String = ""

    try {
      // True for the pending-changes entry point, or when the updated changes flow exists and
      // holds a value. It decides whether suggestion updates are kept and is passed to the prompt.
      val isPendingOriginActual =
        metadata.entryPoint == ChangeReviewEvent.EntryPoint.PENDING_CHANGES || updatedOriginatingChanges?.value != null
      val model =
        ChangeReviewModelSelector.getInstance(project)
          .getModelWithNotification(metadata.modelId, metadata.sourceConversationId)

      // With no model, nothing is submitted, the reply text stays null and the error reply is
      // added.
      if (model != null) {
        commentResponseMutex.withLock {
          // The thread is read inside the lock, so its history includes replies added while this
          // call was waiting.
          val targetThreadCompleted = sessionState.value.commentThreads.value.find { it.id == threadId }
          targetId = targetThreadCompleted?.targetId ?: ""
          val firstAnchor = targetThreadCompleted?.anchors?.firstOrNull()
          // The anchor's enum name is sent as a string; a missing anchor counts as OVERVIEW_BLOCK.
          val targetTypeStr = firstAnchor?.targetType?.name ?: "OVERVIEW_BLOCK"
          val quotedSnippet = firstAnchor?.quotedSnippet ?: targetThreadCompleted?.selectedTextSnippet
          // One line per comment, giving the author in brackets and then the text.
          val threadHistoryStr = targetThreadCompleted?.comments?.joinToString("\n") { "[${it.author}]: ${it.text}" } ?: ""

          val liveConversation = sessionState.value.activeConversation.value

          val commentAgent = CommentAgentService.getInstance(project)
          val commentConversation = commentAgent.getOrCreateCommentConversation(
            sessionId = metadata.sessionId,
            model = model,
            isPendingOrigin = isPendingOriginActual,
            liveConversation = liveConversation,
            fileChanges = sessionState.value.fileChanges,
            changeReview = sessionState.value.changeReviewData.value
          )

          // Register tool receiver callback that records what the agent reports
          val dataReceiver = object : ChangeReviewToolReceiver {
            override fun onCommentResponse(pattern: CommentResponsePattern, replyText: String) {
              responsePatternReceived = pattern
              responseReplyTextReceived = replyText
            }

            override fun onDocumentSectionUpdates(updates: List<DocumentSectionUpdate>) {
              sectionUpdatesReceived = updates
            }

            override fun onDocumentSuggestionUpdates(updates: List<DocumentSuggestionUpdate>) {
              // Suggestion updates are ignored unless the review comes from pending changes.
              if (isPendingOriginActual) {
                suggestionUpdatesReceived = updates
              }
            }
          }
          val registry = CommentResponseRegistry.getInstance(project)
          // Registered before submission so that tool calls made during it reach this receiver;
          // the finally block unregisters it even on failure.
          registry.registerCommentReceiver(commentConversation.id, dataReceiver)

          try {
            val prompt = CommentResponsePrompt.buildCompactCommentPrompt(
              targetType = targetTypeStr,
              targetId = targetId,
              quotedSnippet = quotedSnippet,
              threadHistory = threadHistoryStr,
              isPendingOrigin = isPendingOriginActual
            )

            // The receiver fields are read once this call returns.
            commentConversation.submitAndRecordStats(prompt)

            // Fallback: recover model text reply from the last ModelResponseStep if tool call was missed
            val latestResponse = commentConversation.state.value.trajectory.steps
              .filterIsInstance<ModelResponseStep>()
              .lastOrNull()?.text
            // A reply from the tool call wins; the last model text is used only when no tool reply
            // arrived.
            if (responseReplyTextReceived == null && !latestResponse.isNullOrBlank()) {
              responseReplyTextReceived = latestResponse
            }
          } catch (e: CancellationException) {
            // Rethrowing keeps coroutine cancellation working; other errors are logged and the
            // method goes on with whatever was collected.
            throw e
          } catch (e: Exception) {
            Logger.getInstance(ChangeReviewCommentController::class.java).warn("Error during live comment agent response generation", e)
          } finally {
            // Clean up registration
            registry.unregisterCommentReceiver(commentConversation.id)
          }
        }
      }

      // Copied to a local val so the null check smart-casts it.
      val actualReplyText = responseReplyTextReceived
      if (!actualReplyText.isNullOrBlank()) {
        // Apply any collected changes to actual session data
        val pattern = responsePatternReceived ?: CommentResponsePattern.RESPONSE_ONLY

        // 1. Apply section or suggestion updates if provided
        if (sectionUpdatesReceived.isNotEmpty() || suggestionUpdatesReceived.isNotEmpty()) {
          // Nothing is written when the session has no document data. Sections are updated against
          // targetId first, then suggestions are applied to that result.
          val updatedData = sessionState.value.changeReviewData.value?.let { data ->
            var updated = ChangeReviewDocumentMutator.updateDocumentSections(data, sectionUpdatesReceived, targetId)
            updated = ChangeReviewDocumentMutator.updateDocumentSuggestions(updated, suggestionUpdatesReceived)
            updated
          }
          if (updatedData != null) {
            sessionState.value.setChangeReviewData { updatedData }
          }
        }

        // 2. Update the thread state
        val agentComment = ReviewComment(
          author = CommentAuthor.AGENT,
          text = actualReplyText,
          actionTaken = when (pattern) {
            // Each reported pattern maps to the action shown on the agent comment; a missing
            // pattern counts as RESPONSE_ONLY.
            CommentResponsePattern.RESPONSE_AND_PROPOSED_FIX -> CommentAction.ADDED_NEW_FIX
            CommentResponsePattern.RESPONSE_AND_DOC_UPDATE -> CommentAction.UPDATED_CONTENT
            CommentResponsePattern.RESPONSE_ONLY -> CommentAction.NONE
          }
        )

        // The reply reopens the thread whether it was pending or not.
        sessionState.value.updateCommentThreads { threads ->
          threads.map { thread ->
            if (thread.id == threadId) {
              thread.copy(
                comments = thread.comments + agentComment,
                status = CommentThreadStatus.OPEN
              )
            } else thread
          }
        }
        handled = true
      }
    } catch (e: CancellationException) {
      // Cancellation is rethrown here as well; the finally block then skips the error reply
      // because the coroutine is no longer active.
      throw e
    } catch (e: Exception) {
      Logger.getInstance(ChangeReviewCommentController::class.java).warn("Error during respondToThread execution", e)
    } finally {
      // Fallback path to ensure we never leave a thread stuck in PENDING_AGENT_RESPONSE
      if (!handled && coroutineContext.isActive) {
        // Added only when no reply was appended and the coroutine is still active, for example
        // when the model is missing or the reply text is blank.
        val fallbackReply = ReviewComment(
          author = CommentAuthor.AGENT,
          text = ChangeReviewBundle.message("change.review.comments.error.fallback"),
          actionTaken = CommentAction.NONE
        )
        // Only a thread still waiting for the agent gets the error reply, so a thread resolved in
        // the meantime keeps its status.
        sessionState.value.updateCommentThreads { threads ->
          threads.map { thread ->
            if (thread.id == threadId && thread.status == CommentThreadStatus.PENDING_AGENT_RESPONSE) {
              thread.copy(
                comments = thread.comments + fallbackReply,
                status = CommentThreadStatus.OPEN
              )
            } else thread
          }
        }
      }
    }
  }

  /**
   * Clears the drafts and the agent state for this session id; threads already in the session
   * state are left as they are.
   */
  fun reset() {
    _pendingComments.value = emptyMap()
    CommentAgentService.getInstance(project).reset(metadata.sessionId)
  }

  /**
   * Disposal runs the same cleanup as reset.
   */
  override fun dispose() {
    reset()
  }
}
