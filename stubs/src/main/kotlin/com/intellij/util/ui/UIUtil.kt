// Stand-in for the IDE platform's UIUtil: running on the Swing thread.
package com.intellij.util.ui

import javax.swing.SwingUtilities

object UIUtil {
  @JvmStatic
  fun invokeLaterIfNeeded(runnable: Runnable) = if (SwingUtilities.isEventDispatchThread()) runnable.run() else SwingUtilities.invokeLater(runnable)
}
