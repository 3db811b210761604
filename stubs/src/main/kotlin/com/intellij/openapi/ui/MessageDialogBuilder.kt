// Stand-in for the IDE platform's MessageDialogBuilder and its "do not ask again" option: OK/Cancel through Messages.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project

interface DoNotAskOption {
  fun rememberChoice(isSelected: Boolean, exitCode: Int)

  abstract class Adapter : DoNotAskOption
}

class OkCancelDialogBuilder(private val title: String, private val message: String) {
  private var doNotAsk: DoNotAskOption? = null

  fun asWarning() = this

  fun doNotAsk(option: DoNotAskOption?) = apply { doNotAsk = option }

  /** Shown as a yes/no dialog (answered yes without a display); the "do not ask" box is left unchecked. */
  fun ask(project: Project?): Boolean {
    val exitCode = Messages.showYesNoDialog(message, title, null)
    doNotAsk?.rememberChoice(false, exitCode)
    return exitCode == Messages.YES
  }
}

object MessageDialogBuilder {
  @JvmStatic fun okCancel(title: String, message: String) = OkCancelDialogBuilder(title, message)
}
