// Stand-in for Android Studio's Compose render-error reports: the stand-in renderer logs no Compose errors.
package com.android.tools.idea.rendering.errors

import com.android.tools.idea.rendering.errors.ui.RenderErrorModel
import com.android.tools.rendering.RenderLogger

object ComposeRenderErrorContributor {
  @JvmStatic fun reportComposeErrors(logger: RenderLogger): List<RenderErrorModel.Issue> = emptyList()

  @JvmStatic fun getHint(throwable: Throwable): String? = null
}
