// Stand-in for the IDE platform's JBColor: named theme colours with plain light-theme values.
package com.intellij.ui

import java.awt.Color

class JBColor(rgb: Int) : Color(rgb) {
  companion object {
    private val named = mapOf("Link.activeForeground" to 0x2F65CA)

    @JvmStatic fun namedColor(name: String): Color = JBColor(named[name] ?: 0x000000)

    /** The colour [supplier] gives, computed when made (the IDE defers it to first use). */
    @JvmStatic fun lazy(supplier: () -> Color): JBColor = JBColor(supplier().rgb)
  }
}
