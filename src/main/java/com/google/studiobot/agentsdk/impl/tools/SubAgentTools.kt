package com.google.studiobot.agentsdk.impl.tools

import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.conversations.ConversationEvent
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.conversations.ConversationStatus
import com.google.studiobot.agentsdk.conversations.UserRequestKey
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.UserRequest
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.agentsdk.trajectory.UserLogStep
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/** What a finished sub-agent call keeps: its arguments, its status text and the sub-agent's answer. */
@Serializable
data class ImmutableSubAgentPayload<A>(override val args: A, override val summary: String, val result: String? = null) :
  ToolCallPayload<A>

/** The payload of a running sub-agent call: the sub-agent's trajectory as it grows. */
class LiveSubAgentPayload<A>(
  override val args: A,
  val trajectory: Trajectory,
  val runningText: String,
  val completedText: String,
  val isCompleted: Boolean = false,
) : ToolCallPayload<A> {
  override val summary: String
    get() = if (isCompleted) completedText else runningText
}

/** A tool handler that hands its work to a sub-agent and answers with the sub-agent's reply. */
abstract class AbstractSubAgentToolHandler : ToolHandler {
  /**
   * Runs [configuration] on [query] in a conversation of its own, with the calling agent's model; the step's payload,
   * built by [createPayload] from the sub-agent's trajectory, follows it as it runs.
   */
  protected suspend fun <A> runAgent(
    step: MutableToolCallStep,
    toolContext: ToolContext,
    configuration: AgentConfiguration,
    query: String,
    createPayload: (Trajectory) -> LiveSubAgentPayload<A>,
  ) {
    val invocation = toolContext.invocationContext
    val manager = ConversationManager.getInstance(toolContext.project)
    val conversation = manager.createEphemeralConversation(configuration)
    try {
      conversation.configureWith(ModelId.getId(invocation.model.config), invocation.runConfig, invocation.generationConfig)
      coroutineScope {
        val follower = launch { conversation.state.collect { step.updatePayload(createPayload(it.trajectory)) } }
        // The sub-agent's questions and approvals are asked in the caller's chat, one at a time, and the answers go back to it.
        val relay = launch {
          val asked = mutableSetOf<UserRequestKey>()
          conversation.state.collect { s ->
            for ((key, request) in s.pendingUserRequests) {
              @Suppress("UNCHECKED_CAST")
              if (asked.add(key)) conversation.respondToUserRequest(key, invocation.requestUserInput(step, request as UserRequest<Any?>))
            }
          }
        }
        // The turn ends with its query's UserQueryFinished and the return to READY; the status alone can be READY while the answer still streams.
        val finished = CompletableDeferred<Unit>()
        conversation.addListener { if (it is ConversationEvent.UserQueryFinished) finished.complete(Unit) }
        conversation.submitUserQuery(query, emptyList(), emptyList())
        finished.await()
        conversation.metadata.first { it.status == ConversationStatus.READY }
        relay.cancel()
        follower.cancelAndJoin()
      }
      val done = conversation.conversationTrajectory
      val steps = done.steps
      val answer = (steps.lastOrNull() as? ModelResponseStep)?.text
      val payload = createPayload(done)
      step.updatePayload(ImmutableSubAgentPayload(payload.args, payload.completedText, answer))
      step.setResponse(
        if (answer != null) Response.success(answer)
        else Response.error((steps.lastOrNull() as? UserLogStep)?.message ?: "The sub-agent gave no answer", ToolExecutionStatus.ERROR_OCCURRED)
      )
    } finally {
      // Also when the call is stopped: the sub-agent's turn ends with it.
      withContext(NonCancellable) { manager.deleteConversation(conversation.id) }
    }
  }
}

/** The arguments of a sub-agent called as a tool: what it is asked to do. */
@Serializable
data class SubAgentArgs(@ToolArgument(description = "The task for the agent, with the paths and details it needs.") val prompt: String)

/** A sub-agent that its parent calls as a tool, under the name of its [AgentConfiguration.toolInfo]. */
class SubAgentTool(private val configuration: AgentConfiguration) : Tool<SubAgentArgs> {
  private val info = checkNotNull(configuration.toolInfo)
  override val name: String = info.name
  override val serializationId: String = "SubAgentPayload_${info.name}_v1"
  override val payloadSerializer: KSerializer<out ToolCallPayload<SubAgentArgs>> = ImmutableSubAgentPayload.serializer(SubAgentArgs.serializer())
  override val toolDescription: ToolDescription by lazy {
    ToolDescription(
      summary = info.shortDescription ?: info.name,
      description = listOfNotNull(info.description, info.returnValueDescription?.let { "Returns: $it" }).joinToString("\n"),
    )
  }

  override fun createHandler(context: ToolContext, args: SubAgentArgs): ToolHandler = Handler(context, args)

  private inner class Handler(private val context: ToolContext, private val args: SubAgentArgs) : AbstractSubAgentToolHandler() {
    override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
      val running = "Running ${info.name}"
      val finished = "${info.name} finished"
      runAgent(step, context, configuration, args.prompt) { LiveSubAgentPayload(args, it, running, finished) }
    }
  }
}
