// Stand-in for the IDE platform's extended tool window: the stand-in's tool windows are this.
package com.intellij.openapi.wm.ex

interface ToolWindowEx {
  /** Widens the tool window by [value] pixels (narrows it when negative). */
  fun stretchWidth(value: Int)
}
