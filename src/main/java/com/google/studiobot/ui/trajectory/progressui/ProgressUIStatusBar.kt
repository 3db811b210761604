package com.google.studiobot.ui.trajectory.progressui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.google.studiobot.ui.V2Bundle
import com.google.studiobot.ui.progressui.ProgressUIState
import com.google.studiobot.ui.trajectory.progressui.components.ProgressUIDesignTokens
import com.google.studiobot.ui.trajectory.progressui.components.ProgressUIProgressBar
import com.google.studiobot.ui.trajectory.progressui.components.ProgressUIStatusWithIndicator
import com.google.studiobot.ui.trajectory.progressui.components.ProgressUIText
import com.google.studiobot.ui.trajectory.progressui.components.ProgressUITextStyle
import com.google.studiobot.ui.trajectory.progressui.components.TotalElapsedTime

import icons.SmlIconsCompose

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * A compact status bar that shows essential progress information in a thin strip.
 *
 * This component displays current progress, task description, step counter, timing, and status
 * information in a horizontal layout mode, serving as an alternative to the full ProgressUISidebar
 * when space is limited. Users can expand to the full sidebar view with the expand button.
 *
 * @param uiState The current UI state to display
 * @param onExpand Callback when the expand button is clicked to expand to full sidebar
 * @param onClose Callback when the user dismisses the status bar (typically by clicking X)
 * @param modifier Modifier for customizing the status bar appearance
 * @param isCompact When `true`, displays a vertical grouped layout optimized for narrow spaces.
 *   When `false`, uses a horizontal layout for wider display areas. Default is `false`.
 * @param currentTimeProvider Provider function for getting current time in milliseconds.
 *   Defaults to System.currentTimeMillis().
 */
