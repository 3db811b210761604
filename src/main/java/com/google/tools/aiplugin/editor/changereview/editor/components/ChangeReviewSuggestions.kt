/*
 * Renders one review suggestion as a card with a status checkbox, an editable fix prompt and
 * comment threads. OverviewSuggestionView reads the per-suggestion fix state from the view model's
 * fix controller and passes a checkbox into BaseSuggestionCard. BaseSuggestionCard draws a header
 * row of controls and, when expanded, the commentable description blocks, the fix prompt editor, a
 * new-comment editor and the threads aimed at this suggestion. Edited prompts live in the fix
 * controller, keyed by suggestion id. Saving text equal to the original prompt clears the stored
 * edit instead of keeping a copy.
 */
package com.google.tools.aiplugin.editor.changereview.editor.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.google.studiobot.agentsdk.utils.navigateToPath
import com.google.studiobot.ui.components.markdown.StudioBotMarkdownStyling
import com.google.tools.aiplugin.editor.changereview.ChangeReviewBundle
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.ChangeReviewViewModel
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.CommentAnchor
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.SuggestionModel
import com.google.tools.aiplugin.editor.changereview.session.FixState

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.extensions.LocalMarkdownProcessor
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Checkbox
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.TextArea
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.typography

// Fix states in which a suggestion's checkbox is shown as checked.
private val SUGGESTION_CHECKED_STATES = setOf(FixState.SELECTED, FixState.SENT_TO_AGENT)

// Fix states in which a suggestion can still be selected or edited.
private val SUGGESTION_SELECTABLE_STATES = setOf(FixState.DEFAULT, FixState.SELECTED, FixState.FAILED)

/**
 * Displays a single suggestion with a checkbox for its selection state.
 */
@Composable
fun OverviewSuggestionView(
  element: SuggestionModel,
  viewModel: ChangeReviewViewModel
) {
  // The state map is shared across all suggestions. A suggestion with no entry is treated as
  // DEFAULT, and the lookup is remembered against both the map and the id.
  val currentStates by viewModel.fixController.suggestionFixStates.collectAsState()
  val fixState = remember(currentStates, element.id) { currentStates[element.id] ?: FixState.DEFAULT }

  // Checking moves the state to SELECTED and unchecking moves it back to DEFAULT. SENT_TO_AGENT
  // shows as checked but disabled, so it cannot be unchecked here. FAILED shows unchecked and
  // enabled, so a failed fix can be picked again.
  BaseSuggestionCard(
    element = element,
    fixState = fixState,
    viewModel = viewModel,
    leadingContent = {
      val isChecked = fixState in SUGGESTION_CHECKED_STATES
      val isEnabled = fixState in SUGGESTION_SELECTABLE_STATES

      Checkbox(
        checked = isChecked,
        onCheckedChange = {
          if (it) viewModel.fixController.updateFixState(element.id, FixState.SELECTED)
          else viewModel.fixController.updateFixState(element.id, FixState.DEFAULT)
        },
        modifier = Modifier.padding(end = 8.dp).testTag("SuggestionCheckbox_${element.summary}"),
        enabled = isEnabled
      )
    }
  )
}

/**
 * Lays out a suggestion card. The caller's leadingContent goes before the chevron, and
 * trailingAction goes just before the status icon. Its three UI flags are private to the card,
 * while fix state, threads and file changes come from the view model.
 */
