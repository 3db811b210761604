/*
 * Lays out the Change Review header's action buttons in one row, choosing from a flag, the entry
 * point and the run state which buttons appear and which can be clicked. Clicks go straight to the
 * caller's callbacks, and the component keeps no state of its own.
 */
package com.google.tools.aiplugin.editor.changereview.editor.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.studio.ml.ChangeReviewEvent
import com.android.studio.ml.bot.ui.compose.LocalStudioBotFlags
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text

/** Renders the "Check Again" and "Guided Walkthrough" buttons in the Change Review header. */
@Composable
fun CheckChangesButtons(
  isRunnable: Boolean,
  isGuidedWalkthroughRunnable: Boolean,
  hasUpdatedOriginatingChanges: Boolean,
  entryPoint: ChangeReviewEvent.EntryPoint,
  onTriggerGuidedWalkthrough: () -> Unit,
  onTriggerCheckChanges: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // The flags come from the surrounding composition, so whoever provides LocalStudioBotFlags
  // decides whether the walkthrough button exists.
  val studioBotFlags = LocalStudioBotFlags.current
  val showGuidedWalkthroughButton = studioBotFlags.isChangeReviewWalkthroughEnabled
  // A review opened from commit history never shows Check Again.
  val showCheckAgainButton = entryPoint != ChangeReviewEvent.EntryPoint.COMMIT_HISTORY
  // Both must hold: updated changes while not runnable still shows the button, but disabled.
  val isCheckAgainButtonRunnable = hasUpdatedOriginatingChanges && isRunnable

  Row(
    modifier = modifier,
    horizontalArrangement = Arrangement.spacedBy(20.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    if (showGuidedWalkthroughButton) {
      OutlinedButton(
        modifier = Modifier.testTag("SwitchToGuidedButton"),
        enabled = isGuidedWalkthroughRunnable,
        onClick = onTriggerGuidedWalkthrough,
      ) {
        Text(
          text = getString("button.guided.walkthrough"),
          style = JewelTheme.defaultTextStyle.copy(fontSize = 13.sp),
        )
      }
    }
    // Test tags on both buttons let UI tests find each one by name.
    if (showCheckAgainButton) {
      OutlinedButton(
        modifier = Modifier.testTag("CheckAgainButton"),
        enabled = isCheckAgainButtonRunnable,
        onClick = onTriggerCheckChanges,
      ) {
        Text(
          text = getString("button.check.again"),
          style = JewelTheme.defaultTextStyle.copy(fontSize = 13.sp),
        )
      }
    }
  }
}
