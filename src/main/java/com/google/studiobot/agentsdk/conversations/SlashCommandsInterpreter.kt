/*
 * Interprets a slash command found in a user query and builds Markdown help text for the
 * registered commands. handle finds the command and its arguments through SlashCommandProvider,
 * validates it, then performs it (on the EDT when required) between started, invoked and finished
 * events. It returns true when the query was consumed, and false when no command matched or the
 * command is a model command.
 */
package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.harness.ToolCallProcessorImpl
import com.google.studiobot.agentsdk.tools.InvocationContext
import com.google.studiobot.agentsdk.trajectory.Severity
import com.google.studiobot.agentsdk.trajectory.TrajectoryImpl
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.intellij.openapi.application.EDT
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object SlashCommandsInterpreter {

  suspend fun handle(
    text: String,
    trajectory: TrajectoryImpl,
    context: InvocationContext,
    toolCallProcessor: ToolCallProcessorImpl,
    runtimeEnvironment: AgentEnvironment,
    payloads: List<UserQueryStep.UserQueryPayload> = emptyList(),
  ): Boolean {
    val slashCommand = SlashCommandProvider.findCommandFromQuery(text, payloads) ?: return false
    val args = SlashCommandProvider.getArguments(text, payloads)
    val environment = EnvironmentImpl(trajectory, context, toolCallProcessor, runtimeEnvironment)

    // A failed validation still reports the query as handled.
    if (!slashCommand.validate(environment, text, args)) {
      return true
    }

    // Model commands are not performed here; report them as unhandled.
    if (slashCommand.modelCommand) {
      return false
    }

    try {
      context.eventDispatcher(
        ConversationEvent.SlashCommandStarted(trajectoryId = trajectory.id)
      )
      // Announce the invocation
      context.eventDispatcher(
        ConversationEvent.SlashCommandInvoked(trajectoryId = trajectory.id, slashCommand)
      )

      if (slashCommand.requiresEdt) {
        withContext(Dispatchers.EDT) { slashCommand.perform(environment, text, args) }
      } else {
        slashCommand.perform(environment, text, args)
      }
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      environment.emitQuestionAndAnswer(
        text,
        e.message ?: e.toString(),
        Severity.ERROR,
      )
    } finally {
      // Runs in finally so every dispatched SlashCommandStarted is followed by
      // SlashCommandFinished, even when perform throws or is cancelled.
      context.eventDispatcher(
        ConversationEvent.SlashCommandFinished(trajectoryId = trajectory.id)
      )
    }

    return true
  }

  fun helpMessage(arguments: List<String>): String {
    val result = StringBuilder()
    val slashCommands = SlashCommandProvider.getAllCommands()
    val filters = arguments.map { it.removePrefix("/") }

    for (command in slashCommands) {
      // With no filters, hidden commands are skipped. With filters, only commands whose name
      // (aliases are not matched) is listed appear, hidden or not; for example, ["/help"] becomes
      // the filter "help".
      if ((filters.isEmpty() && command.hidden) || (filters.isNotEmpty() && !filters.contains(command.name))) {
        continue
      }

      val slashCommand =
        listOf(command.name)
          .plus(command.aliases)
          .joinToString(", ") { "`/${it}`" }

      result.append(slashCommand)

      if (command.parameters.isNotEmpty()) {
        result.append(" *").append(command.parameters).append("*")
      }

      // Two trailing spaces make a Markdown line break before the description.
      result.append("  \n")
      result.append(command.description).append("\n\n")
    }

    // trim drops the final blank lines, so the result is an empty string when no command matches.
    return result.toString().trim()
  }
}
