// Stand-in for the IDE platform's Messages dialogs: shown with JOptionPane, answered "yes" and printed when there is no display.
package com.intellij.openapi.ui

import java.awt.GraphicsEnvironment
import javax.swing.JOptionPane

object Messages {
  const val YES = 0
  const val NO = 1

  @JvmStatic
  fun showYesNoDialog(message: String, title: String, icon: javax.swing.Icon?): Int {
    System.err.println("DIALOG $title: $message")
    // With no display this stub just prints and answers YES, where the platform would ask the
    // user.
    if (GraphicsEnvironment.isHeadless()) return YES
    return if (JOptionPane.showConfirmDialog(null, message, title, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) YES else NO
  }

  @JvmStatic
  fun showInfoMessage(message: String, title: String) {
    System.err.println("INFO DIALOG $title: $message")
    if (!GraphicsEnvironment.isHeadless()) JOptionPane.showMessageDialog(null, message, title, JOptionPane.INFORMATION_MESSAGE)
  }

  @JvmStatic
  fun showErrorDialog(message: String, title: String) {
    System.err.println("ERROR DIALOG $title: $message")
    if (!GraphicsEnvironment.isHeadless()) JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE)
  }
}
