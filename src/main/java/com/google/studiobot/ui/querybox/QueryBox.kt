/*
 * Provides the chat's query input. QueryBoxState holds the text field plus the attached images and
 * references as Compose state, and QueryBox draws them and turns keys and clicks into callbacks.
 * The composable never submits, stops or attaches on its own. It only calls onSubmit, onStop,
 * onAttachPhotos, onPasteContent and the event callbacks, and the owner acts on them. Pasting
 * takes two steps: Ctrl or Cmd+V calls onPasteContent, and the owner's call to performPaste either
 * raises AttachFiles for copied files or writes clipboard text into the field. Text beginning with
 * a slash lists matching slash commands above the field.
 */
package com.google.studiobot.ui.querybox

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.clearText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.google.studiobot.agentsdk.conversations.SlashCommandProvider
import com.google.studiobot.ui.ModelPickerEvent
import com.google.studiobot.ui.ModelPickerUiState
import com.google.studiobot.ui.PermissionModeUiState
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.V2Bundle
import com.google.studiobot.ui.trajectory.ModelPicker
import com.google.studiobot.ui.trajectory.PermissionModePicker
import com.google.studiobot.ui.querybox.attachments.ImageAttachment
import com.google.studiobot.ui.querybox.attachments.ImageFileAttachment
import com.google.studiobot.ui.querybox.attachments.MAX_ATTACHMENT_SIZE_MB
import icons.SmlIconsCompose
import java.io.File
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.nio.file.Path
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Chip
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.TextArea

/** The text being typed; the controller reads and clears it on submit. */
class QueryBoxState(val textFieldState: TextFieldState = TextFieldState()) {
  /** Images and references attached to the query. */
  val attachments = mutableStateListOf<ImageAttachment>()
  /**
   * Snapshot state lists, so adding or removing an entry recomposes the chip row.
   */
  val references = mutableStateListOf<QueryReference>()

  /**
   * Rebuilt as a String on every read, so it always reflects the field's current content.
   */
  val text: String
    get() = textFieldState.text.toString()

  /**
   * Empties only the text. Attachments and references stay.
   */
  fun clear() = textFieldState.clearText()

  /** Pastes the clipboard's text over the selection. */
  fun performPaste(onEvent: (QueryBoxEvent) -> Unit) {
    // A file list takes priority over text. When the clipboard has neither, nothing happens.
    val clipboard = Toolkit.getDefaultToolkit().systemClipboard
    // Copied files are attached, not pasted as text.
    if (clipboard.isDataFlavorAvailable(DataFlavor.javaFileListFlavor)) {
      // Entries that are not File objects are dropped.
      return onEvent(QueryBoxEvent.AttachFiles((clipboard.getData(DataFlavor.javaFileListFlavor) as List<*>).filterIsInstance<File>()))
    }
    if (!clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) return
    val pasted = clipboard.getData(DataFlavor.stringFlavor) as String
    // With no selection, min equals max and the text is inserted at the cursor.
    textFieldState.edit { replace(selection.min, selection.max, pasted) }
  }
}

/**
 * Events the query box sends to its owner. OpenReference comes from clicking a reference chip, and
 * AttachFiles from pasting copied files.
 */
sealed interface QueryBoxEvent {
  data object Attach : QueryBoxEvent

  data class AttachFiles(val files: List<File>) : QueryBoxEvent

  data class OpenReference(val reference: QueryReference) : QueryBoxEvent
}

/** The completion popup's events. */
sealed interface CompletionPopupEvent {
  /** The slash command [name] was picked: it becomes the query's start. */
  data class SlashCommandSelected(val name: String) : CompletionPopupEvent
}

/**
 * Top to bottom, this draws the changes drawer, the chip row, the slash-command suggestions, the
 * text area, and a toolbar with the pickers and buttons. Passing a non-null onStop swaps the
 * submit button for a stop button.
 */
