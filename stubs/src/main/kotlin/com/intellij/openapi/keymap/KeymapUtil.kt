// Stand-in for the IDE platform's KeymapUtil: the stand-in has no keymap, so no action has a shortcut.
package com.intellij.openapi.keymap

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.ShortcutSet

object KeymapUtil {
  @JvmStatic fun getFirstKeyboardShortcutText(shortcutSet: ShortcutSet): String = ""

  @JvmStatic fun getFirstKeyboardShortcutText(action: AnAction): String = ""
}
