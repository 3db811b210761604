package com.android.studio.ml

import com.intellij.openapi.diagnostic.Logger

/** Where the plug-in's usage events go: here, the log. */
class MetricsReporter private constructor() {
  fun logChangeReviewEvent(event: ChangeReviewEvent) {
    Logger.getInstance(MetricsReporter::class.java).info("Change review event: $event")
  }

  companion object {
    private val instance = MetricsReporter()

    fun getInstance(): MetricsReporter = instance
  }
}
