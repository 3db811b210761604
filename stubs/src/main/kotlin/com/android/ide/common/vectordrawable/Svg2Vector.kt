// Stand-in for Android's SVG to VectorDrawable converter: converts an SVG's plain <path d="..."> elements, nothing else.
package com.android.ide.common.vectordrawable

import java.io.OutputStream
import java.nio.file.Path
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

object Svg2Vector {
  /** Writes the VectorDrawable of [input] to [output]; returns the problems found ("" when none). Writes nothing for an SVG without paths. */
  @JvmStatic
  fun parseSvgToXml(input: Path, output: OutputStream): String {
    val svg = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input.toFile()).documentElement
    val box = svg.getAttribute("viewBox").split(Regex("[ ,]+")).mapNotNull { it.toFloatOrNull() }
    val width = svg.getAttribute("width").removeSuffix("px").toFloatOrNull() ?: box.getOrNull(2) ?: 24f
    val height = svg.getAttribute("height").removeSuffix("px").toFloatOrNull() ?: box.getOrNull(3) ?: 24f
    val paths = svg.getElementsByTagName("path").let { list -> (0 until list.length).map { list.item(it) as Element } }
    if (paths.isEmpty()) return "No paths in ${input.fileName}"
    val xml = buildString {
      append("<vector xmlns:android=\"http://schemas.android.com/apk/res/android\"\n")
      append("    android:width=\"${width}dp\" android:height=\"${height}dp\"\n")
      append("    android:viewportWidth=\"${box.getOrNull(2) ?: width}\" android:viewportHeight=\"${box.getOrNull(3) ?: height}\">\n")
      for (path in paths) {
        val fill = path.getAttribute("fill").ifEmpty { "#FF000000" }
        append("  <path android:fillColor=\"$fill\" android:pathData=\"${path.getAttribute("d")}\"/>\n")
      }
      append("</vector>\n")
    }
    output.write(xml.toByteArray())
    return ""
  }
}
