/*
 * Compose UI for a change review: a comment editor, a card for one comment thread, and an animated
 * "thinking" row. Each composable keeps only local UI state, such as text field contents, an
 * expansion flag or a dot counter. Its results leave only through the callbacks it is given
 * (onSave, onCancel, onSendReply, onResolveThread, onReopenThread). A thread card picks its layout
 * from the thread status. A resolved thread is drawn as a collapsible summary, an open thread as
 * comment bubbles plus a reply box, and a thread in PENDING_AGENT_RESPONSE shows
 * ThinkingProgressIndicator in place of the reply box. Both text areas share the same keys:
 * Ctrl/Cmd+Enter submits, Tab and Shift+Tab move focus, and Escape cancels or clears.
 */
package com.google.tools.aiplugin.editor.changereview.editor.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.tools.aiplugin.editor.changereview.ChangeReviewBundle
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.CommentAction
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.CommentAuthor
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.CommentThread
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.CommentThreadStatus
import icons.SmlIconsCompose
import kotlinx.coroutines.delay
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.TextArea
import org.jetbrains.jewel.ui.icons.AllIconsKeys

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
  // Attached to the text area below, so the launched effect can give it keyboard focus as soon as
  // the editor appears.
  val focusRequester = remember { FocusRequester() }
  val bringIntoViewRequester = remember { BringIntoViewRequester() }
  // initialCommentText is read only when the state is first created. A later change to that
  // argument does not replace text the user is already editing.
  val textFieldState = rememberTextFieldState(initialCommentText)

  // Keyed on Unit, so this runs once when the editor enters composition and not on each
  // recomposition. It focuses the text area first and then suspends in bringIntoView until the
  // padded panel has been scrolled into sight.
  LaunchedEffect(Unit) {
    focusRequester.requestFocus()
    bringIntoViewRequester.bringIntoView()
  }

  val shape = RoundedCornerShape(6.dp)
  // The focus manager is read here, during composition, because the key-event lambda below is not
  // composable and cannot read a composition local itself.
  val focusManager = LocalFocusManager.current

  // Shadow, background and border come before padding so the 12dp inset falls inside the rounded
  // panel. The bring-into-view requester is applied last, so it uses the bounds inside that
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
    // A null, empty or whitespace-only snippet draws nothing. The null check also smart-casts
    // quotedSnippet to String for the Text below.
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

    // The height is fixed at 70dp, so longer comments scroll inside the area instead of growing
    // the panel.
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

            // Preview handlers run before the text area itself. Returning true for Enter, Tab or
            // Escape stops the field from inserting a newline or tab, and every other key returns
            // false and types as usual.
            when {
              // Cmd/Ctrl + Enter submits the comment
              keyEvent.key == Key.Enter && (keyEvent.isCtrlPressed || keyEvent.isMetaPressed) -> {
                // Blank input such as "   " is not saved, yet the key is still consumed.
                // Ctrl+Enter on an empty editor therefore does nothing at all instead of adding a
                // line break.
                if (textFieldState.text.isNotBlank()) {
                  onSave(textFieldState.text.toString())
                }
                // Consume event to prevent default behavior
                true
              }
              // Tab and Shift+Tab: move focus between components
              keyEvent.key == Key.Tab -> {
                // Without this branch Tab would insert a tab character. Shift picks the previous
                // focus target, so keyboard users can reach the Save and Cancel buttons.
                val direction =
                  if (keyEvent.isShiftPressed) {
                    FocusDirection.Previous
                  } else {
                    FocusDirection.Next
                  }
                focusManager.moveFocus(direction)
                true // Consume the event
              }
              // Escape cancels commenting
              keyEvent.key == Key.Escape -> {
                // Escape does not clear the text. It only reports cancellation, and the caller
                // decides whether to remove the editor.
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
      // The enabled flag is recomputed on each recomposition from the snapshot-backed text, so it
      // flips as the user types. onClick repeats the blank check, and both this button and
      // Ctrl+Enter leave the text in place after onSave.
      DefaultButton(
        onClick = {
          if (textFieldState.text.isNotBlank()) {
            onSave(textFieldState.text.toString())
          }
        },
        modifier = Modifier.testTag("SaveCommentButton"),
        enabled = textFieldState.text.isNotBlank(),
      ) {
        Text(ChangeReviewBundle.message("change.review.comments.save.button"))
      }

      Spacer(modifier = Modifier.width(6.dp))

      // Cancel stays enabled whatever the text is, and it calls the same onCancel as the Escape
      // key.
      OutlinedButton(onClick = onCancel, modifier = Modifier.testTag("CancelCommentButton")) {
        Text(ChangeReviewBundle.message("change.review.comments.cancel.button"))
      }
    }
  }
}

