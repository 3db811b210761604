// Stand-in for Jewel's keys of the IDE's own icons (AllIconsKeys).
package org.jetbrains.jewel.ui.icons

import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.icon.IntelliJIconKey

/**
 * Only a few keys are listed, whereas Jewel's object covers every IDE icon; each key here holds a
 * single path.
 */
object AllIconsKeys {
  private fun key(path: String): IconKey = IntelliJIconKey(path)

  object Actions {
    val Checked = key("actions/checked.svg")
    val Close = key("actions/close.svg")
    val Edit = key("actions/edit.svg")
    val ModuleDelete = key("actions/moduleDelete.svg")
    val NextOccurence = key("actions/nextOccurence.svg")
    val PreviousOccurence = key("actions/previousOccurence.svg")
    val Search = key("actions/search.svg")
  }

  object FileTypes {
    val AnyType = key("fileTypes/anyType.svg")
    val Image = key("fileTypes/image.svg")
    val Text = key("fileTypes/text.svg")
  }

  object General {
    val Add = key("general/add.svg")
    val ChevronDown = key("general/chevronDown.svg")
    val ChevronRight = key("general/chevronRight.svg")
    val ChevronUp = key("general/chevronUp.svg")
    val Error = key("general/error.svg")
    val GreenCheckmark = key("general/greenCheckmark.svg")
    val InspectionsOK = key("general/inspectionsOK.svg")
    val ReaderMode = key("general/readerMode.svg")
    val Settings = key("general/settings.svg")
    val Warning = key("general/warning.svg")
  }

  object Nodes {
    val Folder = key("nodes/folder.svg")
  }

  object Windows {
    val CloseSmall = key("windows/closeSmall.svg")
  }
}
