package com.google.studiobot.ui.progressui

/** The task-progress UI of the chat: nothing, or a summary of the agent's plan at a point in time. */
sealed interface ProgressUIState {
  data object NotAvailable : ProgressUIState

  data class Active(val summary: Summary, val currentTimeMillis: Long) : ProgressUIState

  /** The plan's summary; the task-progress UI's issue fills in its steps and phases. */
  data class Summary(val name: String, val currentStep: Int, val totalSteps: Int)
}