/*
 * Comment thread card: a resolved thread is drawn collapsed with a toggle,
 * an open thread with its comments and a reply box.
 */
@Composable
fun CommentThreadCard(
    thread: CommentThread,
    onSendReply: (threadId: String, text: String, action: CommentAction) -> Unit,
    onResolveThread: (threadId: String) -> Unit,
    onReopenThread: (threadId: String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Shared by both layouts so resolved and open cards have the same corner radius.
    val threadShape = RoundedCornerShape(8.dp)
    val isResolvedThread = thread.status == CommentThreadStatus.RESOLVED
    // This is remembered before the status branch and keyed only on thread.id. Reopening and
    // resolving the same thread keeps its expanded or collapsed choice, while a different thread
    // id starts collapsed.
    val isResolvedExpanded = remember(thread.id) { mutableStateOf(false) }

    if (isResolvedThread) {
        // Takes the first non-blank line of the first comment, trimmed. For example, "\n  Fix
        // typo\nmore" gives "Fix typo". It falls back to "" when there are no comments or every
        // line is blank, and it is recomputed only when the thread key is no longer equal to the
        // previous one.
        val summarySnippet =
            remember(thread) {
                val firstComment = thread.comments.firstOrNull()
                firstComment
                    ?.text
                    ?.lines()
                    ?.firstOrNull { it.isNotBlank() }
                    ?.trim()
                    ?: ""
            }
        // The brush is fully opaque for the first 70% of the width and then fades to transparent.
        // Used as a mask, it makes the end of the one-line preview fade out instead of being cut
        // off. It is constant, so it is remembered without keys.
        val fadeBrush =
            remember {
                Brush.horizontalGradient(
                    0.0f to Color.Black,
                    0.7f to Color.Black,
                    1.0f to Color.Transparent
                )
            }

        // A resolved card is muted: it has a half-transparent background, a disabled border,
        // tighter vertical padding and no shadow.
        Column(
            modifier =
            modifier
                .fillMaxWidth()
                .background(
                    JewelTheme.globalColors.panelBackground.copy(alpha = 0.5f),
                    threadShape
                )
                .border(
                    1.dp,
                    JewelTheme.globalColors.borders.disabled,
                    threadShape
                )
                .padding(horizontal = 12.dp, vertical = 6.dp)
                .testTag("ResolvedThreadCard_${thread.id}"),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The whole header row toggles expansion, and the Reopen button at its end handles its
            // own click.
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clickable {
                            isResolvedExpanded.value = !isResolvedExpanded.value
                        }
                        .testTag("ToggleResolvedThread_${thread.id}"),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f, fill = false) lets this group shrink when space runs out, so the
                // Reopen button keeps its full width, without stretching the group when its
                // content is short.
                Row(
                    modifier = Modifier.weight(1f, fill = false),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Row for ChevronRight/Down + Green Check + Count + Single Line Preview
                    Icon(
                        key =
                            if (isResolvedExpanded.value) {
                                AllIconsKeys.General.ChevronDown
                            } else {
                                AllIconsKeys.General.ChevronRight
                            },
                        contentDescription =
                            ChangeReviewBundle.message("change.review.comments.toggle.resolved"),
                        modifier = Modifier.size(14.dp)
                    )
                    Spacer(Modifier.width(6.dp))

                    Icon(
                        key = AllIconsKeys.General.GreenCheckmark,
                        contentDescription = null,
                        modifier = Modifier.size(12.dp)
                    )

                    Spacer(Modifier.width(4.dp))

                    // The comment count goes in as a message argument, so the wording around the
                    // number comes from the bundle.
                    Text(
                        ChangeReviewBundle.message(
                            "change.review.comments.thread.resolved",
                            thread.comments.size
                        ),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold
                    )

                    // When collapsed with a non-empty summary, the faded first line is shown. When
                    // expanded, or when there is no summary, the header shows the quoted selection
                    // instead, and shows nothing if that is also blank.
                    if (!isResolvedExpanded.value && summarySnippet.isNotBlank()) {
                        Spacer(Modifier.width(8.dp))
                        Text(
                            text = summarySnippet,
                            color = JewelTheme.globalColors.text.disabled,
                            fontSize = 11.sp,
                            maxLines = 1,
                            modifier = Modifier
                                .weight(1f, fill = false)
                                .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
                                .drawWithContent {
                                    // drawContent paints the text, and then the gradient rect with
                                    // DstIn keeps each text pixel only as far as the brush is
                                    // opaque. The offscreen layer set above makes the blend apply
                                    // to the text's own pixels; without it, DstIn would also clear
                                    // what lies behind the text.
                                    drawContent()
                                    drawRect(
                                        brush = fadeBrush,
                                        blendMode = BlendMode.DstIn
                                    )
                                }
                        )
                    } else if (!thread.selectedTextSnippet.isNullOrBlank()) {
                        Spacer(Modifier.width(8.dp))
                        // The selection is wrapped in quotes and cut to a single line with an
                        // ellipsis.
                        Text(
                            text = "\"${thread.selectedTextSnippet}\"",
                            color = JewelTheme.globalColors.text.disabled,
                            style = JewelTheme.editorTextStyle.copy(fontSize = 11.sp),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
                Spacer(Modifier.width(8.dp))
                // Only the id is reported. The card redraws as open once the caller passes a
                // thread whose status has changed.
                OutlinedButton(
                    onClick = { onReopenThread(thread.id) },
                    modifier = Modifier.testTag("ReopenThreadButton_${thread.id}")
                ) {
                    Text(ChangeReviewBundle.message("change.review.comments.thread.reopen"))
                }
            }

            // The expanded body lists every comment with its author and action label but no
            // bubbles, plus an 8dp gap between comments and none after the last.
            if (isResolvedExpanded.value) {
                Spacer(Modifier.height(8.dp))

                Column(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(top = 4.dp)
                ) {
                    // forEachIndexed supplies the index that the gap check below compares with
                    // lastIndex.
                    thread.comments.forEachIndexed { index, comment ->
                        Column(modifier = Modifier.fillMaxWidth()) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // USER gets the user label, and every other author value gets
                                    // the agent label.
                                    val authorLabel =
                                        if (comment.author == CommentAuthor.USER) {
                                            ChangeReviewBundle.message("change.review.comments.author.user")
                                        } else {
                                            ChangeReviewBundle.message("change.review.comments.author.agent")
                                        }
                                    Text(
                                        authorLabel,
                                        color = JewelTheme.globalColors.text.disabled,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                    // NONE is skipped here. getActionTakenLabel also returns ""
                                    // for NONE, and the isNotEmpty check guards against an empty
                                    // label text.
                                    if (comment.actionTaken != CommentAction.NONE) {
                                        Spacer(Modifier.width(6.dp))
                                        val actionLabel = getActionTakenLabel(comment.actionTaken)
                                        if (actionLabel.isNotEmpty()) {
                                            Text(
                                                text = "($actionLabel)",
                                                color = JewelTheme.globalColors.text.disabled,
                                                fontSize = 10.sp,
                                                fontWeight = FontWeight.Medium
                                            )
                                        }
                                    }
                                }
                            }

                            Spacer(Modifier.height(4.dp))

                            LinkifiedMarkdown(comment.text)

                            // For example, with three comments, gaps follow indices 0 and 1 but
                            // not index 2.
                            if (index < thread.comments.lastIndex) {
                                Spacer(Modifier.height(8.dp))
                            }
                        }
                    }
                }
            }
        }
    } else {
        // This requester exists only while the thread is open, because it is remembered inside
        // this branch.
        val bringIntoViewRequester = remember { BringIntoViewRequester() }

        // Keyed on status and comment count, so the card scrolls into view again when it opens,
        // when the agent starts or stops responding, or when, say, a second comment becomes a
        // third. Editing the text of an existing comment does not trigger it.
        LaunchedEffect(thread.status, thread.comments.size) {
            bringIntoViewRequester.bringIntoView()
        }

        Column(
            modifier =
            modifier
                .fillMaxWidth()
                .shadow(3.dp, threadShape)
                .background(JewelTheme.globalColors.panelBackground, threadShape)
                .border(
                    1.dp,
                    JewelTheme.globalColors.borders.normal,
                    threadShape
                ).padding(12.dp)
                .bringIntoViewRequester(bringIntoViewRequester)
                .testTag("OpenThreadCard_${thread.id}"),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The quoted selection gets its own tinted block of up to three lines with an
            // ellipsis, followed by a 10dp gap. Both are omitted when the selection is null or
            // blank.
            if (!thread.selectedTextSnippet.isNullOrBlank()) {
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .background(
                                JewelTheme.globalColors.borders.normal.copy(alpha = 0.15f),
                                RoundedCornerShape(4.dp)
                            ).padding(8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "\"${thread.selectedTextSnippet}\"",
                        color = JewelTheme.globalColors.text.normal,
                        style =
                            JewelTheme.editorTextStyle.copy(fontSize = 11.sp, fontWeight = FontWeight.Medium),
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                Spacer(Modifier.height(10.dp))
            }

            // Agent comments use the info colour at low alpha for the fill and border, and user
            // comments use the normal border colour. This lets readers tell the two apart at a
            // glance.
            thread.comments.forEachIndexed { index, comment ->
                val isAgent = comment.author == CommentAuthor.AGENT

                val bubbleShape = RoundedCornerShape(6.dp)
                val bubbleBackground =
                    if (isAgent) {
                        JewelTheme.globalColors.text.info.copy(alpha = 0.08f)
                    } else {
                        JewelTheme.globalColors.borders.normal.copy(alpha = 0.12f)
                    }

                val bubbleBorder =
                    if (isAgent) {
                        JewelTheme.globalColors.text.info.copy(alpha = 0.25f)
                    } else {
                        JewelTheme.globalColors.borders.normal.copy(alpha = 0.3f)
                    }

                Column(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .background(bubbleBackground, bubbleShape)
                            .border(
                                1.dp,
                                bubbleBorder,
                                bubbleShape
                            ).padding(10.dp)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            // Only agent bubbles carry the icon and the 5dp gap after it, so user
                            // labels start flush left.
                            if (isAgent) {
                                Icon(
                                    key = SmlIconsCompose.aiAction,
                                    contentDescription =
                                        ChangeReviewBundle.message("change.review.comments.author.agent"),
                                    modifier = Modifier.size(14.dp)
                                )
                                Spacer(Modifier.width(5.dp))
                            }
                            val authorLabel =
                                if (isAgent) {
                                    ChangeReviewBundle.message("change.review.comments.author.agent")
                                } else {
                                    ChangeReviewBundle.message("change.review.comments.author.user")
                                }
                            val textColor =
                                if (isAgent) {
                                    JewelTheme.globalColors.text.info
                                } else {
                                    JewelTheme.globalColors.text.normal
                                }
                            Text(
                                text = authorLabel,
                                color = textColor,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold
                            )

                            if (comment.actionTaken != CommentAction.NONE) {
                                Spacer(Modifier.width(6.dp))
                                val actionLabel = getActionTakenLabel(comment.actionTaken)
                                if (actionLabel.isNotEmpty()) {
                                    Text(
                                        text = "($actionLabel)",
                                        color = JewelTheme.globalColors.text.info,
                                        fontSize = 10.sp,
                                        fontWeight = FontWeight.Medium
                                    )
                                }
                            }
                        }
                    }

                    Spacer(Modifier.height(4.dp))

                    LinkifiedMarkdown(comment.text)
                }

                if (index < thread.comments.lastIndex) {
                    Spacer(Modifier.height(8.dp))
                }
            }

            // While the agent is responding, the reply box and both buttons are removed and the
            // indicator takes their place. The reply state is remembered inside the else branch,
            // so it is recreated empty when the box returns.
            val isAgentThinking = thread.status == CommentThreadStatus.PENDING_AGENT_RESPONSE

            if (isAgentThinking) {
                Spacer(Modifier.height(10.dp))
                ThinkingProgressIndicator()
            } else {
                Spacer(Modifier.height(10.dp))

                // Keyed on thread.id, so a draft is not carried over to a different thread. It is
                // a plain remember, so the draft is lost whenever this branch leaves composition.
                val replyTextState = remember(thread.id) { TextFieldState() }
                val focusManager = LocalFocusManager.current

                // The handler is held in a value and passed to onPreviewKeyEvent, so these keys
                // are seen before the text area can insert a newline or tab.
                val handleKeyEvent: (KeyEvent) -> Boolean = { event ->
                    if (event.type != KeyEventType.KeyDown) {
                        false
                    } else {
                        when {
                            event.key == Key.Enter && (event.isCtrlPressed || event.isMetaPressed) -> {
                                if (replyTextState.text.isNotBlank()) {
                                    // The text is copied to a String before the field is cleared,
                                    // because the state's text reflects later edits. Clearing
                                    // first would send an empty reply. The callback comes last, so
                                    // the box is already empty when the caller reacts.
                                    val textToSubmit = replyTextState.text.toString()
                                    replyTextState.edit { replace(0, length, "") }
                                    onSendReply(thread.id, textToSubmit, CommentAction.NONE)
                                }
                                true
                            }

                            event.key == Key.Tab -> {
                                focusManager.moveFocus(if (event.isShiftPressed) FocusDirection.Previous else FocusDirection.Next)
                                true
                            }

                            // Escape discards the draft and drops focus without calling any
                            // callback. The editor's Escape, by contrast, calls onCancel.
                            event.key == Key.Escape -> {
                                replyTextState.edit { replace(0, length, "") }
                                focusManager.clearFocus()
                                true
                            }

                            else -> {
                                false
                            }
                        }
                    }
                }

                // Reply Text Area
                TextArea(
                    state = replyTextState,
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .height(60.dp)
                            .testTag("ThreadReplyTextArea_${thread.id}")
                            .onPreviewKeyEvent(handleKeyEvent),
                    decorationBoxModifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
                )

                Spacer(Modifier.height(8.dp))

                // Reply / Resolve Action Buttons
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The text is snapshot state, so reading it during composition makes the Reply
                    // button re-enable as soon as non-blank text is typed.
                    val isTextEmpty = replyTextState.text.isBlank()

                    DefaultButton(
                        onClick = {
                            if (replyTextState.text.isNotBlank()) {
                                // This is the same copy, clear, then send order as Ctrl/Cmd+Enter,
                                // and every reply is sent with CommentAction.NONE.
                                val textToSubmit = replyTextState.text.toString()
                                replyTextState.edit { replace(0, length, "") }
                                onSendReply(thread.id, textToSubmit, CommentAction.NONE)
                            }
                        },
                        modifier = Modifier.testTag("SendReplyButton_${thread.id}"),
                        enabled = !isTextEmpty
                    ) {
                        Text(ChangeReviewBundle.message("change.review.comments.thread.reply"))
                    }

                    // Resolve is available whether or not a draft exists. Any unsent reply text is
                    // not submitted.
                    OutlinedButton(
                        onClick = { onResolveThread(thread.id) },
                        modifier = Modifier.testTag("ResolveThreadButton_${thread.id}")
                    ) {
                        Text(ChangeReviewBundle.message("change.review.comments.thread.mark.resolved"))
                    }
                }
            }
        }
    }
}

