// Stand-in for the IDE's generated Compose icon keys of Android Studio (StudioIconsCompose): placeholder keys.
package icons

import org.jetbrains.jewel.ui.icon.IntelliJIconKey

object StudioIconsCompose {
  object Common {
    val Close = IntelliJIconKey("studio/common/close.svg")
  }

  object StudioBot {
    val GenericAiAction = IntelliJIconKey("studio/studiobot/genericAiAction.svg")
  }
}
