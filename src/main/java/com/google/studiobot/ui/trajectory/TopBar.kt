/*
 * Draws the conversation bar: a dropdown for switching conversations, which turns into a rename
 * field while renaming, followed by links for new, rename, delete, export and import. Every change
 * goes out as a TrajectoryEvent, and the only local state is the rename editor. Export and import
 * first ask for a file through a Swing file chooser.
 */
package com.google.studiobot.ui.trajectory

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.google.studiobot.agentsdk.conversations.ConversationStatus
import com.google.studiobot.ui.TopBarUiState
import com.google.studiobot.ui.TrajectoryEvent
import java.io.File
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter
import org.jetbrains.jewel.ui.component.Dropdown
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.TextArea

/** The conversation list and its actions: new, rename, delete, export and import. */
@Composable
fun TopBar(state: TopBarUiState, onEvent: (TrajectoryEvent) -> Unit, modifier: Modifier = Modifier) {
  // A selectedIndex out of range, such as -1, gives no selection, which hides Rename, Delete and
  // Export.
  val selected = state.conversations.getOrNull(state.selectedIndex)
  // Null means the user is not renaming. Keying this to the selected id makes switching
  // conversations close an open rename.
  var renaming by remember(selected?.id) { mutableStateOf<TextFieldState?>(null) }
  Row(modifier.fillMaxWidth().padding(horizontal = 8.dp).testTag("trajectory.topBar"), verticalAlignment = Alignment.CenterVertically) {
    // Copied into a local val so that the non-null smart cast holds inside the key handler, which
    // a delegated property would not allow.
    val editor = renaming
    if (editor != null && selected != null) {
      TextArea(
        state = editor,
        modifier =
          Modifier.weight(1f).testTag("trajectory.topBar.renameField").onPreviewKeyEvent { event ->
            if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
            // Only key-down events are handled. Returning true consumes Enter and Escape, so the
            // text area does not receive them.
            when (event.key) {
              Key.Enter -> {
                // The title is trimmed and an empty result is not sent, but Enter still closes the
                // editor, so clearing the text and pressing Enter cancels the rename.
                val title = editor.text.toString().trim()
                if (title.isNotEmpty()) onEvent(TrajectoryEvent.RenameConversation(selected.id, title))
                renaming = null
                true
              }
              Key.Escape -> {
                renaming = null
                true
              }
              else -> false
            }
          },
      )
    } else {
      Dropdown(
        modifier = Modifier.weight(1f).testTag("trajectory.topBar.conversations"),
        enabled = state.conversations.isNotEmpty(),
        menuContent = {
          state.conversations.forEach { item ->
            selectableItem(selected = item.isSelected, onClick = { onEvent(TrajectoryEvent.SelectConversation(item.id)) }) {
              // A running conversation shows an ellipsis, and this takes precedence over the
              // unread dot.
              Text(if (item.status == ConversationStatus.RUNNING) "${item.title} …" else if (item.hasUnreadResponse) "${item.title} ●" else item.title)
            }
          }
        },
      ) {
        // A dot tells of another conversation's unread answer.
        Text((state.title ?: "New conversation") + if (state.hasUnreadResponses) " ●" else "", maxLines = 1)
      }
    }
    Spacer(Modifier.width(8.dp))
    // When new conversations are enabled, exactly one of the two New controls appears: a plain
    // link when there are no ACP agents, and a dropdown when there are.
    if (state.isNewConversationEnabled && state.acpAgents.isEmpty()) Link("New", { onEvent(TrajectoryEvent.NewConversation) })
    if (state.isNewConversationEnabled && state.acpAgents.isNotEmpty()) {
      // With ACP agents in acp.json, "New" offers the built-in agent and each of them.
      Dropdown(
        modifier = Modifier.testTag("trajectory.topBar.new"),
        menuContent = {
          selectableItem(selected = false, onClick = { onEvent(TrajectoryEvent.NewConversation) }) { Text("Agent") }
          state.acpAgents.forEach { agent ->
            selectableItem(selected = false, onClick = { onEvent(TrajectoryEvent.NewAcpConversation(agent.id)) }) { Text(agent.displayName) }
          }
        },
      ) {
        Text("New")
      }
    }
    if (selected != null) {
      Spacer(Modifier.width(8.dp))
      // The editor starts from the current title, or empty when there is none.
      Link("Rename", { renaming = TextFieldState(state.title.orEmpty()) })
      Spacer(Modifier.width(8.dp))
      Link("Delete", { onEvent(TrajectoryEvent.DeleteConversation(selected.id)) })
      Spacer(Modifier.width(8.dp))
      // Export suggests the conversation's title plus .json as the file name; if the dialog is
      // cancelled, no event is sent.
      Link("Export", { chooseFile(save = true, "${selected.title}.json")?.let { onEvent(TrajectoryEvent.ExportConversation(selected.id, it.toPath())) } })
    }
    Spacer(Modifier.width(8.dp))
    // Import is offered even when there are no conversations.
    Link("Import", { chooseFile(save = false, null)?.let { onEvent(TrajectoryEvent.ImportConversation(it.toPath())) } })
  }
}

/**
 * Shows a modal Swing open or save dialog filtered to .json files and returns the chosen file, or
 * null if the user does not approve it.
 */
private fun chooseFile(save: Boolean, name: String?): File? {
  val chooser = JFileChooser().apply {
    fileFilter = FileNameExtensionFilter("Conversation bundle (*.json)", "json")
    // Every character other than ASCII letters, digits, underscore, space, dot or hyphen becomes
    // an underscore; for example, "Fix: a/b.json" becomes "Fix_ a_b.json".
    name?.let { selectedFile = File(it.replace(Regex("[^\\w .-]"), "_")) }
  }
  // With no parent component the dialog belongs to no window, and the call blocks until the dialog
  // closes.
  val result = if (save) chooser.showSaveDialog(null) else chooser.showOpenDialog(null)
  // Cancel and errors both give null, even when a file name was preset.
  return chooser.selectedFile.takeIf { result == JFileChooser.APPROVE_OPTION }
}
