// Stand-in for the IDE platform's IconLoader: an icon resource drawn as the SVG stand-in's placeholder image.
package com.intellij.openapi.util

import com.intellij.util.SVGLoader
import javax.swing.Icon
import javax.swing.ImageIcon

object IconLoader {
  @JvmStatic
  fun getIcon(path: String, aClass: Class<*>): Icon {
    val url = aClass.getResource(path) ?: error("no icon $path")
    return ImageIcon(url.openStream().use { SVGLoader.load(url, it, 1f) })
  }
}
