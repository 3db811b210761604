/*
 * Puts a multiple-choice question to the user and returns the answer to the agent. The handler
 * first shows the question in the step's payload, then asks the invocation context for the user's
 * input, then reports the chosen answers as the step's success text.
 */
package com.google.aiplugin.agents.tools.ask

import com.google.studiobot.agentsdk.tools.AskUserRequest
import com.google.studiobot.agentsdk.tools.SimplePayload
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.google.studiobot.datamodel.icons.ToolIconEnum
import com.google.studiobot.datamodel.tools.Response
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@Serializable
data class AskUserArgs(
  @ToolArgument("The question to ask the user.") val question: String,
  @ToolArgument("The answers the user can choose from.") val options: List<String>,
)

@ToolDescription(summary = "Asks the user a question with answers to choose from, and waits for the choice.")
@ToolResult("The answer the user chose.")
class AskUserTool : Tool<AskUserArgs> {
  override val name = "ask_user"
  /**
   * The payload is stored as a SimplePayload of AskUserArgs, which payloadSerializer must match.
   */
  override val serializationId = "SimplePayload_AskUserTool_v1"
  override val payloadSerializer: KSerializer<out ToolCallPayload<AskUserArgs>> = SimplePayload.serializer(AskUserArgs.serializer())

  override fun createHandler(context: ToolContext, args: AskUserArgs) = ToolHandler { step, _ ->
    step.updatePayload(SimplePayload(args, ToolIconEnum.PLAN, "Asked: ${args.question}"))
    val choices = context.invocationContext.requestUserInput(step, AskUserRequest(args.question, args.options))
    // Several choices are joined with commas, so ["Yes", "Later"] becomes "Yes, Later"; an empty
    // list gives an empty answer.
    step.setResponse(Response.success(choices.joinToString(", ")))
  }
}
