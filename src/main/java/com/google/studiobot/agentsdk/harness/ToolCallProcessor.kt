/*
 * Dispatches an agent's tool calls: createFrom gathers the tools of the configuration's resolved
 * tool sets plus one tool per sub-agent, and handleToolCall looks up the step's tool by name,
 * decodes the step's arguments into that tool's argument type and runs the tool's handler on the
 * step. The step is the shared state: the handler writes its response, and only afterwards does
 * handleToolCall derive the step's status from that response. A ToolCallStarted event is
 * dispatched only once the tool is found. Cancellation marks the step interrupted and is rethrown;
 * any other exception becomes an error response on the step.
 */
package com.google.studiobot.agentsdk.harness

import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.agents.resolveTools
import com.google.studiobot.agentsdk.conversations.ConversationEvent
import com.google.studiobot.agentsdk.impl.tools.SubAgentTool
import com.google.studiobot.agentsdk.tools.InvocationContext
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolsProvider
import com.google.studiobot.agentsdk.tools.getToolSet
import com.google.studiobot.agentsdk.tools.getToolSetTools
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStepImpl
import com.google.studiobot.agentsdk.trajectory.MutableTrajectory
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.toJsonMap
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.project.Project
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Clock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/** Runs the tool calls of an agent: finds the tool, decodes the arguments, runs its handler on the step. */
interface ToolCallProcessor {
  /**
   * Tools are matched by name, and the first one with that name wins if two share it.
   */
  val toolList: List<Tool<*>>

  suspend fun handleToolCall(trajectory: MutableTrajectory, step: MutableToolCallStepImpl, context: InvocationContext)
}

class ToolCallProcessorImpl private constructor(
  override val toolList: List<Tool<*>>,
  private val project: Project,
  private val dispatcher: (ConversationEvent) -> Unit,
) : ToolCallProcessor {
  /**
   * An unknown name, such as a step asking for "foo" when no tool has that name, gets a
   * MALFORMATTED_TOOL_CALL error and the INVALID status, without an event and without throwing.
   */
  override suspend fun handleToolCall(trajectory: MutableTrajectory, step: MutableToolCallStepImpl, context: InvocationContext) {
    val tool = toolList.firstOrNull { it.name == step.toolName }
    if (tool == null) {
      step.setResponse(Response.error("Unknown tool '${step.toolName}'", ToolExecutionStatus.MALFORMATTED_TOOL_CALL))
      step.status = StepStatus.INVALID
      return
    }
    dispatcher(ConversationEvent.ToolCallStarted(trajectory.id, tool.name))
    step.status = StepStatus.RUNNING
    try {
      runTool(tool, step, trajectory, context)
      // A handler that never set a response counts as a success with the text "Done".
      if (step.response.executionStatus == ToolExecutionStatus.UNDEFINED_STATUS) step.setResponse(Response.success("Done"))
      step.status = if (step.response.executionStatus.isError) StepStatus.INVALID else StepStatus.DONE
    } catch (e: CancellationException) {
      // CancellationException is an Exception, so this catch must come before the general one; it
      // is rethrown so that the coroutine's cancellation still propagates.
      step.setResponse(Response.error("Tool call was cancelled", ToolExecutionStatus.TOOL_EXECUTION_INTERRUPTED))
      step.status = StepStatus.INTERRUPTED
      throw e
    } catch (e: Exception) {
      // If the exception has no message, its toString text is used instead.
      step.setResponse(Response.error(e.message ?: e.toString()))
      step.status = StepStatus.INVALID
    }
  }

  private suspend fun <A : Any> runTool(tool: Tool<A>, step: MutableToolCallStepImpl, trajectory: MutableTrajectory, context: InvocationContext) {
    val args =
      try {
        // The step's arguments are wrapped in a JsonObject and decoded with the tool's own
        // serializer.
        json.decodeFromJsonElement(tool.argsSerializer, JsonObject(step.args.toJsonMap()))
      } catch (e: Exception) {
        // The handler is not run; handleToolCall then sets the status from this error's execution
        // status.
        step.setResponse(Response.error("Invalid arguments for ${tool.name}: ${e.message}", ToolExecutionStatus.MALFORMATTED_TOOL_CALL))
        return
      }
    tool.createHandler(ToolContext(project, context), args).run(step, trajectory)
  }

  companion object {
    /**
     * Unknown keys from the model are dropped, lenient parsing accepts loosely formatted JSON, and
     * a null or unknown enum value for a field that has a default falls back to that default.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }

    /**
     * Sub-agents without toolInfo are left out. Policies are merged without repeats: a sub-agent
     * with policy [a, b] under a parent with [b, c] runs with [a, b, c].
     */
    fun createFrom(
      agentConfiguration: AgentConfiguration,
      isSubAgent: Boolean,
      project: Project,
      toolsProviders: List<ToolsProvider>,
      dispatcher: (ConversationEvent) -> Unit,
      clock: Clock,
      disableToolTimeoutMonitor: Boolean,
    ): ToolCallProcessorImpl =
      ToolCallProcessorImpl(
        agentConfiguration.resolveTools().flatMap { getToolSetTools(toolsProviders, project, it) } +
          // A sub-agent runs under its own policy and the policies of the agents that call it.
          agentConfiguration.subAgents.filter { it.toolInfo != null }.map { SubAgentTool(it.copy(policy = (it.policy + agentConfiguration.policy).distinct())) },
        project,
        dispatcher,
      )
  }
}
