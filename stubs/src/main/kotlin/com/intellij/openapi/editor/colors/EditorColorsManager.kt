// Stand-in for the IDE platform's editor colour schemes: one light scheme holding the diff backgrounds and the editor background.
package com.intellij.openapi.editor.colors

import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Color

class TextAttributesKey private constructor(val externalName: String) {
  companion object {
    @JvmStatic fun createTextAttributesKey(externalName: String) = TextAttributesKey(externalName)
  }
}

class EditorColorsScheme(private val attributes: Map<String, TextAttributes>) {
  /** The editor's background: the light scheme's white. */
  val defaultBackground: Color = Color.WHITE

  fun getAttributes(key: TextAttributesKey): TextAttributes? = attributes[key.externalName]
}

class EditorColorsManager private constructor() {
  val globalScheme =
    EditorColorsScheme(
      mapOf(
        "DIFF_INSERTED" to TextAttributes(backgroundColor = Color(0x56, 0xA8, 0x5A)),
        "DIFF_DELETED" to TextAttributes(backgroundColor = Color(0xB0, 0xB0, 0xB0)),
        "DIFF_MODIFIED" to TextAttributes(backgroundColor = Color(0x6C, 0x9B, 0xE0)),
        "DIFF_CONFLICT" to TextAttributes(backgroundColor = Color(0xE0, 0x6C, 0x6C)),
      )
    )

  /** The scheme of the visible editors; the stand-in has only the global one. */
  val activeVisibleScheme: EditorColorsScheme?
    get() = globalScheme

  companion object {
    private val instance = EditorColorsManager()

    @JvmStatic fun getInstance() = instance
  }
}