@Composable
private fun BaseSuggestionCard(
  element: SuggestionModel,
  fixState: FixState,
  viewModel: ChangeReviewViewModel,
  leadingContent: @Composable RowScope.() -> Unit = {},
  trailingAction: @Composable RowScope.() -> Unit = {}
) {
  // All three flags are saved per suggestion id, so a card reused for another suggestion starts
  // fresh. Cards start expanded with both editors closed.
  var isExpanded by rememberSaveable(element.id) { mutableStateOf(true) }
  var isEditing by rememberSaveable(element.id) { mutableStateOf(false) }
  var isAddingComment by rememberSaveable(element.id) { mutableStateOf(false) }

  // Threads from every suggestion arrive in one flow. Only those whose targetId matches this
  // suggestion are shown in the thread list below.
  val allThreads by viewModel.commentController.commentThreads.collectAsState()
  val threads = remember(allThreads, element.id) {
    allThreads.filter { it.targetId == element.id }
  }
  val fileChanges by viewModel.fileChanges.collectAsState()

  val outerModifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).suggestionCardStyle()

  Column(outerModifier) {
    Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
      leadingContent()

      // Toggle Expand/Collapse
      Icon(
        key = if (isExpanded) AllIconsKeys.General.ChevronDown else AllIconsKeys.General.ChevronRight,
        contentDescription = if (isExpanded) ChangeReviewBundle.message("change.review.group.collapse")
        else ChangeReviewBundle.message("change.review.group.expand"),
        modifier = Modifier.padding(end = 8.dp).size(16.dp).clickable {
          // Collapsing also closes both editors. Re-expanding with the chevron therefore shows
          // only the description and threads, not a half-finished edit.
          isExpanded = !isExpanded
          if (!isExpanded) {
            isEditing = false
            isAddingComment = false
          }
        }.testTag("SuggestionChevron_${element.id}")
      )

      // Importance badge
      ImportanceBadge(element.importance)
      Spacer(Modifier.width(8.dp))

      // The summary takes all leftover width, which keeps the buttons and status icon pinned to
      // the right edge.
      Box(Modifier.weight(1f)) {
        LinkifiedMarkdown(
          markdown = element.summary,
          selectable = true,
          fileChanges = fileChanges
        )
      }
      Spacer(Modifier.width(8.dp))

      // Edit Button
      val editTooltipText = ChangeReviewBundle.message("change.review.suggestions.edit.tooltip")
      // Pressing edit always expands the card and toggles the prompt editor. The button is
      // disabled outside the selectable states, for example after the fix was sent to the agent.
      Tooltip(tooltip = { Text(editTooltipText) }) {
        IconButton(
          onClick = {
            isExpanded = true
            isEditing = !isEditing
          },
          modifier = Modifier.size(24.dp).testTag("EditFixPromptButton_${element.id}"),
          enabled = fixState in SUGGESTION_SELECTABLE_STATES
        ) {
          Icon(AllIconsKeys.Actions.Edit, contentDescription = editTooltipText)
        }
      }

      Spacer(Modifier.width(8.dp))

      // Add Comment Button
      val addCommentTooltipText = ChangeReviewBundle.message("change.review.comments.add.button")
      // Unlike edit, adding a comment stays enabled whatever the fix state is.
      Tooltip(tooltip = { Text(addCommentTooltipText) }) {
        IconButton(
          onClick = {
            isExpanded = true
            isAddingComment = !isAddingComment
          },
          modifier = Modifier.size(24.dp).testTag("AddCommentButton_${element.id}")
        ) {
          Icon(AllIconsKeys.General.Add, contentDescription = addCommentTooltipText)
        }
      }

      Spacer(Modifier.width(8.dp))

      trailingAction()
      Spacer(Modifier.width(8.dp))
      SuggestionIcon(fixState)
    }

    if (isExpanded) {
      // A blank description skips its divider and blocks entirely.
      if (element.description.isNotBlank()) {
        Divider(Orientation.Horizontal, modifier = Modifier.fillMaxWidth())
        // The description is linkified against the current file changes and then split into
        // markdown blocks. Parsing is redone only when the linkified text or the processor
        // changes.
        val rawDescription = rememberLinkifiedMarkdown(element.description, fileChanges)
        val mdStyling = StudioBotMarkdownStyling.create(
               onUrlClick = { path -> navigateToPath(viewModel.project, path) }
           )
        val processor = LocalMarkdownProcessor.current
        val blocks = remember(rawDescription, processor) { processor.processMarkdownDocument(rawDescription) }
        // This holds the id of the one block whose comment editor is open, or null.
        // setOpenEditorFor toggles it: passing the open id closes the editor, and passing another
        // id moves the editor there. For example, two clicks on fix_7_block_2 open and then close
        // it.
        var openEditorFor by remember { mutableStateOf<String?>(null) }
        Column(Modifier.fillMaxWidth().padding(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 8.dp)) {
            // Block ids combine the suggestion id with the block index. Every block receives the
            // whole linkified description as its raw markdown and the unfiltered thread list.
            blocks.forEachIndexed { index, block ->
                val rawSlice = rawDescription
                CommentableMarkdownBlockView(
                    blockId = "fix_${element.id}_block_$index",
                    index = index,
                    block = block,
                    rawMarkdown = rawSlice,
                    mdStyling = mdStyling,
                    commentThreads = allThreads,
                    openEditorFor = openEditorFor,
                    setOpenEditorFor = { openEditorFor = if (openEditorFor == it) null else it },
                    viewModel = viewModel,
                    targetType = CommentAnchor.TargetType.RECOMMENDED_FIX,
                    testTagPrefix = "FixBlock_${element.id}_$index",
                    commentsTopPadding = 6.dp,
                    onLinkClicked = { url -> navigateToPath(viewModel.project, url) }
                )
            }
        }
      }

      // The editor is created fresh each time isEditing turns true, so it reloads the stored or
      // original prompt on every open.
      if (isEditing) {
        Divider(Orientation.Horizontal, modifier = Modifier.fillMaxWidth())
        SuggestionFixPromptEditor(
          element = element,
          fixState = fixState,
          viewModel = viewModel,
          onClose = { isEditing = false }
        )
      }

      // Add Comment Editor
      if (isAddingComment) {
        Divider(Orientation.Horizontal, modifier = Modifier.fillMaxWidth())
        Column(Modifier.fillMaxWidth().padding(12.dp)) {
          // Saving creates an overview thread on this suggestion, anchored to the recommended fix,
          // and then closes the editor. Cancelling only closes it.
          com.google.tools.aiplugin.editor.changereview.editor.components.ChangeReviewCommentEditor(
            onSave = {
              viewModel.commentController.createOverviewThread(
                element.id,
                listOf(CommentAnchor(CommentAnchor.TargetType.RECOMMENDED_FIX)),
                it
              )
              isAddingComment = false
            },
            onCancel = {
              isAddingComment = false
            }
          )
        }
      }

      // The thread list appears only while expanded and only when at least one thread targets this
      // suggestion.
      if (threads.isNotEmpty()) {
        Divider(Orientation.Horizontal, modifier = Modifier.fillMaxWidth())
        Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
          threads.forEach { thread ->
            com.google.tools.aiplugin.editor.changereview.editor.components.CommentThreadCard(
              thread = thread,
              onSendReply = { t, text, action -> viewModel.commentController.sendThreadReply(t, text, action) },
              onResolveThread = { viewModel.commentController.resolveThread(it) },
              onReopenThread = { viewModel.commentController.reopenThread(it) }
            )
          }
        }
      }
    }
  }
}

