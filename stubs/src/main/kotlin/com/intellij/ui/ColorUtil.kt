// Stand-in for the IDE platform's ColorUtil: colour mixing.
package com.intellij.ui

import java.awt.Color

object ColorUtil {
  /** [c1] moved by [balance] (0..1) towards [c2]. */
  @JvmStatic
  fun mix(c1: Color, c2: Color, balance: Double): Color {
    fun channel(a: Int, b: Int) = (a + (b - a) * balance).toInt().coerceIn(0, 255)
    return Color(channel(c1.red, c2.red), channel(c1.green, c2.green), channel(c1.blue, c2.blue))
  }
}
