// Stand-in for the IDE platform's editor colour scheme: named text attributes and the editor background.
package com.intellij.openapi.editor.colors

import java.awt.Color

class TextAttributesKey private constructor(val externalName: String) {
  companion object {
    @JvmStatic fun createTextAttributesKey(name: String) = TextAttributesKey(name)
  }
}

class TextAttributes(val backgroundColor: Color?)

interface EditorColorsScheme {
  val defaultBackground: Color

  fun getAttributes(key: TextAttributesKey): TextAttributes?
}
