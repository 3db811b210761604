/*
 * Declares the arguments of a tool call that reports task progress, with an action choosing which
 * fields count. According to their descriptions, INITIALIZE reads the task name, phases, steps and
 * merge strategy, UPDATE_STEP reads the step id, status and message, and ABANDON reads the
 * message.
 */
package com.google.studiobot.agentsdk.planning

import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.trajectory.progressui.ProgressUIMergeStrategy
import com.google.studiobot.agentsdk.trajectory.progressui.domain.ProgressUI
import kotlinx.serialization.Serializable

/**
 * The three kinds of progress call, named as the `action` argument spells them.
 */
enum class ProgressAction {
  INITIALIZE,
  UPDATE_STEP,
  ABANDON,
}

/**
 * Every field except `action` is optional; an omitted status becomes RUNNING and an omitted
 * strategy becomes MERGE.
 */
@Serializable
data class UpdateProgressUIArgs(
  @ToolArgument("INITIALIZE, UPDATE_STEP or ABANDON.") val action: ProgressAction,
  @ToolArgument("The task's name (INITIALIZE).", optional = true) val taskName: String = "",
  @ToolArgument("The phases, each with its name and step ids (INITIALIZE).", optional = true) val phases: List<ProgressUI.Phase> = emptyList(),
  @ToolArgument("The steps, each with its id and name (INITIALIZE).", optional = true) val steps: List<ProgressUI.ProgressUIStep> = emptyList(),
  @ToolArgument("The step whose status to set.", optional = true) val stepId: String = "",
  @ToolArgument("The step's new status.", optional = true) val status: ProgressUI.ProgressUIStep.StepStatus = ProgressUI.ProgressUIStep.StepStatus.RUNNING,
  @ToolArgument("A short message for the step or the abandoned task.", optional = true) val message: String = "",
  @ToolArgument("MERGE, APPEND or REPLACE (INITIALIZE).", optional = true) val mergeStrategy: ProgressUIMergeStrategy = ProgressUIMergeStrategy.MERGE,
)
