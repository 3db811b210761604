// Stand-in for Android Studio's usage-statistics render event: its error kinds.
package com.google.wireless.android.sdk.stats

class RenderToolEvent {
  enum class RenderError {
    ERROR_FILE_NOT_FOUND,
    ERROR_MODULE_NOT_FOUND,
    ERROR_COMPONENT_NOT_FOUND,
    ERROR_COMPILATION_FAILED,
    ERROR_RENDER_FAILED,
    UNKNOWN_RENDER_ERROR,
    ERROR_UNEXPECTED,
  }
}
