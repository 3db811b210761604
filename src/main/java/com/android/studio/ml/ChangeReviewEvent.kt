package com.android.studio.ml

import kotlin.time.Duration

/** Change review usage events. */
sealed interface ChangeReviewEvent {
  /** Where a review was started from. */
  enum class EntryPoint {
    PENDING_CHANGES,
    COMMIT_HISTORY,
    AGENT_CHAT_PENDING_CHANGES,
    AGENT_CHAT_COMMIT_HISTORY,
    RESTORED,
  }

  /** Suggested fixes sent to the agent in one go: how many were picked, sent and failed. */
  data class SuggestedFixes(
    val sessionId: String,
    val suggestionCount: Int,
    val sentCount: Int,
    val failedCount: Int,
    val duration: Duration,
  ) : ChangeReviewEvent
}
