package com.android.studio.ml.bot

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

/** The assistant's feature flags: each reads the system property of its name, on unless set to false. */
@Service(Service.Level.APP)
class StudioBotFlags {
  enum class StudioBotPlanMode {
    NONE,
    GUIDED_MODE,
  }

  private fun flag(name: String) = System.getProperty(name)?.toBooleanStrictOrNull() ?: true

  val isTaskProgressUIEnabled: Boolean
    get() = flag("studiobot.task.progress.ui.enabled")

  val isChangeReviewAgentEnabled: Boolean
    get() = flag("studiobot.change.review.agent.enabled")

  val isChangeReviewWalkthroughEnabled: Boolean
    get() = flag("studiobot.change.review.walkthrough.enabled")

  /** Models are picked per slot (Chat, Thinking, Fast) in the Model Assignment settings. */
  val isModelManagerEnabled: Boolean
    get() = flag("studiobot.model.manager.enabled")

  fun isAgentV2TelemetryEnabled(): Boolean = flag("studiobot.agent.v2.telemetry.enabled")

  fun studioBotPlanMode(): StudioBotPlanMode =
    System.getProperty("studiobot.plan.mode")?.let { StudioBotPlanMode.valueOf(it) } ?: StudioBotPlanMode.GUIDED_MODE

  companion object {
    fun getInstance(): StudioBotFlags = service()
  }
}
