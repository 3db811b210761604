// Stand-in for the IDE platform's UI scale: the stand-in lays out in Swing's user space, which the JDK already
// scales to the screen, so a dp is one unit there.
package com.intellij.ui.scale

object JBUIScale {
  @JvmStatic fun scale(i: Int): Int = i
}
