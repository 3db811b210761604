// Stand-in for Android Studio's Gemini advertiser: tells what a feature needs and signs in through the account stand-in.
package com.android.tools.idea.studiobot.ads

import com.android.studio.ml.onboarding.common.v2.GeminiUserSessionState
import com.android.studio.ml.onboarding.common.v2.StudioModelsOnboardingController
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages

enum class GeminiFeature {
  SUGGEST_COMMIT_MESSAGE,
}

object GeminiAdvertiser {
  class DialogInfo(val description: String)

  /** Asks to sign in with [info]'s text; a yes signs the account stand-in in. */
  fun advertiseAndSignIn(project: Project, feature: GeminiFeature, info: DialogInfo) {
    val session = StudioModelsOnboardingController.getInstance().sessionState
    if (session.value == GeminiUserSessionState.Complete) return
    if (Messages.showYesNoDialog(info.description, "Sign in to Gemini", null) == Messages.YES) {
      session.value = GeminiUserSessionState.Complete
    }
  }
}
