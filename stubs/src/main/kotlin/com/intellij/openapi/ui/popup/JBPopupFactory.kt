// Stand-in for the IDE platform's popup factory: popups are placed at the editor's top left corner.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.editor.Editor
import com.intellij.ui.awt.RelativePoint
import java.awt.Point

class JBPopupFactory private constructor() {
  fun guessBestPopupLocation(editor: Editor): RelativePoint = RelativePoint(null, Point(0, 0))

  companion object {
    private val instance = JBPopupFactory()

    @JvmStatic fun getInstance(): JBPopupFactory = instance
  }
}
