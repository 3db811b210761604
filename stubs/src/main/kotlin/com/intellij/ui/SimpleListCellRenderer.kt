// Stand-in for the IDE platform's SimpleListCellRenderer: a list cell showing the text a function gives.
package com.intellij.ui

import java.awt.Component
import javax.swing.DefaultListCellRenderer
import javax.swing.JList
import javax.swing.ListCellRenderer

class SimpleListCellRenderer<T>(private val text: (T) -> String) : ListCellRenderer<T> {
  private val label = DefaultListCellRenderer()

  @Suppress("UNCHECKED_CAST")
  override fun getListCellRendererComponent(list: JList<out T>?, value: T, index: Int, selected: Boolean, focused: Boolean): Component =
    label.getListCellRendererComponent(list as JList<Any?>?, text(value), index, selected, focused)

  companion object {
    @JvmStatic fun <T> create(nullValue: String, getText: (T) -> String) = SimpleListCellRenderer<T> { it?.let(getText) ?: nullValue }
  }
}
