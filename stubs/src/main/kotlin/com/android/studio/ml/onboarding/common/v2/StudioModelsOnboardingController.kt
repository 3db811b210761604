// Stand-in for the account sign-in and Gemini onboarding service: the session state comes from the standin.account.session setting.
package com.android.studio.ml.onboarding.common.v2

import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.onboarding.common.login.UserInfoState
import kotlinx.coroutines.flow.MutableStateFlow

sealed interface GeminiUserSessionState {
  data object Complete : GeminiUserSessionState

  data class Incomplete(val reason: IncompleteReason) : GeminiUserSessionState

  sealed interface IncompleteReason {
    data class OnboardingIncomplete(val rawUserInfoState: UserInfoState) : IncompleteReason

    data object Unauthorized : IncompleteReason
  }
}

/**
 * The session: `-Dstandin.account.session=` `signed-in` (the default), `signed-out`, `onboarding` (an individual user
 * not yet onboarded) or `business` (a business user whose onboarding is pending). Tests may set [sessionState].
 */
class StudioModelsOnboardingController private constructor() {
  val sessionState = MutableStateFlow(fromSetting(System.getProperty("standin.account.session") ?: "signed-in"))

  companion object {
    private val shared by lazy { StudioModelsOnboardingController() }

    @JvmStatic fun getInstance(): StudioModelsOnboardingController = shared

    fun fromSetting(value: String): GeminiUserSessionState =
      when (value) {
        "signed-out" -> GeminiUserSessionState.Incomplete(GeminiUserSessionState.IncompleteReason.Unauthorized)
        "onboarding" ->
          GeminiUserSessionState.Incomplete(
            GeminiUserSessionState.IncompleteReason.OnboardingIncomplete(UserInfoState.Resolved(GeminiUserInfo.Individual))
          )
        "business" ->
          GeminiUserSessionState.Incomplete(GeminiUserSessionState.IncompleteReason.OnboardingIncomplete(UserInfoState.BusinessOnboardingPending))
        else -> GeminiUserSessionState.Complete
      }
  }
}
