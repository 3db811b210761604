// Stand-in for the IDE platform's KeymapUtil: the stand-in keymap has no shortcuts.
package com.intellij.openapi.keymap

import com.intellij.openapi.actionSystem.ShortcutSet

object KeymapUtil {
  @JvmStatic fun getFirstKeyboardShortcutText(shortcutSet: ShortcutSet): String = ""
}
