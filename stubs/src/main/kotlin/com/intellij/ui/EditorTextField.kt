// Stand-in for the IDE platform's EditorTextField: a text area in a panel.
package com.intellij.ui

import java.awt.BorderLayout
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea

class EditorTextField : JPanel(BorderLayout()) {
  private val area = JTextArea(6, 60).also { it.lineWrap = true }

  init {
    add(JScrollPane(area))
  }

  var text: String
    get() = area.text
    set(value) {
      area.text = value
    }
}
