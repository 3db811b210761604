// Stand-in for the account service's user information: what is known of the signed-in user.
package com.android.studio.ml.onboarding.common.login

import com.android.studio.ml.GeminiUserInfo

sealed interface UserInfoState {
  data object Unknown : UserInfoState

  data object BusinessOnboardingPending : UserInfoState

  data class Resolved(val userInfo: GeminiUserInfo) : UserInfoState
}
