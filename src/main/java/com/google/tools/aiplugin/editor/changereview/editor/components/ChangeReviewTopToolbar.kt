/*
 * Compose toolbar drawn above the change review editor. ChangeReviewTopToolbar collects the view
 * model's mode flow and, only in guided walkthrough mode, shows previous and next arrows that call
 * the navigation controller. Their tooltips include the keyboard shortcut bound to the IDE's
 * PreviousDiff and NextDiff actions. A weighted spacer pushes the conversation button, and the
 * flag-gated settings button, to the right end. Every piece of state is read through
 * collectAsState, so the row recomposes when the mode, navigation availability, preview visibility
 * or active conversation changes.
 */
package com.google.tools.aiplugin.editor.changereview.editor.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.StudioBotFlags
import com.google.tools.aiplugin.editor.changereview.ChangeReviewBundle
import com.google.tools.aiplugin.editor.changereview.agent.ChangeReviewAgentMode
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.ChangeReviewViewModel
import com.google.tools.aiplugin.editor.changereview.settings.ChangeReviewConfigurable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.keymap.KeymapUtil
import icons.SmlIconsCompose
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/** Button to open/restore the conversation panel. */
@Composable
fun OpenConversationInToolWindowButton(viewModel: ChangeReviewViewModel) {
    // Only the tooltip and icon description depend on whether the preview is shown; the click
    // always calls reattachActiveConversation.
    val isPreviewShown by viewModel.isConversationPreviewShown.collectAsState()

    val tooltipText =
        if (isPreviewShown) {
            ChangeReviewBundle.message("change.review.conversation.move.to.tool.window")
        } else {
            ChangeReviewBundle.message("change.review.conversation.show.in.tool.window")
        }

    // The button stays disabled while there is no active conversation, so the reattach call is
    // only reachable when a conversation exists.
    val activeConversation by viewModel.activeConversation.collectAsState()

    Tooltip(tooltip = { Text(tooltipText) }) {
        IconButton(
            onClick = { viewModel.reattachActiveConversation() },
            modifier = Modifier.testTag("OpenConversationInToolWindowButton"),
            enabled = activeConversation != null,
        ) {
            Icon(SmlIconsCompose.genericBotToolWindow, tooltipText)
        }
    }
}

/**
 * Opens ChangeReviewConfigurable for the view model's project; the tooltip string also serves as
 * the icon's content description.
 */
@Composable
fun ChangeReviewSettingsButton(viewModel: ChangeReviewViewModel) {
    val settingsTooltip = ChangeReviewBundle.message("change.review.open.settings.tooltip")
    Tooltip(tooltip = { Text(settingsTooltip) }) {
        IconButton(
            onClick = { ChangeReviewConfigurable.openSettings(viewModel.project) },
            modifier = Modifier.testTag("ChangeReviewSettingsButton"),
        ) {
            Icon(AllIconsKeys.General.Settings, settingsTooltip, Modifier.size(16.dp))
        }
    }
}

/**
 * A top toolbar for Change Review, responsible for providing navigation for the files being
 * reviewed.
 *
 * @param viewModel The [ChangeReviewViewModel] to interact with.
 * @param modifier The [Modifier] to be applied to this container.
 */
@Composable
fun ChangeReviewTopToolbar(viewModel: ChangeReviewViewModel, modifier: Modifier = Modifier) {
    val mode by viewModel.mode.collectAsState()
    // In any other mode the arrows are not composed at all rather than shown disabled, so the row
    // holds only the right-side buttons.
    val isWalkthroughMode = mode == ChangeReviewAgentMode.GUIDED_WALKTHROUGH

    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).testTag("ChangeReviewTopToolbar"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (isWalkthroughMode) {
            // Both arrows share this one flag, so they are enabled or disabled together.
            val isNavigationEnabled by
                viewModel.navigationController.isNavigationEnabled.collectAsState()

            // Show the keymap shortcuts of the diff navigation actions in the tooltips
            val prevDiffAction = ActionManager.getInstance().getAction("PreviousDiff")
            // getAction returns null when no action is registered under the id; the safe call then
            // leaves the shortcut null, and the tooltip falls back to the bare message.
            val prevShortcut =
                prevDiffAction?.let { KeymapUtil.getFirstKeyboardShortcutText(it) }
            val previousTooltip =
                buildString {
                    append(ChangeReviewBundle.message("change.review.navigate.previous"))
                    // An action with no keyboard binding yields null or empty text, which also
                    // skips the suffix. With a binding such as Ctrl+Alt+Left, the tooltip reads as
                    // the message plus " (Ctrl+Alt+Left)".
                    if (!prevShortcut.isNullOrEmpty()) {
                        append(" ($prevShortcut)")
                    }
                }

            Tooltip(tooltip = { Text(previousTooltip) }) {
                IconButton(
                    onClick = { viewModel.navigationController.selectPrevious() },
                    modifier = Modifier.testTag("NavigatePrevious"),
                    enabled = isNavigationEnabled,
                ) {
                    Icon(AllIconsKeys.Actions.PreviousOccurence, previousTooltip, Modifier.size(16.dp))
                }
            }
            // Fixed gap between the two arrows; it is inside the walkthrough branch, so it
            // disappears together with them.
            Spacer(modifier = Modifier.width(4.dp))
            // Builds the next tooltip the same way as the previous one, with the same null and
            // empty handling for the shortcut.
            val nextDiffAction = ActionManager.getInstance().getAction("NextDiff")
            val nextShortcut =
                nextDiffAction?.let { KeymapUtil.getFirstKeyboardShortcutText(it) }
            val nextTooltip =
                buildString {
                    append(ChangeReviewBundle.message("change.review.navigate.next"))
                    if (!nextShortcut.isNullOrEmpty()) {
                        append(" ($nextShortcut)")
                    }
                }

            Tooltip(tooltip = { Text(nextTooltip) }) {
                IconButton(
                    onClick = { viewModel.navigationController.selectNext() },
                    modifier = Modifier.testTag("NavigateNext"),
                    enabled = isNavigationEnabled,
                ) {
                    Icon(AllIconsKeys.Actions.NextOccurence, nextTooltip, Modifier.size(16.dp))
                }
            }
        }
        // The weight(1f) spacer takes all leftover width. This keeps the following buttons at the
        // right edge whether or not the arrows are present.
        Spacer(modifier = Modifier.weight(1f))
        OpenConversationInToolWindowButton(viewModel)

        // The 4dp gap sits inside the flag check, so when the settings button is hidden no
        // trailing gap is left after the conversation button.
        if (StudioBotFlags.getInstance().isChangeReviewWalkthroughEnabled) {
            Spacer(modifier = Modifier.width(4.dp))
            ChangeReviewSettingsButton(viewModel)
        }
    }
}
