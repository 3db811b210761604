// Stand-in for the IDE platform's KeymapUtil: the stand-in has no keymap, so no action has a shortcut.
package com.intellij.openapi.keymap

import com.intellij.openapi.actionSystem.AnAction

object KeymapUtil {
  @JvmStatic fun getFirstKeyboardShortcutText(action: AnAction): String = ""
}
