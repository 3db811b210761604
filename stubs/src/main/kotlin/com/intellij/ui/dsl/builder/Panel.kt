// Stand-in for the IDE platform's Kotlin UI DSL: rows of Swing components bound to getters and setters.
package com.intellij.ui.dsl.builder

import java.awt.FlowLayout
import javax.swing.BoxLayout
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.ListCellRenderer

/** A panel built by [panel]; apply/reset/isModified go through every bound cell. */
class DialogPanel : JPanel() {
  internal val bindings = mutableListOf<Binding>()

  fun apply() = bindings.forEach { it.apply() }

  fun reset() = bindings.forEach { it.reset() }

  fun isModified() = bindings.any { it.isModified() }
}

internal class Binding(val isModified: () -> Boolean, val apply: () -> Unit, val reset: () -> Unit)

class Panel internal constructor(internal val dialog: JPanel, internal val root: DialogPanel) {
  fun row(label: String? = null, init: Row.() -> Unit): Row {
    val line = JPanel(FlowLayout(FlowLayout.LEFT))
    label?.let { line.add(JLabel(it)) }
    dialog.add(line)
    return Row(line, root).apply(init)
  }

  /**
   * The title here is a plain label, and the group's rows join the same column, without the
   * platform's titled separator and indent.
   */
  fun group(title: String, init: Panel.() -> Unit) {
    dialog.add(JLabel(title))
    init()
  }
}

class Row internal constructor(private val line: JPanel, private val root: DialogPanel) {
  fun checkBox(text: String): Cell<JCheckBox> = Cell(JCheckBox(text).also { line.add(it) }, root)

  fun <T> comboBox(items: Collection<T>, renderer: ListCellRenderer<in T?>? = null): Cell<JComboBox<T>> {
    val box = JComboBox<T>()
    items.forEach { box.addItem(it) }
    @Suppress("UNCHECKED_CAST") renderer?.let { box.renderer = it as ListCellRenderer<in T> }
    line.add(box)
    return Cell(box, root)
  }
}

class Cell<T : JComponent> internal constructor(val component: T, internal val root: DialogPanel)

fun Cell<JCheckBox>.bindSelected(getter: () -> Boolean, setter: (Boolean) -> Unit): Cell<JCheckBox> = also {
  component.isSelected = getter()
  root.bindings += Binding({ component.isSelected != getter() }, { setter(component.isSelected) }, { component.isSelected = getter() })
}

@Suppress("UNCHECKED_CAST")
fun <T> Cell<JComboBox<T>>.bindItem(getter: () -> T?, setter: (T?) -> Unit): Cell<JComboBox<T>> = also {
  component.selectedItem = getter()
  root.bindings += Binding({ component.selectedItem != getter() }, { setter(component.selectedItem as T?) }, { component.selectedItem = getter() })
}

fun panel(init: Panel.() -> Unit): DialogPanel =
  DialogPanel().also { it.layout = BoxLayout(it, BoxLayout.Y_AXIS); Panel(it, it).init() }