@Composable
fun QueryBox(
  state: QueryBoxState,
  focusRequester: FocusRequester,
  onSubmit: () -> Unit,
  onStop: (() -> Unit)?,
  onAttachPhotos: () -> Unit,
  onPasteContent: () -> Unit,
  modelPickerState: ModelPickerUiState,
  onModelPickerEvent: (ModelPickerEvent) -> Unit,
  onCompletionPopupEvent: (CompletionPopupEvent) -> Unit,
  onQueryBoxEvent: (QueryBoxEvent) -> Unit,
  onOpenImageAttachmentPreview: (Path) -> Unit,
  changesDrawer: @Composable () -> Unit,
  permissionModeUiState: PermissionModeUiState,
  onPermissionModeEvent: (TrajectoryEvent) -> Unit,
  onFocusChanged: (Boolean) -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
) {
  // Read when asked: Enter right after typing comes before the next drawing.
  fun canSubmit() = enabled && state.text.isNotBlank()
  // The 8 dp padding surrounds everything, including the changes drawer.
  Column(modifier.padding(8.dp)) {
    changesDrawer()
    // The row is skipped entirely when there is nothing attached, so it takes no space.
    if (state.attachments.isNotEmpty() || state.references.isNotEmpty()) {
      Row(Modifier.fillMaxWidth().padding(bottom = 4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Only file-backed images get a chip here. Clicking one opens a preview of its path.
        state.attachments.filterIsInstance<ImageFileAttachment>().forEach { image ->
          Chip(onClick = { onOpenImageAttachmentPreview(image.file) }) { Text(image.file.fileName.toString()) }
        }
        // References follow the images, in the order they were added to the list.
        state.references.forEach { reference ->
          Chip(onClick = { onQueryBoxEvent(QueryBoxEvent.OpenReference(reference)) }, Modifier.testTag("trajectory.queryBox.reference")) {
            // For a CodeSnippetReference this is the file name plus a one-based line, e.g.
            // "Main.kt:12".
            Text(reference.shortName)
          }
        }
      }
    }
    // While the text is the start of a slash command, the commands it may be are listed; a click takes one.
    val typed = state.text.takeIf { it.startsWith("/") && it.none(Char::isWhitespace) }?.drop(1)
    // typed is null unless the text starts with "/" and has no whitespace. "/he" gives "he", and
    // "/" alone gives "", which lists every non-hidden command.
    if (typed != null) {
      // A command whose name exactly equals what was typed is excluded, so "/help" stops listing
      // help. Hidden commands are never offered.
      SlashCommandProvider.getAllCommands().filter { !it.hidden && it.name.startsWith(typed) && it.name != typed }.forEach { command ->
        Text(
          "/${command.name} ${command.argumentHint} — ${command.helpText}",
          Modifier.fillMaxWidth().clickable { onCompletionPopupEvent(CompletionPopupEvent.SlashCommandSelected(command.name)) }.padding(vertical = 2.dp),
          color = JewelTheme.globalColors.text.info,
        )
      }
    }
    // enabled also gates submitting through canSubmit, not just typing.
    TextArea(
      state = state.textFieldState,
      enabled = enabled,
      undecorated = true,
      placeholder = { Text(V2Bundle.message("sml.studiobot.v2.trajectory.queryBox.placeholder"), color = JewelTheme.globalColors.text.info) },
      modifier =
        Modifier.fillMaxWidth()
          .heightIn(min = 40.dp)
          .testTag("trajectory.queryBox.text")
          .focusRequester(focusRequester)
          .onFocusChanged { onFocusChanged(it.isFocused) }
          .onPreviewKeyEvent { event ->
            // Enter submits, Shift+Enter adds a line; the paste shortcut goes through the state's paste.
            if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
            // Only key-down events get here. Every other key falls through to the text area's
            // normal handling.
            when {
              // Enter is consumed even when submitting isn't allowed, so plain Enter never inserts
              // a line break.
              event.key == Key.Enter && !event.isShiftPressed -> {
                if (canSubmit()) onSubmit()
                true
              }
              // Consuming the shortcut stops the text area's own paste, so the clipboard is not
              // applied twice.
              event.key == Key.V && (event.isCtrlPressed || event.isMetaPressed) -> {
                onPasteContent()
                true
              }
              else -> false
            }
          },
    )
    // The toolbar sits below the text area, with pickers on the left and buttons on the right.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
      // Always shown, unlike the permission-mode picker.
      ModelPicker(modelPickerState, null, onModelPickerEvent)
      if (permissionModeUiState.isVisible) {
        Spacer(Modifier.width(8.dp))
        // Only shown when its UI state says it is visible.
        PermissionModePicker(permissionModeUiState, onPermissionModeEvent)
      }
      // The weighted spacer takes up the free width and pushes the buttons to the row's end.
      Spacer(Modifier.weight(1f))
      // The description carries MAX_ATTACHMENT_SIZE_MB, filled into the message's placeholder.
      IconButton(onClick = onAttachPhotos, enabled = enabled, modifier = Modifier.testTag("trajectory.queryBox.attach")) {
        Icon(SmlIconsCompose.attachImage, V2Bundle.message("sml.studiobot.v2.trajectory.queryBox.attachAction.title", MAX_ATTACHMENT_SIZE_MB))
      }
      // The stop button ignores enabled and stays clickable while a request runs.
      if (onStop != null) {
        IconButton(onClick = onStop, modifier = Modifier.testTag("trajectory.queryBox.stop")) {
          // Fixed at 16 dp and given no tint, unlike the submit icon.
          Icon(
            SmlIconsCompose.stopQuery,
            V2Bundle.message("sml.studiobot.v2.trajectory.queryBox.stop"),
            Modifier.size(16.dp),
          )
        }
      } else {
        // The enabled state is read at composition. The Enter path calls canSubmit again when the
        // key arrives.
        IconButton(onClick = onSubmit, enabled = canSubmit(), modifier = Modifier.testTag("trajectory.queryBox.submit")) {
          // Tinted with JewelTheme.contentColor so it follows the surrounding content color. No size
          // modifier is set.
          Icon(
            SmlIconsCompose.sendPrompt,
            V2Bundle.message("sml.studiobot.v2.trajectory.queryBox.submit"),
            tint = JewelTheme.contentColor,
          )
        }
      }
    }
  }
}
