/*
 * Maps the onboarding controller's Gemini session state to the provider state used for the
 * Enterprise channel. The mapping runs inside the given coroutine scope and is shared eagerly, so
 * collection starts at construction. Only an incomplete session yields OnboardingRequired, which
 * carries a localized prompt and, for sign-in or project selection, an action id; every other
 * session state maps to Unavailable.
 */
package com.android.studio.ml.enterprise.v2

import com.android.studio.ml.ChatModelProviderCoroutineScopeService
import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.onboarding.common.login.UserInfoState
import com.android.studio.ml.onboarding.common.v2.GeminiUserSessionState
import com.android.studio.ml.onboarding.common.v2.StudioModelsOnboardingController
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelApiProviderState
import com.google.studiobot.ui.OnboardingUiState
import com.intellij.platform.util.coroutines.flow.mapStateIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow

/** A class implementing [ModelApiProvider] in Enterprise channel via new onboarding flow. */
class StudioModelApiProxy(
  coroutineScope: CoroutineScope = ChatModelProviderCoroutineScopeService.getInstance().coroutineScope,
  private val onboardingController: () -> StudioModelsOnboardingController = {
    StudioModelsOnboardingController.getInstance()
  },
) : ModelApiProvider {

  // Identity is taken from the companion constants, so this instance and the static ID match.
  override val id = StudioModelApiProxy.ID
  override val name = StudioModelApiProxy.NAME

  // The onboardingController lambda is called only once, while this property is initialized; later
  // results of the lambda do not change this flow.
  override val state: StateFlow<ModelApiProviderState> =
    onboardingController().sessionState.mapStateIn(coroutineScope, SharingStarted.Eagerly) { sessionState ->
      if (sessionState is GeminiUserSessionState.Incomplete) {
        when (val reason = sessionState.reason) {
          is GeminiUserSessionState.IncompleteReason.OnboardingIncomplete -> {
            when (val userInfoState = reason.rawUserInfoState) {
              is UserInfoState.BusinessOnboardingPending,
              is UserInfoState.Resolved -> {
                // The safe cast gives null for BusinessOnboardingPending, so the next line checks
                // that type directly. Example: Resolved with Business user info leads to
                // SELECT_GCP_PROJECT; Resolved with any other user info gets the generic set-up
                // text with no action id.
                val userInfo = (userInfoState as? UserInfoState.Resolved)?.userInfo
                if (userInfoState is UserInfoState.BusinessOnboardingPending || userInfo is GeminiUserInfo.Business) {
                  ModelApiProviderState.OnboardingRequired(
                    id,
                    SmlBundle.message("sml.studiobot.onboarding.gcp.project.selection.label"),
                    OnboardingUiState.StudioModels.Action.SELECT_GCP_PROJECT.id,
                  )
                } else {
                  ModelApiProviderState.OnboardingRequired(
                    id,
                    SmlBundle.message("sml.studiobot.timeline.query.modelPicker.setUpGemini"),
                  )
                }
              }
              else -> {
                ModelApiProviderState.OnboardingRequired(
                  id,
                  SmlBundle.message("sml.studiobot.timeline.query.modelPicker.setUpGemini"),
                )
              }
            }
          }
          is GeminiUserSessionState.IncompleteReason.Unauthorized -> {
            // Unauthorized sessions get the sign-in text together with the LOGIN action id.
            ModelApiProviderState.OnboardingRequired(
              id,
              SmlBundle.message("sml.studiobot.onboarding.aida.simplified.step1.signIn.text"),
              OnboardingUiState.StudioModels.Action.LOGIN.id,
            )
          }
          else -> {
            // Any other incomplete reason gets the generic set-up prompt without an action.
            ModelApiProviderState.OnboardingRequired(
              id,
              SmlBundle.message("sml.studiobot.timeline.query.modelPicker.setUpGemini"),
            )
          }
        }
      } else {
        ModelApiProviderState.Unavailable // All other cases meaning modelApi should be available.
      }
  }

  companion object {
    const val ID = "com.android.studio.ml.enterprise.v2.StudioModelApiProxy"
    const val NAME = "Gemini"
  }
}
