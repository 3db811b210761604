package com.google.studiobot.agentsdk.tools

import com.google.studiobot.agentsdk.trajectory.Step
import com.google.studiobot.datamodel.icons.ToolIconEnum
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.Serializable

/** How much a tool may return to the model. */
data class OutputLimits(val maxOutputChars: Int = 20_000)

/** Files a conversation's tools write beside it (full results that did not fit a response). */
class SessionStorage(private val project: Project, private val conversationId: String) {
  /** Writes [lines] for [step] and returns the file's path. */
  fun writePlainText(step: Step, lines: List<String>): String {
    val dir = Files.createDirectories(ProjectUtil.getProjectDataPath(project, "sessions").resolve(conversationId))
    return Files.write(dir.resolve("step-${step.id}.txt"), lines).toString()
  }

  /** The folder where [step]'s tool keeps its files (not created here). */
  fun getToolStorage(step: Step): java.nio.file.Path =
    ProjectUtil.getProjectDataPath(project, "sessions").resolve(conversationId).resolve("tool-${step.id}")
}

/** What a tool call records about its run, for telemetry. */
interface ToolExecutionDataHolder {
  operator fun get(key: String): Any?
}

class MutableToolExecutionDataHolder : ToolExecutionDataHolder {
  private val data = ConcurrentHashMap<String, Any>()

  override fun get(key: String): Any? = data[key]

  fun set(key: String, value: Any) {
    data[key] = value
  }
}

/** How a tool touched a file. */
interface FileInteractionListener {
  enum class InteractionType {
    READ,
    WRITE,
  }
}

/** One problem the file critic found. */
@Serializable data class CriticIssue(val message: String, val severity: String, val line: Int)

/** The problems an edit introduced, fixed and left, and a one-line summary of them. */
@Serializable
data class CriticResult(val introduced: List<CriticIssue>, val fixed: List<CriticIssue>, val preExisting: List<CriticIssue>, val summary: String)

/** A payload that only shows its arguments with an icon and a summary. */
@Serializable
data class SimplePayload<T>(
  override val args: T,
  val icon: ToolIconEnum,
  override val summary: String,
  val executedDescription: String = summary,
) : ToolCallPayload<T>
