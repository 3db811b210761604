package com.google.studiobot.ui.progressui

import com.google.studiobot.agentsdk.trajectory.progressui.domain.ProgressUI

/** The task-progress UI of the chat: nothing, or a summary of the agent's plan at a point in time. */
sealed interface ProgressUIState {
  data object NotAvailable : ProgressUIState

  data class Active(val summary: Summary, val currentTimeMillis: Long) : ProgressUIState

  /**
   * The plan's summary: its title, the status of its current step ([currentStep] is one-based),
   * the finished fraction and the active time: [overallActiveTimeMillis] accumulated, plus the time
   * since [lastResumeTimeMillis] while a step runs.
   */
  class Summary(
    name: String,
    status: ProgressUI.ProgressUIStep.StepStatus,
    percentage: Float,
    currentStep: Int,
    val totalSteps: Int,
    val overallActiveTimeMillis: Long,
    val lastResumeTimeMillis: Long?,
    val phases: List<Phase>,
  ) {
    val title: String = name
    val currentStatus: ProgressUI.ProgressUIStep.StepStatus = status
    val overallProgress: Float = percentage
    val currentStepNumber: Int = currentStep

    /** The step at [currentStepNumber] in the phases' order. */
    val currentStep: ProgressUI.ProgressUIStep?
      get() = phases.flatMap { it.steps }.getOrNull(currentStepNumber - 1)

    val hasNoSteps: Boolean
      get() = totalSteps == 0

    fun getActiveDuration(nowMs: Long): Long =
      overallActiveTimeMillis + (lastResumeTimeMillis?.let { (nowMs - it).coerceAtLeast(0) } ?: 0)

    data class Phase(val name: String, val steps: List<ProgressUI.ProgressUIStep>)
  }
}
