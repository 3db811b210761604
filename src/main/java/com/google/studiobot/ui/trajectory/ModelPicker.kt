/*
 * Provides two dropdown pickers for the chat's settings: one over the models in ModelPickerUiState
 * and one over every PermissionMode constant. Neither picker keeps its own state. A choice is
 * reported as an event, and the shown selection changes only once the caller passes back an
 * updated state.
 */
package com.google.studiobot.ui.trajectory

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.google.studiobot.agentsdk.permissions.PermissionMode
import com.google.studiobot.ui.ModelPickerEvent
import com.google.studiobot.ui.ModelPickerUiState
import com.google.studiobot.ui.PermissionModeUiState
import com.google.studiobot.ui.TrajectoryEvent
import org.jetbrains.jewel.ui.component.Dropdown
import org.jetbrains.jewel.ui.component.Text

/** A dropdown of the available models; [label] is shown before the selected model's name. */
@Composable
fun ModelPicker(state: ModelPickerUiState, label: String?, onEvent: (ModelPickerEvent) -> Unit, modifier: Modifier = Modifier) {
  Dropdown(
    modifier = modifier.testTag("trajectory.modelPicker"),
    enabled = state.isEnabled,
    menuContent = {
      state.models.forEach { model ->
        selectableItem(selected = model == state.selectedModel, onClick = { onEvent(ModelPickerEvent.SelectModel(model.id)) }) {
          Text(model.displayName)
        }
      }
    },
  ) {
    // Joins the label and the model name with a space and drops a null label. For example, label
    // "Model" and model "Pro" give "Model Pro", while no label and no selection give "No model".
    Text(listOfNotNull(label, state.selectedModel?.displayName ?: "No model").joinToString(" "))
  }
}

/** A dropdown of the permission modes. */
@Composable
fun PermissionModePicker(state: PermissionModeUiState, onEvent: (TrajectoryEvent) -> Unit, modifier: Modifier = Modifier) {
  Dropdown(
    modifier = modifier.testTag("trajectory.permissionMode"),
    enabled = state.isEnabled,
    menuContent = {
      PermissionMode.entries.forEach { mode ->
        selectableItem(selected = mode == state.mode, onClick = { onEvent(TrajectoryEvent.PermissionModeSelected(mode)) }) {
          Text(mode.displayName)
        }
      }
    },
  ) {
    Text(state.mode.displayName)
  }
}

/**
 * Gives a label to each mode. The when must stay exhaustive, so adding a PermissionMode constant
 * requires a label here.
 */
private val PermissionMode.displayName: String
  get() =
    when (this) {
      PermissionMode.STRICT -> "Ask before changes"
      PermissionMode.AGENT_SUPERVISION -> "Agent supervision"
      PermissionMode.FULL_YOLO -> "Allow all"
    }
