// Stand-in for the IDE platform's toolbar ActionButton: the client property of a rich tooltip.
package com.intellij.openapi.actionSystem.impl

import com.intellij.ide.HelpTooltip
import com.intellij.openapi.util.Key

object ActionButton {
  @JvmField val CUSTOM_HELP_TOOLTIP = Key<HelpTooltip>("CUSTOM_HELP_TOOLTIP")
}
