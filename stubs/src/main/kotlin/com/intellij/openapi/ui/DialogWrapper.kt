// Stand-in for the IDE platform's DialogWrapper: a modal dialog of the subclass's panel with OK and Cancel; printed and answered OK without a display.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.GraphicsEnvironment
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JPanel

abstract class DialogWrapper(protected val project: Project?) {
  var title: String = ""
  private var okText = "OK"
  private var cancelText = "Cancel"
  private var center: JComponent? = null

  protected fun init() {
    center = createCenterPanel()
  }

  protected abstract fun createCenterPanel(): JComponent?

  protected fun setOKButtonText(text: String) {
    okText = text
  }

  protected fun setCancelButtonText(text: String) {
    cancelText = text
  }

  /** Shows the dialog and waits; true when closed with OK. */
  fun showAndGet(): Boolean {
    shown += this
    System.err.println("DIALOG $title")
    if (GraphicsEnvironment.isHeadless()) return true
    var ok = false
    val dialog = JDialog(null as java.awt.Frame?, title, true)
    val buttons = JPanel()
    buttons.add(JButton(okText).apply { addActionListener { ok = true; dialog.dispose() } })
    buttons.add(JButton(cancelText).apply { addActionListener { dialog.dispose() } })
    center?.let { dialog.contentPane.add(it) }
    dialog.contentPane.add(buttons, BorderLayout.SOUTH)
    dialog.pack()
    dialog.setLocationRelativeTo(null)
    dialog.isVisible = true
    return ok
  }

  companion object {
    /** Every dialog shown so far, in order. */
    val shown = CopyOnWriteArrayList<DialogWrapper>()
  }
}
