// Stand-in for the IDE platform's SVGLoader: draws a plain placeholder image of the asked scale (no SVG renderer here).
package com.intellij.util

import java.awt.image.BufferedImage
import java.io.InputStream
import java.net.URL

object SVGLoader {
  @JvmStatic
  fun load(url: URL?, stream: InputStream, scale: Float): BufferedImage {
    stream.readBytes()
    val size = (16 * scale).toInt()
    return BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB).also { image ->
      val g = image.createGraphics()
      g.color = java.awt.Color(0x80, 0x80, 0x80)
      g.fillOval(0, 0, size, size)
      g.dispose()
    }
  }
}
