// Stand-in for the IDE platform's icon set (AllIcons): placeholder icons that carry their path.
package com.intellij.icons

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

private class PathIcon(private val path: String) : Icon {
  override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) = Unit

  override fun getIconWidth() = 16

  override fun getIconHeight() = 16

  override fun toString() = path
}

object AllIcons {
  object Actions {
    @JvmField val Close: Icon = PathIcon("actions/close.svg")
    @JvmField val Cancel: Icon = PathIcon("actions/cancel.svg")
  }
}
