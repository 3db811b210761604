// Stand-in for the IDE platform's icon set (AllIcons): plain drawn placeholder icons that carry their path.
package com.intellij.icons

import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

/** A 16×16 placeholder: a filled square of one colour. */
class PlaceholderIcon(private val color: Color, private val path: String = "") : Icon {
  override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
    g.color = color
    g.fillRect(x + 3, y + 3, 10, 10)
  }

  override fun getIconWidth() = 16

  override fun getIconHeight() = 16

  override fun toString() = path
}

object AllIcons {
  object Actions {
    @JvmField val Close: Icon = PlaceholderIcon(Color(0x70, 0x70, 0x70), "actions/close.svg")
    @JvmField val Cancel: Icon = PlaceholderIcon(Color(0xC0, 0x30, 0x30), "actions/cancel.svg")
  }
}
