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

/** The licences that the chosen Cloud project offers the user: assigned to them, or for them to assign themselves. */
data class LicenseOffer(val gcpProject: String, val licenses: List<String>, val selfAssign: Boolean)

/**
 * The session: `-Dstandin.account.session=` `signed-in` (the default), `signed-out`, `onboarding` (an individual user
 * not yet onboarded) or `business` (a business user whose onboarding is pending). Tests may set [sessionState].
 * The onboarding steps move it on: sign-in, the product variant (an individual is done), the Cloud project, whose
 * [licenseOffer] holds the organisation's licences (`-Dstandin.account.licenses=self-assign`: none is assigned to the
 * user, who assigns one), and the licence, without which a business session stays incomplete.
 */
class StudioModelsOnboardingController private constructor() {
  val sessionState = MutableStateFlow(fromSetting(System.getProperty("standin.account.session") ?: "signed-in"))
  val licenseOffer = MutableStateFlow<LicenseOffer?>(null)

  fun signIn() {
    sessionState.value = GeminiUserSessionState.Incomplete(GeminiUserSessionState.IncompleteReason.OnboardingIncomplete(UserInfoState.Unknown))
  }

  fun selectProductVariant(business: Boolean) {
    sessionState.value = if (business) fromSetting("business") else GeminiUserSessionState.Complete
  }

  fun selectGcpProject(gcpProject: String) {
    licenseOffer.value = LicenseOffer(gcpProject, LICENSES, System.getProperty("standin.account.licenses") == "self-assign")
  }

  fun selectLicense(license: String) {
    if (license in licenseOffer.value?.licenses.orEmpty()) sessionState.value = GeminiUserSessionState.Complete
  }

  companion object {
    private val shared by lazy { StudioModelsOnboardingController() }
    private val LICENSES = listOf("Standard", "Enterprise")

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
