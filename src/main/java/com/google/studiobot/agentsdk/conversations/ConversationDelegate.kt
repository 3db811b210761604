/*
 * Runs the built-in agent's query loop and turns its trajectory into chat messages for the model.
 * ConversationDelegateProvider always builds a CoreConversationDelegate. That delegate takes its
 * system prompt and tools from initialize, and its model context and tool processor from
 * configureWith; configureWith must run before any query. Each query, or batch of steering
 * messages, is appended as steps. runTurns then repeatedly lets the updater add context, sends the
 * steps since the last compression, streams the reply into one model step and hands each function
 * call to the processor. It stops when a reply has no calls or the turn limit is reached.
 */
package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.harness.ToolCallProcessor
import com.google.studiobot.agentsdk.harness.TrajectoryUpdater
import com.google.studiobot.agentsdk.prompt.PromptSections
import com.google.studiobot.agentsdk.prompt.buildPrompt
import com.google.studiobot.agentsdk.tools.InvocationContext
import com.google.studiobot.agentsdk.trajectory.ContextStep
import com.google.studiobot.agentsdk.trajectory.DefaultTrajectory
import com.google.studiobot.agentsdk.trajectory.CompressedContextStepImpl
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.ModelResponseStepImpl
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStepImpl
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.agentsdk.trajectory.UserQueryStepImpl
import com.google.studiobot.agentsdk.trajectory.toJsonMap
import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.models.ChatMessage
import com.google.studiobot.datamodel.models.FunctionCall
import com.google.studiobot.datamodel.models.FunctionResponseMessage
import com.google.studiobot.datamodel.models.ModelChatMessage
import com.google.studiobot.datamodel.models.ModelRequest
import com.google.studiobot.datamodel.models.ToolFunction
import com.google.studiobot.datamodel.models.UserChatMessage
import com.intellij.openapi.project.Project
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * The snapshot that ConversationDelegate.state publishes. initialize sets isInitialized, and
 * steeringMessages holds queued queries until they are popped.
 */
data class DelegateState(
  val steeringMessages: List<UserQueryStep> = emptyList(),
  val isInitialized: Boolean = false,
  val delegateMetadata: DelegateMetadata? = null,
)

/** Runs the turns of a query: model request, tool calls, model again, until the model answers with text. */
interface ConversationDelegate {
  val uuid: String
  val state: StateFlow<DelegateState>

  suspend fun initialize(sections: PromptSections, functions: List<ToolFunction>)

  suspend fun configureWith(context: InvocationContext, processor: ToolCallProcessor)

  suspend fun executeQuery(query: String, blobs: List<Blob>, payloads: List<UserQueryStep.UserQueryPayload>, updater: TrajectoryUpdater)

  /** Sends the queued steering messages as queries; false when there were none. */
  suspend fun executeSteeringMessages(updater: TrajectoryUpdater): Boolean

  fun enqueueSteeringMessage(text: String, blobs: List<Blob>, payloads: List<UserQueryStep.UserQueryPayload>)

  fun removeSteerMessage(id: String)

  fun popSteeringMessages(): List<UserQueryStep>

  suspend fun delete()
}

/**
 * The name is always Core and getMetadataSerializerForName always returns null. create ignores the
 * project, scope, initial metadata and planning flag.
 */
object ConversationDelegateProvider {
  private const val CORE = "Core"

  fun getDelegateName(): String = CORE

  /** The serializer of the named delegate's metadata; the core delegate keeps none. */
  fun getMetadataSerializerForName(name: String?): Pair<String, KSerializer<DelegateMetadata>>? = null

  fun create(
    trajectory: DefaultTrajectory,
    project: Project,
    scope: CoroutineScope,
    initialState: DelegateMetadata?,
    initialEnablePlanningMode: Boolean,
  ): ConversationDelegate = CoreConversationDelegate(trajectory)
}

/** The built-in agent's turn loop over a [DefaultTrajectory]. */
private class CoreConversationDelegate(private val trajectory: DefaultTrajectory) : ConversationDelegate {
  /**
   * Random per instance, so each call to create yields a delegate with a new id.
   */
  override val uuid: String = UUID.randomUUID().toString()
  private val _state = MutableStateFlow(DelegateState())
  override val state: StateFlow<DelegateState> = _state
  /**
   * Null until initialize runs; it is passed as the system prompt of every request.
   */
  private var systemPrompt: String? = null
  private var functions: List<ToolFunction> = emptyList()
  /**
   * Both are set by configureWith, and runTurns throws IllegalStateException while either is null.
   */
  private var context: InvocationContext? = null
  private var processor: ToolCallProcessor? = null

  override suspend fun initialize(sections: PromptSections, functions: List<ToolFunction>) {
    systemPrompt = buildPrompt(sections)
    this.functions = functions
    _state.update { it.copy(isInitialized = true) }
  }

  override suspend fun configureWith(context: InvocationContext, processor: ToolCallProcessor) {
    this.context = context
    this.processor = processor
  }

  /**
   * The query step is added first, so it is part of the messages of the first request.
   */
  override suspend fun executeQuery(query: String, blobs: List<Blob>, payloads: List<UserQueryStep.UserQueryPayload>, updater: TrajectoryUpdater) {
    trajectory.addStep(UserQueryStepImpl(trajectory.newStepId(), query, blobs, payloads))
    runTurns(updater)
  }

