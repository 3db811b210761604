package com.google.studiobot.agentsdk.trajectory.progressui

import com.google.studiobot.agentsdk.conversations.ConversationStatus
import com.google.studiobot.agentsdk.trajectory.progressui.domain.ProgressUI
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.Flow

/** How a new plan joins the one shown: MERGE updates steps by id, APPEND only adds new phases and steps, REPLACE starts over. */
enum class ProgressUIMergeStrategy {
  MERGE,
  APPEND,
  REPLACE,
}

/** A status (and message) to set on one step along with a plan change. */
data class TargetStepUpdate(val stepId: String, val status: ProgressUI.ProgressUIStep.StepStatus, val message: String? = null)

/** The task-progress UI of each conversation (keyed by its root trajectory id). */
interface ProgressUIService {
  suspend fun getProgressUI(trajectoryId: String): ProgressUI

  suspend fun saveProgressUI(
    trajectoryId: String,
    progressUI: ProgressUI.Active,
    mergeStrategy: ProgressUIMergeStrategy,
    targetStepUpdate: TargetStepUpdate? = null,
  )

  suspend fun updateStepStatus(trajectoryId: String, stepId: String, status: ProgressUI.ProgressUIStep.StepStatus, message: String? = null)

  suspend fun dismissProgressUI(trajectoryId: String, status: ProgressUI.Dismissed.Status? = null, message: String? = null)

  fun observeProgressUI(trajectoryId: String): Flow<ProgressUI>

  suspend fun onConversationStatusChanged(trajectoryId: String, status: ConversationStatus)

  companion object {
    fun getInstance(project: Project): ProgressUIService = project.service()
  }
}

object ProgressUIMerger {
  fun merge(current: ProgressUI.Active, incoming: ProgressUI.Active, strategy: ProgressUIMergeStrategy): ProgressUI.Active =
    when (strategy) {
      ProgressUIMergeStrategy.REPLACE -> incoming
      // Steps already known keep their status and time; new ones are added; phases keep their order, new ones go last.
      ProgressUIMergeStrategy.MERGE ->
        ProgressUI.Active(
          incoming.taskName.ifBlank { current.taskName },
          mergePhases(current.phases, incoming.phases, replaceStepIds = true),
          incoming.steps.mapValues { (id, step) -> current.steps[id]?.let { step.copy(status = it.status, message = step.message ?: it.message, stepDuration = it.stepDuration) } ?: step } +
            current.steps.filterKeys { it !in incoming.steps },
        )
      ProgressUIMergeStrategy.APPEND ->
        current.copy(
          phases = mergePhases(current.phases, incoming.phases, replaceStepIds = false),
          steps = current.steps + incoming.steps.filterKeys { it !in current.steps },
        )
    }

  private fun mergePhases(current: List<ProgressUI.Phase>, incoming: List<ProgressUI.Phase>, replaceStepIds: Boolean): List<ProgressUI.Phase> {
    val byName = incoming.associateBy { it.name }
    val merged =
      current.map { phase ->
        val other = byName[phase.name] ?: return@map phase
        if (replaceStepIds) other else phase.copy(stepIds = (phase.stepIds + other.stepIds).distinct())
      }
    return merged + incoming.filter { phase -> current.none { it.name == phase.name } }
  }
}