/**
 * Edits one suggestion's fix prompt. Save commits the edit to the fix controller and calls
 * onClose. Reset only rewrites the text field, and Cancel discards unsaved text.
 */
@Composable
private fun SuggestionFixPromptEditor(
  element: SuggestionModel,
  fixState: FixState,
  viewModel: ChangeReviewViewModel,
  onClose: () -> Unit,
  modifier: Modifier = Modifier
) {
  val editedFixPrompts by viewModel.fixController.editedFixPrompts.collectAsState()
  // The text the editor starts from is the saved edit if one exists, otherwise the suggestion's
  // original prompt.
  val currentContent = editedFixPrompts[element.id] ?: element.fixPrompt

  val focusRequester = remember { FocusRequester() }
  // Keyed on Unit, this runs once each time the editor enters composition, so focus lands in the
  // text area when it opens.
  LaunchedEffect(Unit) {
    focusRequester.requestFocus()
  }

  val outerModifier = modifier.fillMaxWidth().padding(12.dp).suggestionCardStyle()

  Column(outerModifier.padding(12.dp)) {
    Row(Modifier.padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
      Icon(key = AllIconsKeys.Actions.Edit, contentDescription = null, modifier = Modifier.size(14.dp))
      Spacer(Modifier.width(6.dp))
      Text(
        ChangeReviewBundle.message("change.review.suggestions.edit.instructions"),
        color = JewelTheme.globalColors.text.info,
        style = JewelTheme.typography.labelTextStyle.copy(fontSize = 12.sp)
      )
    }
    // The initial text is read only when the state is first created. A later change to the stored
    // prompt does not overwrite what the user is typing while the editor stays open.
    val fixPromptState = rememberTextFieldState(initialText = currentContent)
    val isEditable = fixState in SUGGESTION_SELECTABLE_STATES

    TextArea(
      state = fixPromptState,
      modifier = Modifier.fillMaxWidth()
        .heightIn(min = 60.dp, max = 250.dp)
        .testTag("SuggestionFixPromptTextArea_${element.id}")
        .focusRequester(focusRequester),
      enabled = isEditable,
      placeholder = { Text(ChangeReviewBundle.message("change.review.suggestions.edit.placeholder")) },
      decorationBoxModifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp)
    )
    Spacer(Modifier.height(8.dp))
    Row(
      Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.Top
    ) {
      // Reset compares with the original prompt, not the saved edit. It is disabled once the field
      // already holds the original, and it does not store anything until Save is pressed.
      val isDefault = fixPromptState.text.contentEquals(element.fixPrompt)
      val canReset = !isDefault && fixState in SUGGESTION_SELECTABLE_STATES
      OutlinedButton(
        onClick = { fixPromptState.setTextAndPlaceCursorAtEnd(element.fixPrompt) },
        modifier = Modifier.testTag("ResetEditFixPromptButton_${element.id}"),
        enabled = canReset
      ) {
        Text(ChangeReviewBundle.message("change.review.suggestions.edit.reset.button"))
      }
      Spacer(Modifier.weight(1f))
      OutlinedButton(
        onClick = onClose,
        modifier = Modifier.testTag("CancelEditFixPromptButton_${element.id}")
      ) {
        Text(ChangeReviewBundle.message("change.review.suggestions.edit.cancel.button"))
      }
      Spacer(Modifier.width(8.dp))
      // Save needs text that differs from the content the editor opened with, is not blank, and
      // belongs to a selectable suggestion. Example: original "A", saved edit "B"; typing "A" back
      // enables Save, and the click clears the stored edit rather than storing "A".
      val isChanged = !fixPromptState.text.contentEquals(currentContent)
      val isNotEmpty = !fixPromptState.text.isBlank()
      val canSave = isChanged && isNotEmpty && fixState in SUGGESTION_SELECTABLE_STATES
      DefaultButton(
        onClick = {
          val newContent = fixPromptState.text.toString()
          if (newContent == element.fixPrompt) {
            viewModel.fixController.clearEditedFixPrompt(element.id)
          } else {
            viewModel.fixController.setEditedFixPrompt(element.id, newContent)
          }
          onClose()
        },
        modifier = Modifier.testTag("SaveEditFixPromptButton_${element.id}"),
        enabled = canSave
      ) {
        Text(ChangeReviewBundle.message("change.review.suggestions.edit.save.button"))
      }
    }
  }
}

