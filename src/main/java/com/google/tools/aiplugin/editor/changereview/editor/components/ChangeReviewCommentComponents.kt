package com.google.tools.aiplugin.editor.changereview.editor.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.TextArea

/*
 * The comment editor composable, which shows a quoted snippet, a text area for the comment,
 * and save and cancel buttons.
 */
@Composable
fun ChangeReviewCommentEditor(
  onSave: (String) -> Unit,
  onCancel: () -> Unit,
  modifier: Modifier = Modifier,
  quotedSnippet: String? = null,
  initialCommentText: String = "",
) {
  val focusRequester = remember { FocusRequester() }
  val bringIntoViewRequester = remember { BringIntoViewRequester() }
  // The initial text is read only on first composition; later changes to initialCommentText do not
  // reset what the user typed.
  val textFieldState = rememberTextFieldState(initialCommentText)

  // Runs once when the editor enters composition, not on recompositions, so focus and scrolling
  // happen only when it first appears.
  LaunchedEffect(Unit) {
    focusRequester.requestFocus()
    bringIntoViewRequester.bringIntoView()
  }

  val shape = RoundedCornerShape(6.dp)
  val focusManager = LocalFocusManager.current

  // The bring-into-view requester comes after the padding, so it covers the area inside the 12dp
  // padding.
  Column(
    modifier =
      modifier
        .fillMaxWidth()
        .shadow(4.dp, shape)
        .background(color = JewelTheme.globalColors.panelBackground, shape = shape)
        .border(width = 1.dp, color = JewelTheme.globalColors.borders.normal, shape = shape)
        .padding(12.dp)
        .bringIntoViewRequester(bringIntoViewRequester),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // A null or whitespace-only snippet shows no text and leaves no 8dp gap above the text area.
    if (!quotedSnippet.isNullOrBlank()) {
      Text(
        text = quotedSnippet,
        modifier = Modifier.padding(bottom = 8.dp),
        color = JewelTheme.globalColors.text.normal,
        style =
          JewelTheme.editorTextStyle.copy(
            fontSize = 11.sp,
          ),
      )
    }

    TextArea(
      state = textFieldState,
      modifier =
        Modifier.fillMaxWidth()
          .height(70.dp)
          .testTag("ChangeReviewCommentTextArea")
          .focusRequester(focusRequester)
          .onPreviewKeyEvent { keyEvent ->
            // Only handle key-down events
            if (keyEvent.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false

            // These are preview events, so returning true stops the text area from receiving the
            // key. Returning false lets normal typing through.
            when {
              // Cmd/Ctrl + Enter submits the comment
              keyEvent.key == Key.Enter && (keyEvent.isCtrlPressed || keyEvent.isMetaPressed) -> {
                // The event is consumed even when the text is blank, so Ctrl/Cmd+Enter never
                // inserts a newline. In that case nothing is saved.
                if (textFieldState.text.isNotBlank()) {
                  // The text is passed untrimmed, so leading and trailing whitespace reach onSave.
                  onSave(textFieldState.text.toString())
                }
                // Consume event to prevent default behavior
                true
              }
              // Tab and Shift+Tab: move focus between components
              keyEvent.key == Key.Tab -> {
                val direction =
                  if (keyEvent.isShiftPressed) {
                    FocusDirection.Previous
                  } else {
                    FocusDirection.Next
                  }
                // Consuming Tab keeps the text area from inserting a tab character, so Tab always
                // moves focus instead.
                focusManager.moveFocus(direction)
                true // Consume the event
              }
              // Escape cancels commenting
              keyEvent.key == Key.Escape -> {
                onCancel()
                true // Consume the event
              }
              else -> false
            }
          },
      decorationBoxModifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
    )

    Spacer(modifier = Modifier.height(8.dp))

    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.End,
      verticalAlignment = Alignment.Top,
    ) {
      // The button is disabled while the text is blank. The click handler also checks for blank
      // text before saving.
      DefaultButton(
        onClick = {
          if (textFieldState.text.isNotBlank()) {
            onSave(textFieldState.text.toString())
          }
        },
        modifier = Modifier.testTag("SaveCommentButton"),
        enabled = textFieldState.text.isNotBlank(),
      ) {}

      Spacer(modifier = Modifier.width(6.dp))

      OutlinedButton(onClick = onCancel, modifier = Modifier.testTag("CancelCommentButton")) {}
    }
  }
}
