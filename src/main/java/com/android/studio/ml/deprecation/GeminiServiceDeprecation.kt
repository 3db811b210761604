package com.android.studio.ml.deprecation

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

/** Whether the Gemini service is within its service level (SLO) for this IDE version. */
@Service(Service.Level.APP)
class GeminiServiceDeprecation {
  /**
   * True when requests may be sent. This build has no source of service-health or deprecation data, so it is always
   * within SLO and there is nothing to tell the user.
   */
  fun checkWithinSlo(isUserAction: Boolean, notifyUser: Boolean): Boolean = true

  companion object {
    fun getInstance(): GeminiServiceDeprecation = service()
  }
}