  private suspend fun runTurns(updater: TrajectoryUpdater) {
    val context = checkNotNull(context) { "configureWith() must be called before a query" }
    val processor = checkNotNull(processor)
    // Each iteration is one model request. With maxTurns 3 and a model that calls a tool every
    // time, three replies and their tool calls are recorded, and the loop ends without a text-only
    // reply. With maxTurns 0 no request is made.
    repeat(context.runConfig.maxTurns) {
      // Runs before every request, so context found while the previous turn's tool calls ran goes
      // into this request.
      updater.update(trajectory)
      val request = ModelRequest(systemPrompt, functions, trajectory.steps.toMessages(), context.generationConfig)
      // The step is added before streaming and replaced on each chunk. The step variable is kept
      // equal to the instance now in the trajectory, since each replaceStep is given the previous
      // one.
      var step = ModelResponseStepImpl(trajectory.newStepId(), status = StepStatus.RUNNING)
      trajectory.addStep(step)
      val calls = mutableListOf<FunctionCall>()
      try {
        context.model.streamGenerateContent(request).collect { part ->
          calls += part.functionCalls
          // Deltas are appended: text "Hel" plus delta "lo" gives "Hello". A chunk without text,
          // thought or usage keeps the old value, and usage is replaced, not summed.
          val next =
            step.copy(
              text = part.deltaText?.let { (step.text ?: "") + it } ?: step.text,
              thought = part.thought?.let { (step.thought ?: "") + it } ?: step.thought,
              modelUsage = part.usage ?: step.modelUsage,
            )
          trajectory.replaceStep(step, next)
          step = next
        }
      } catch (e: Throwable) {
        // On any throwable, including cancellation, the step is marked INTERRUPTED and the error
        // is rethrown, so none of that reply's calls run.
        trajectory.replaceStep(step, step.copy(status = StepStatus.INTERRUPTED).also { step = it })
        throw e
      }
      trajectory.replaceStep(step, step.copy(status = StepStatus.DONE))
      // A reply with no function calls ends the query.
      if (calls.isEmpty()) return
      for (call in calls) {
        // Each call gets its own step id, which toMessages later uses as the call id; changes to
        // the tool step notify the trajectory.
        val toolStep = MutableToolCallStepImpl(call.name, call.args, trajectory.newStepId()) { trajectory.notifyStepChanged() }
        trajectory.addStep(toolStep)
        // Calls run one after another, in the order they were streamed.
        processor.handleToolCall(trajectory, toolStep, context)
      }
    }
  }

  /**
   * All queued messages are added as separate query steps, and then one round of turns answers
   * them together.
   */
  override suspend fun executeSteeringMessages(updater: TrajectoryUpdater): Boolean {
    val messages = popSteeringMessages()
    if (messages.isEmpty()) return false
    messages.forEach(trajectory::addStep)
    runTurns(updater)
    return true
  }

  /**
   * The step id is taken when the message is enqueued, not when it is sent.
   */
  override fun enqueueSteeringMessage(text: String, blobs: List<Blob>, payloads: List<UserQueryStep.UserQueryPayload>) =
    _state.update { it.copy(steeringMessages = it.steeringMessages + UserQueryStepImpl(trajectory.newStepId(), text, blobs, payloads)) }

  override fun removeSteerMessage(id: String) = _state.update { s -> s.copy(steeringMessages = s.steeringMessages.filterNot { it.id == id }) }

  override fun popSteeringMessages(): List<UserQueryStep> {
    var popped = emptyList<UserQueryStep>()
    // The read and the clear happen in one atomic update, so a concurrently enqueued message is
    // either popped or stays queued. update may rerun the lambda, and popped keeps the list from
    // the run that succeeded.
    _state.update { popped = it.steeringMessages; it.copy(steeringMessages = emptyList()) }
    return popped
  }

  override suspend fun delete() = Unit
}

/**
 * The trajectory as chat messages, from its last compressed context on: queries and context as user messages, each model reply with the
 * tool calls that follow it (the steps' ids as call ids), then the calls' results.
 */
internal fun List<com.google.studiobot.agentsdk.trajectory.Step>.toMessages(): List<ChatMessage> = sinceCompression().toChatMessages()

/** The steps from the last compressed context on: it stands for every step before it. */
internal fun List<com.google.studiobot.agentsdk.trajectory.Step>.sinceCompression(): List<com.google.studiobot.agentsdk.trajectory.Step> =
  drop(indexOfLast { it is CompressedContextStepImpl }.coerceAtLeast(0))

/**
 * Walks by index because a model reply consumes the tool steps directly after it. For [query,
 * reply, toolA, toolB, reply2], the reply at index 1 takes the steps at indexes 2 and 3, and index
 * then jumps to 4.
 */
private fun List<com.google.studiobot.agentsdk.trajectory.Step>.toChatMessages(): List<ChatMessage> {
  val messages = mutableListOf<ChatMessage>()
  var index = 0
  while (index < size) {
    // Steps that are not queries, context or model replies add no message here.
    when (val step = this[index]) {
      is UserQueryStep -> messages += UserChatMessage(UserQueryStep.promptText(step.text, step.payloads), step.blobs)
      is ContextStep -> messages += UserChatMessage(step.text)
      is ModelResponseStep -> {
        val calls = drop(index + 1).takeWhile { it is ToolCallStep }.map { it as ToolCallStep }
        messages +=
          ModelChatMessage(step.text, calls.map { FunctionCall(it.id, it.toolName, JsonObject(it.args.toJsonMap())) }, step.thought, step.modelUsage)
        // A call with no response message yet is sent with an empty result.
        calls.forEach { messages += FunctionResponseMessage(it.id, it.toolName, it.response.message.orEmpty()) }
        index += calls.size
      }
    }
    index++
  }
  return messages
}