@Composable
fun ProgressUIStatusBar(
  uiState: ProgressUIState.Summary,
  onExpand: () -> Unit,
  onClose: () -> Unit,
  modifier: Modifier = Modifier,
  isCompact: Boolean = false,
  currentTimeProvider: () -> Long = { System.currentTimeMillis() },
) {
  // Read here rather than inside the close handler, because composition locals can only be read
  // during composition, not from an onClick lambda.
  val focusManager = LocalFocusManager.current
  // One tint is shared by the progress bar and the status indicator so both reflect the same
  // status.
  val statusColor = ProgressUIDesignTokens.Colors.taskStatusTint(uiState.currentStatus)

  val shape = RoundedCornerShape(ProgressUIStatusBarDefaults.cornerRadius)
  val borderColor = StudioBotComposeUi.Timeline.QueryBox.borderColor

  // Falls back in order: the current step's name, then the summary title, then the generic sidebar
  // title. Null and blank values are both skipped, so a step named "  " with title "Build" shows
  // "Build".
  val statusBarText =
    uiState.currentStep?.name?.takeIf { it.isNotBlank() }
      ?: uiState.title.takeIf { it.isNotBlank() }
      ?: V2Bundle.message("sml.studiobot.v2.progressui.sidebar.title")

  // The minimum width applies only in the horizontal layout. requiredWidthIn ignores the parent's
  // constraints, so a narrower parent gets an overflowing bar rather than a squeezed one. Compact
  // mode takes whatever width it is given.
  Box(modifier = if (isCompact) modifier else modifier.then(Modifier.requiredWidthIn(min = ProgressUIStatusBarDefaults.minWidth))) {
    // Clipping comes after background and border, so children such as the progress bar are cut to
    // the rounded corners instead of drawing square over them.
    Column(
      modifier =
        Modifier
          .fillMaxWidth()
          .background(JewelTheme.globalColors.panelBackground, shape)
          .border(1.dp, borderColor, shape)
          .clip(shape),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      // Placed first in the column so it runs along the top edge, inside the clipped shape.
      ProgressUIProgressBar(progress = uiState.overallProgress, color = statusColor)

      // Compact rows have no minimum height and get 10.dp of vertical padding instead. Horizontal
      // rows rely on the minimum height and use zero vertical padding.
      val rowModifier =
        if (isCompact) {
          Modifier.fillMaxWidth()
        } else {
          Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = ProgressUIStatusBarDefaults.height)
        }

      Row(
        modifier = rowModifier.padding(start = 12.dp, end = 16.dp).padding(vertical = if (isCompact) 10.dp else 0.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // Expand button with left panel open icon
        val dividerHeight = if (isCompact) 30.dp else 20.dp
        // The same string serves as the tooltip and as the icon's content description.
        val expandText = V2Bundle.message("sml.studiobot.v2.progressui.sidebar.expand")

        Tooltip({ Text(expandText) }) {
          IconButton(onClick = onExpand) {
            Icon(
              key = SmlIconsCompose.leftPanelOpen,
              contentDescription = expandText,
            )
          }
        }
        // The taller compact divider (30.dp vs 20.dp) spans the two stacked text lines next to it.
        Divider(orientation = Orientation.Vertical, modifier = Modifier.height(dividerHeight).padding(horizontal = 8.dp), color = borderColor)

        // Compact mode leaves out the step counter and puts the title above the timer and status.
        if (isCompact) {
          // For compact mode, use a vertical layout
          Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
          ) {
            // Top row: Description
            ProgressUIText(
              text = statusBarText,
              style = ProgressUITextStyle.Title,
              fontWeight = FontWeight.Medium,
              maxLines = 1,
              overflow = TextOverflow.Ellipsis,
            )

            // Bottom row: Timer and Status
            Row(
              horizontalArrangement = Arrangement.spacedBy(8.dp),
              verticalAlignment = Alignment.CenterVertically,
            ) {
              // Elapsed time is computed from the injected currentTimeProvider, not read from the
              // system clock here.
              TotalElapsedTime(uiState = uiState, currentTimeProvider = currentTimeProvider, color = JewelTheme.globalColors.text.info)
              Divider(orientation = Orientation.Vertical, modifier = Modifier.height(12.dp), color = borderColor)
              ProgressUIStatusWithIndicator(status = uiState.currentStatus, statusColor = statusColor, fontWeight = FontWeight.Medium)
            }
          }
        } else {
          // For full mode, use a horizontal layout
          // Description (flexible to fill remaining space)
          ProgressUIText(
            text = statusBarText,
            style = ProgressUITextStyle.Title,
            modifier = Modifier.weight(1f),
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
          )

          // Step counter
          StepCounter(currentStepNumber = uiState.currentStepNumber, totalSteps = uiState.totalSteps)

          // Vertical divider
          Divider(orientation = Orientation.Vertical, modifier = Modifier.height(20.dp).padding(horizontal = 8.dp), color = borderColor)

          // Total elapsed time
          TotalElapsedTime(uiState = uiState, currentTimeProvider = currentTimeProvider, color = JewelTheme.globalColors.text.info)

          // Vertical divider
          Divider(orientation = Orientation.Vertical, modifier = Modifier.height(20.dp).padding(horizontal = 8.dp), color = borderColor)

          // Status with indicator
          ProgressUIStatusWithIndicator(status = uiState.currentStatus, statusColor = statusColor, fontWeight = FontWeight.Medium)
        }

        // Close ("X") button
        val closeText = V2Bundle.message("sml.studiobot.v2.progressui.sidebar.dismiss")
        Divider(orientation = Orientation.Vertical, modifier = Modifier.height(dividerHeight).padding(horizontal = 8.dp), color = borderColor)
        Tooltip({ Text(closeText) }) {
          // Focus is cleared before onClose runs, so it is not left on this button if the callback
          // removes the bar.
          IconButton(onClick = {
            focusManager.clearFocus()
            onClose()
          }) {
            Icon(
              key = AllIconsKeys.Actions.Close,
              contentDescription = closeText,
            )
          }
        }
      }
    }
  }
}
