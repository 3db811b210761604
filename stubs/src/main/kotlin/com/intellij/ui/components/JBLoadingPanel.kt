// Stand-in for the IDE platform's JBLoadingPanel: a panel whose content a loading text covers while it loads.
package com.intellij.ui.components

import java.awt.BorderLayout
import java.awt.LayoutManager
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingConstants

class JBLoadingPanel(layout: LayoutManager?) : JPanel(BorderLayout()) {
  private val content = JPanel(layout ?: BorderLayout())
  private val label = JLabel("", SwingConstants.CENTER)

  init {
    super.add(content, BorderLayout.CENTER)
  }

  var loadingText: String?
    get() = label.text
    set(value) {
      label.text = value
    }

  var isLoading = false
    private set

  override fun add(comp: java.awt.Component): java.awt.Component = content.add(comp)

  fun startLoading() {
    isLoading = true
    // The text goes above the content, which stays visible, not over it as in the platform.
    super.add(label, BorderLayout.NORTH)
    revalidate()
    repaint()
  }

  fun stopLoading() {
    isLoading = false
    remove(label)
    revalidate()
    repaint()
  }
}
