// Stand-in for the IDE platform's UIUtil: running on the Swing thread, finding a component in a tree.
package com.intellij.util.ui

import javax.swing.SwingUtilities

object UIUtil {
  @JvmStatic
  fun invokeLaterIfNeeded(runnable: Runnable) = if (SwingUtilities.isEventDispatchThread()) runnable.run() else SwingUtilities.invokeLater(runnable)

  /** The first component of [cls] in [parent]'s tree, [parent] included. */
  @JvmStatic
  fun <T : java.awt.Component> findComponentOfType(parent: javax.swing.JComponent?, cls: Class<T>): T? {
    if (parent == null) return null
    if (cls.isInstance(parent)) return cls.cast(parent)
    return parent.components.filterIsInstance<javax.swing.JComponent>().firstNotNullOfOrNull { findComponentOfType(it, cls) }
  }
}