/**
 * Maps an action to its localized short label and returns "" for NONE, which callers treat as
 * having no label. The when has no else branch, so adding a CommentAction value will not compile
 * until it is handled here.
 */
private fun getActionTakenLabel(action: CommentAction): String = when (action) {
  CommentAction.UPDATED_CONTENT -> ChangeReviewBundle.message("change.review.comments.action.label.updated.document")
  CommentAction.ADDED_NEW_FIX -> ChangeReviewBundle.message("change.review.comments.action.label.added.fix")
  CommentAction.RESOLVED_THREAD -> ChangeReviewBundle.message("change.review.comments.action.label.resolved")
  CommentAction.NONE -> ""
}

/**
 * Progress indicator that shows a spinner alongside a "thinking" label with animated dots.
 */
@Composable
fun ThinkingProgressIndicator(
  modifier: Modifier = Modifier,
) {
  // Cycles through 0, 1, 2 and 3, so the label shows "", ".", "..", "..." and then starts over.
  // One full cycle takes 1.2 seconds.
  var dotStep by remember { mutableIntStateOf(0) }
  // The loop never ends by itself. It is cancelled at its next delay when the indicator leaves
  // composition, for example when the thread's status stops being PENDING_AGENT_RESPONSE.
  LaunchedEffect(Unit) {
    while (true) {
      delay(300)
      dotStep = (dotStep + 1) % 4
    }
  }
  // The dots are passed as a message argument, so the bundle controls where they appear in the
  // thinking text.
  val dots = ".".repeat(dotStep)

  val infoColor = JewelTheme.globalColors.text.info

  // It uses the same info-colour fill (alpha 0.08), border (alpha 0.25) and 6dp shape as agent
  // comment bubbles, so the pending response looks like the agent's next bubble.
  Row(
    modifier = modifier
      .fillMaxWidth()
      .background(
        infoColor.copy(alpha = 0.08f),
        RoundedCornerShape(6.dp),
      )
      .border(1.dp, infoColor.copy(alpha = 0.25f), RoundedCornerShape(6.dp))
      .padding(horizontal = 10.dp, vertical = 8.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Jewel's circular spinner
    CircularProgressIndicator(
        modifier = Modifier.size(14.dp),
    )
    Spacer(Modifier.width(8.dp))
    Text(
      text = ChangeReviewBundle.message("change.review.comments.thinking", dots),
      color = JewelTheme.globalColors.text.info,
      fontSize = 11.sp,
      fontWeight = FontWeight.Medium
    )
  }
}
