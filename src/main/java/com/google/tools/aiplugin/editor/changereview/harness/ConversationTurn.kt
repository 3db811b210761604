package com.google.tools.aiplugin.editor.changereview.harness

import com.google.studiobot.agentsdk.conversations.ConversationEvent
import com.google.studiobot.agentsdk.conversations.ConversationListener
import com.google.studiobot.agentsdk.conversations.ConversationStatus
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.datamodel.models.ModelApi
import com.google.tools.aiplugin.editor.changereview.agent.ReviewConversation
import com.google.tools.aiplugin.editor.changereview.agent.tools.ChangeReviewToolReceiver
import com.google.tools.aiplugin.editor.changereview.session.ReviewGenerationProgress
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.first

/** What a review step runs in: the model, how often a turn is retried, and where progress and receivers go. */
interface ConversationExecutionContext {
  val project: Project
  val model: ModelApi
  val maxRetries: Int

  fun setProgress(progress: ReviewGenerationProgress)

  fun setActiveConversation(conversation: ReviewConversation)

  fun registerReceiver(conversation: ReviewConversation, receiver: ChangeReviewToolReceiver)

  fun unregisterReceiver(conversation: ReviewConversation)
}

/** The contexts of the turns now running, by conversation id: where the review tools find their receiver. */
internal object RunningTurns {
  val byConversation = ConcurrentHashMap<String, ConversationExecutionContext>()
}

/** What a turn's check decides: done, or ask again with [errorMessage] after [onRetry]. */
sealed interface RetryResult {
  data object Success : RetryResult

  class Retry(val errorMessage: String, val onRetry: () -> Unit = {}) : RetryResult
}

/**
 * One prompt to a conversation: registers the turn's receiver for the review tools, submits the prompt, and while
 * [check] asks for it (up to the context's maxRetries more times) submits its message again; then extracts the output.
 */
class ConversationTurn<I, O>(
  val prompt: suspend (I) -> String,
  val initialProgress: ReviewGenerationProgress? = null,
  val onProgressUpdate: ((String) -> Unit)? = null,
  val dataReceiver: (I) -> ChangeReviewToolReceiver? = { null },
  val check: (suspend (I, ReviewConversation) -> RetryResult)? = null,
  val extractOutput: suspend (I, ReviewConversation) -> O,
  val onComplete: (suspend (I, O) -> Unit)? = null,
) {
  suspend fun execute(ctx: ConversationExecutionContext, conversation: ReviewConversation, input: I): O {
    initialProgress?.let(ctx::setProgress)
    RunningTurns.byConversation[conversation.id] = ctx
    dataReceiver(input)?.let { ctx.registerReceiver(conversation, it) }
    try {
      var text = prompt(input)
      var retries = 0
      while (true) {
        conversation.submitAndRecordStats(text)
        onProgressUpdate?.let { update -> conversation.state.value.trajectory.steps.filterIsInstance<ModelResponseStep>().lastOrNull()?.text?.let(update) }
        val result = check?.invoke(input, conversation) ?: RetryResult.Success
        if (result !is RetryResult.Retry) break
        if (retries++ >= ctx.maxRetries) error(result.errorMessage)
        result.onRetry()
        text = result.errorMessage
      }
      val output = extractOutput(input, conversation)
      onComplete?.invoke(input, output)
      return output
    } finally {
      ctx.unregisterReceiver(conversation)
      RunningTurns.byConversation.remove(conversation.id)
    }
  }
}

/** Submits [prompt] and waits until the agent has answered it; logs the tokens the turn used. A failed turn throws. */
suspend fun ReviewConversation.submitAndRecordStats(prompt: String) {
  val finished = CompletableDeferred<Throwable?>()
  val listener = ConversationListener { event -> if (event is ConversationEvent.UserQueryFinished) finished.complete(event.exception) }
  addListener(listener)
  val before = state.value.trajectory.steps.size
  try {
    submitUserQuery(prompt, emptyList(), emptyList())
    finished.await()?.let { throw it }
    // The conversation leaves its running state just after the event; the next prompt must not be queued behind it.
    metadata.first { it.status == ConversationStatus.READY }
  } finally {
    removeListener(listener)
  }
  val tokens = state.value.trajectory.steps.drop(before).filterIsInstance<ModelResponseStep>().sumOf { it.modelUsage?.totalTokens ?: 0 }
  Logger.getInstance(ConversationTurn::class.java).info("Change review turn in conversation $id used $tokens tokens")
}
