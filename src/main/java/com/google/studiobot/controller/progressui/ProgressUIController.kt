/*
 * Builds the UI summary for an active progress record from its ordered steps. The first unfinished
 * step gives the one-based current step and its status, and the finished count gives the fraction
 * done. Phases are resolved to step objects by id, and ids with no matching step are dropped.
 */
package com.google.studiobot.controller.progressui

import com.google.studiobot.agentsdk.trajectory.progressui.domain.ProgressUI
import com.google.studiobot.ui.progressui.ProgressUIState

fun ProgressUI.Active.toUiState(): ProgressUIState.Summary {
  val orderedSteps = orderedSteps
  val totalSteps = orderedSteps.size
  val numFinishedSteps = orderedSteps.count { it.status.isFinished }

  val firstNotFinishedStepIndex = orderedSteps.indexOfFirst { !it.status.isFinished }

  // For the steps finished, finished, running, this gives step 3 of 3, and when every step is
  // finished it stays at totalSteps.
  val currentStepIndex =
    if (firstNotFinishedStepIndex != -1) {
      firstNotFinishedStepIndex + 1
    } else {
      totalSteps
    }

  val currentStatus =
    if (totalSteps == 0) {
      ProgressUI.ProgressUIStep.StepStatus.PENDING
    } else if (firstNotFinishedStepIndex != -1) {
      orderedSteps[firstNotFinishedStepIndex].status
    } else {
      ProgressUI.ProgressUIStep.StepStatus.COMPLETED
    }

  val overallActiveTimeMillis =
    orderedSteps.sumOf { step -> step.stepDuration.accumulatedActiveDurationMillis }
  val lastResumeTimeMillis =
    orderedSteps
      .firstOrNull { it.status == ProgressUI.ProgressUIStep.StepStatus.RUNNING }
      ?.stepDuration
      ?.lastResumeTimeMillis

  return ProgressUIState.Summary(
    name = name,
    status = currentStatus,
    percentage =
      if (totalSteps == 0) {
        0f
      } else {
        // With two of four steps finished, this gives 0.5.
        numFinishedSteps.toFloat() / totalSteps
      },
    currentStep = currentStepIndex,
    totalSteps = totalSteps,
    overallActiveTimeMillis = overallActiveTimeMillis,
    lastResumeTimeMillis = lastResumeTimeMillis,
    phases =
      phases.map { phase ->
        val subSteps = phase.stepIds.mapNotNull { stepId -> steps[stepId] }
        ProgressUIState.Summary.Phase(phase.name, subSteps)
      },
  )
}
