// Stand-in for Android Studio's render-error model: an issue's summary, HTML text and cause.
package com.android.tools.idea.rendering.errors.ui

class RenderErrorModel(val issues: List<Issue>) {
  class Issue(val summary: String, val htmlContent: String, val throwable: Throwable?)
}
