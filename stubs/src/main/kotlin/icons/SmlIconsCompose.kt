// Stand-in for the IDE's generated icon-key holder of the Studio Bot icons (the SVGs are the plug-in's own art under icons/).
package icons

import org.jetbrains.jewel.ui.icon.IntelliJIconKey

object SmlIconsCompose {
  val stopQuery = IntelliJIconKey("icons/stopQuery.svg")
  val sendPrompt = IntelliJIconKey("icons/sendPrompt.svg")
  val attachImage = IntelliJIconKey("icons/attachImage.svg")
  val aiAction = IntelliJIconKey("icons/aiAction.svg")
  val genericBotToolWindow = IntelliJIconKey("icons/genericBotToolWindow.svg")
  val leftPanelClose = IntelliJIconKey("icons/leftPanelClose.svg")
  val leftPanelOpen = IntelliJIconKey("icons/leftPanelOpen.svg")
  val Success = IntelliJIconKey("icons/success.svg")
  val Error = IntelliJIconKey("icons/error.svg")
  val Warning = IntelliJIconKey("icons/warning.svg")
  val Skipped = IntelliJIconKey("icons/skipped.svg")
}
