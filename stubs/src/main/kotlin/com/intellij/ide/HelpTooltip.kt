// Stand-in for the IDE platform's HelpTooltip and ActivityTracker: a rich tooltip's texts; the UI-activity counter.
package com.intellij.ide

class HelpTooltip {
  var title: String? = null
  var description: String? = null
  var shortcut: String? = null
    private set

  fun setShortcut(text: String) {
    shortcut = text
  }
}

/** Counts UI activity; the platform refreshes toolbars when it changes. */
class ActivityTracker {
  @Volatile var count = 0
    private set

  fun inc() {
    count++
  }

  companion object {
    private val instance = ActivityTracker()

    @JvmStatic fun getInstance() = instance
  }
}
