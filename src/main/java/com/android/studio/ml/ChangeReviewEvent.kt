package com.android.studio.ml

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
}
