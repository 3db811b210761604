// Stand-in for the IDE platform's ProgressManager: cancellation is the coroutine's, so the check does nothing.
package com.intellij.openapi.progress

object ProgressManager {
  @JvmStatic fun checkCanceled() = Unit
}
