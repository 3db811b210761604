// Stand-in for the New Project wizard's entry API: the entries plug-ins add to its list, and the hand-on once a project is made.
package com.android.tools.idea.npw.project

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.android.tools.idea.npw.model.NewProjectModel
import com.android.tools.idea.npw.model.NewProjectModuleModel
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icon.IconKey

/** An entry of the wizard's project list: its cell, its details page, and what it writes to the model on proceeding. */
interface ChooseAndroidProjectEntry {
  @Composable fun AndroidProjectListEntry(isSelected: Boolean, isFocused: Boolean)

  @Composable fun AndroidProjectEntryDetails()

  val canGoForward: State<Boolean>

  fun onShowing(model: NewProjectModel) = Unit

  fun onProceeding(newProjectModuleModel: NewProjectModuleModel, model: NewProjectModel)

  val entryId: String
    get() = javaClass.name

  companion object {
    val EP_NAME = ExtensionPointName<ChooseAndroidProjectEntry>("com.android.tools.idea.npw.chooseAndroidProjectEntry")
  }
}

/** Told of each project the wizard made, with the model it was made from. */
interface NewProjectCreatedListener {
  fun projectCreated(project: Project, model: NewProjectModel)

  companion object {
    val EP_NAME = ExtensionPointName<NewProjectCreatedListener>("com.android.tools.idea.npw.newProjectCreatedListener")
  }
}

@Composable
fun ProjectEntryListCell(text: String, icon: IconKey, isSelected: Boolean, isFocused: Boolean) {
  Row(
    Modifier.fillMaxWidth().background(if (isSelected) Color(0xFFD5E1F7) else Color.Transparent).padding(8.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Icon(icon, null)
    Spacer(Modifier.width(8.dp))
    Text(text)
  }
}
