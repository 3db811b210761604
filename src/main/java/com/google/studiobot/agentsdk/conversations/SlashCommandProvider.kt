package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.trajectory.Severity
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

/** Where a slash command runs: the project, the conversation's trajectory, and a way to answer. */
interface Environment {
  val project: Project
  val trajectory: Trajectory

  /** Shows [question] and its [answer] in the conversation, as a reply or as a log of [severity]. */
  fun emitQuestionAndAnswer(question: String, answer: String, severity: Severity)
}

/** A command typed as `/name args` in the chat. */
abstract class AbstractSlashCommand(
  val name: String,
  val helpText: String,
  val argumentHint: String = "",
  val aliases: List<String> = emptyList(),
  val hidden: Boolean = false,
  /** A model command is sent to the model rather than performed here. */
  val modelCommand: Boolean = false,
  val requiresEdt: Boolean = false,
) {
  val description: String
    get() = helpText

  val parameters: String
    get() = argumentHint

  open fun validate(environment: Environment, query: String, arguments: List<String>): Boolean = true

  abstract suspend fun perform(environment: Environment, query: String, arguments: List<String>)
}

/** Contributes slash commands, registered on the [EP_NAME] extension point. */
interface SlashCommandProvider {
  fun getCommands(internalMode: Boolean): List<AbstractSlashCommand>

  companion object {
    val EP_NAME = ExtensionPointName<SlashCommandProvider>("com.google.studiobot.slashCommandProvider")

    fun getAllCommands(): List<AbstractSlashCommand> = EP_NAME.extensionList.flatMap { it.getCommands(false) }

    private fun commandWord(query: String): String? =
      query.trimStart().takeIf { it.startsWith("/") }?.drop(1)?.substringBefore(' ')?.substringBefore('\n')

    fun findCommandFromQuery(query: String, payloads: List<UserQueryStep.UserQueryPayload> = emptyList()): AbstractSlashCommand? {
      val word = commandWord(query) ?: return null
      return getAllCommands().firstOrNull { it.name == word || word in it.aliases }
    }

    fun getArguments(query: String, payloads: List<UserQueryStep.UserQueryPayload> = emptyList()): List<String> =
      query.trimStart().substringAfter(' ', "").split(Regex("\\s+")).filter { it.isNotEmpty() }

    fun isLocallyHandledSlashCommand(query: String, payloads: List<UserQueryStep.UserQueryPayload> = emptyList()): Boolean =
      findCommandFromQuery(query, payloads)?.let { !it.modelCommand } ?: false
  }
}

/** The chat's own commands. */
class BuiltInSlashCommandProvider : SlashCommandProvider {
  override fun getCommands(internalMode: Boolean): List<AbstractSlashCommand> =
    listOf(
      object : AbstractSlashCommand(name = "help", helpText = "Lists the slash commands.", argumentHint = "[command...]") {
        override suspend fun perform(environment: Environment, query: String, arguments: List<String>) =
          environment.emitQuestionAndAnswer(query, SlashCommandsInterpreter.helpMessage(arguments), Severity.INFO)
      }
    )
}
