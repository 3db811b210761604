/*
 * Helpers that turn progress data into display text: a duration becomes a compact hours, minutes
 * and seconds string, and each step status maps to a localized label taken from the bundle.
 */
package com.google.studiobot.ui.trajectory.progressui.components

import com.google.studiobot.agentsdk.trajectory.progressui.domain.ProgressUI
import com.google.studiobot.ui.V2Bundle
import kotlin.time.Duration

/** Formats Duration to human-readable string. */
fun formatDuration(duration: Duration): String {
  // Zero and negative durations both become "0s", so a negative count is never shown; positive
  // durations under one second also print "0s" through the else branch.
  if (duration <= Duration.ZERO) {
    return "0s"
  }

  val hours = duration.inWholeHours
  // Minutes and seconds are remainders within the next larger unit, but hours are not capped, so
  // 90061 seconds gives "25h 01m 01s".
  val minutes = duration.inWholeMinutes % 60
  val seconds = duration.inWholeSeconds % 60

  val minutesStr = String.format("%02d", minutes)
  val secondsStr = String.format("%02d", seconds)

  // Minutes and seconds are zero-padded even when minutes lead, so 65 seconds gives "01m 05s";
  // under a minute the seconds print unpadded, as in "5s".
  return when {
    hours > 0 -> {
      "$hours" + "h $minutesStr" + "m $secondsStr" + "s"
    }
    minutes > 0 -> {
      "$minutesStr" + "m $secondsStr" + "s"
    }
    else -> {
      "$seconds" + "s"
    }
  }
}

/**
 * Provides a user-friendly label for each ProgressUIStep.StepStatus.
 */
val ProgressUI.ProgressUIStep.StepStatus.label: String
  get() =
    when (this) {
      // The when expression must cover every enum constant, so a new status needs its own bundle
      // key here.
      ProgressUI.ProgressUIStep.StepStatus.COMPLETED -> V2Bundle.message("sml.studiobot.v2.progressui.sidebar.status.completed")
      ProgressUI.ProgressUIStep.StepStatus.RUNNING -> V2Bundle.message("sml.studiobot.v2.progressui.sidebar.status.in_progress")
      ProgressUI.ProgressUIStep.StepStatus.WAITING_FOR_USER -> V2Bundle.message("sml.studiobot.v2.progressui.sidebar.status.action_required")
      ProgressUI.ProgressUIStep.StepStatus.FAILED -> V2Bundle.message("sml.studiobot.v2.progressui.sidebar.status.failed")
      ProgressUI.ProgressUIStep.StepStatus.PAUSED -> V2Bundle.message("sml.studiobot.v2.progressui.sidebar.status.paused")
      ProgressUI.ProgressUIStep.StepStatus.PENDING -> V2Bundle.message("sml.studiobot.v2.progressui.sidebar.status.pending")
      ProgressUI.ProgressUIStep.StepStatus.SKIPPED -> V2Bundle.message("sml.studiobot.v2.progressui.sidebar.status.skipped")
    }
