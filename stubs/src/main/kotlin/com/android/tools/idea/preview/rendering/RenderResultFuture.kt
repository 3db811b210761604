// Stand-in for Android Studio's preview render: no layout is rendered; the result is an image of the configured device size in one plain colour.
package com.android.tools.idea.preview.rendering

import com.android.ide.common.rendering.api.Result
import com.android.ide.common.rendering.api.ViewInfo
import com.android.tools.configurations.Configuration
import com.android.tools.rendering.RenderAsyncActionExecutor.RenderingTopic
import com.android.tools.rendering.RenderContext
import com.android.tools.rendering.RenderLogger
import com.android.tools.rendering.RenderResult
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Color
import java.awt.image.BufferedImage
import java.util.concurrent.CompletableFuture
import org.jetbrains.android.facet.AndroidFacet

/**
 * Unlike Android Studio, this renders no layout: the result is a white image of the device's width
 * by height, and every argument except configure is ignored.
 */
fun createRenderResultFuture(
  facet: AndroidFacet,
  file: VirtualFile,
  useLayoutScanner: Boolean = false,
  customViewInfoParser: ((Any) -> List<ViewInfo>)? = null,
  showDecorations: Boolean = false,
  configure: (Configuration) -> Unit = {},
  renderTopic: RenderingTopic = RenderingTopic.NOT_SPECIFIED,
): CompletableFuture<RenderResult> =
  CompletableFuture.supplyAsync {
    val configuration = Configuration().also(configure)
    val device = configuration.device!!
    val image = BufferedImage(device.width, device.height, BufferedImage.TYPE_INT_ARGB)
    image.createGraphics().run {
      color = Color.WHITE
      fillRect(0, 0, device.width, device.height)
      dispose()
    }
    RenderResult(RenderLogger(), RenderContext(configuration), Result(true), image)
  }