/**
 * Shows the status at the right end of a card's header: a green check once the fix was sent to the
 * agent, an error icon when it failed. Every other state gets a blank space of the same size.
 */
@Composable
fun RowScope.SuggestionIcon(fixState: FixState) {
  when (fixState) {
    FixState.SENT_TO_AGENT -> {
      val tooltip = ChangeReviewBundle.message("change.review.suggestions.fix.sent.description")
      Tooltip(tooltip = { Text(tooltip) }) {
        Icon(
          key = AllIconsKeys.General.GreenCheckmark,
          contentDescription = tooltip,
          modifier = Modifier.size(16.dp).align(Alignment.CenterVertically)
            .testTag("SuggestionIcon_SentToAgent")
        )
      }
    }

    FixState.FAILED -> {
      val tooltip = ChangeReviewBundle.message("change.review.suggestions.fix.failed.description")
      Tooltip(tooltip = { Text(tooltip) }) {
        Icon(
          key = AllIconsKeys.General.Error,
          contentDescription = tooltip,
          modifier = Modifier.size(16.dp).align(Alignment.CenterVertically)
            .testTag("SuggestionIcon_Failed")
        )
      }
    }

    else -> {
      // The empty 16dp spacer keeps header rows aligned whether or not a status icon is shown.
      Spacer(Modifier.size(16.dp).align(Alignment.CenterVertically))
    }
  }
}
