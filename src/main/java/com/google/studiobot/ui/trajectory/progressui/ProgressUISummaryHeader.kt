/*
 * Renders the summary header of a progress panel as a full-width column whose contents depend on
 * the display mode. The top-level composable animates the overall progress once and passes that
 * animated value to either the compact or the extended content. Both layouts tint the status
 * indicator and the progress bar with one color taken from the current status. Accessibility
 * semantics report the target progress rather than the animated one. StepCounter draws nothing
 * when there are no steps.
 */
package com.google.studiobot.ui.trajectory.progressui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.google.studiobot.ui.V2Bundle
import com.google.studiobot.ui.progressui.ProgressUIState
import com.google.studiobot.ui.trajectory.progressui.components.ProgressUIDesignTokens
import com.google.studiobot.ui.trajectory.progressui.components.ProgressUIDisplayMode
import com.google.studiobot.ui.trajectory.progressui.components.ProgressUIProgressBar
import com.google.studiobot.ui.trajectory.progressui.components.ProgressUIStatusWithIndicator
import com.google.studiobot.ui.trajectory.progressui.components.ProgressUIText
import com.google.studiobot.ui.trajectory.progressui.components.ProgressUITextStyle
import com.google.studiobot.ui.trajectory.progressui.components.TotalElapsedTime

/**
 * The caller's modifier is chained with then after the built-in width, padding and semantics, so
 * it adds to them rather than replacing them.
 */
@Composable
fun ProgressUISummaryHeader(
  uiState: ProgressUIState.Summary,
  currentTimeProvider: () -> Long,
  displayMode: ProgressUIDisplayMode,
  modifier: Modifier = Modifier,
) {
  // Animate the overall progress of the summary.
  val animatedProgress by
    animateFloatAsState(
      targetValue = uiState.overallProgress,
      label = "ProgressUIProgress", // Label for animation debugging
    )

  Column(
    modifier =
      Modifier.fillMaxWidth()
        .padding(vertical = 12.dp)
        .semantics {
          // Uses the unanimated overallProgress, so screen readers get the final value at once
          // while the bar is still moving. A fraction such as 0.42 is reported as 42 within the 0
          // to 100 range.
          progressBarRangeInfo = (
            ProgressBarRangeInfo(
              current = uiState.overallProgress * 100f,
              range = 0f..100f,
            )
          )
        }
        .then(modifier),
    verticalArrangement = Arrangement.Top,
  ) {
    // Every mode other than COMPACT falls through to the extended layout.
    if (displayMode == ProgressUIDisplayMode.COMPACT) {
      CompactCardContent(
        uiState = uiState,
        currentTimeProvider = currentTimeProvider,
        animatedProgress = animatedProgress,
      )
    } else {
      ExtendedCardContent(
        uiState = uiState,
        currentTimeProvider = currentTimeProvider,
        animatedProgress = animatedProgress,
      )
    }
  }
}

@Composable
private fun ExtendedCardContent(
  uiState: ProgressUIState.Summary,
  currentTimeProvider: () -> Long,
  animatedProgress: Float,
) {
  // The same color feeds both the status indicator and the progress bar, so the two always match
  // for a given status.
  val statusColor = ProgressUIDesignTokens.Colors.taskStatusTint(uiState.currentStatus)

  // Status and Timer Row
  Row(
    modifier = Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.SpaceBetween,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    ProgressUIStatusWithIndicator(uiState.currentStatus, statusColor, FontWeight.Medium)
    TotalElapsedTime(uiState, currentTimeProvider)
  }

  Spacer(modifier = Modifier.height(ProgressUIDesignTokens.Dimensions.spacing))

  ProgressUIProgressBar(progress = animatedProgress, color = statusColor)

  Spacer(modifier = Modifier.height(ProgressUIDesignTokens.Dimensions.spacing))

  // Title and Step Count Row
  Row(
    modifier = Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.SpaceBetween,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // A weight with fill = false lets the title take only the width it needs but shrink and
    // ellipsize when space runs out, so the step counter on the right keeps its room.
    ProgressUIText(
      text = uiState.title,
      style = ProgressUITextStyle.Subtitle,
      maxLines = 1,
      overflow = TextOverflow.Ellipsis,
      modifier = Modifier.weight(weight = 1f, fill = false),
    )
    // When totalSteps is zero this emits nothing and the row holds only the title.
    StepCounter(currentStepNumber = uiState.currentStepNumber, totalSteps = uiState.totalSteps)
  }
}

@Composable
private fun CompactCardContent(
  uiState: ProgressUIState.Summary,
  currentTimeProvider: () -> Long,
  animatedProgress: Float,
) {
  val statusColor = ProgressUIDesignTokens.Colors.taskStatusTint(uiState.currentStatus)

  // Simplified layout for compact mode: status, progress bar and elapsed time.
  ProgressUIStatusWithIndicator(uiState.currentStatus, statusColor, FontWeight.Medium)

  Spacer(modifier = Modifier.height(ProgressUIDesignTokens.Dimensions.spacing))

  ProgressUIProgressBar(progress = animatedProgress, color = statusColor)

  // A fixed 4.dp gap, tighter than the token spacing used above the bar.
  Spacer(modifier = Modifier.height(4.dp))

  TotalElapsedTime(uiState, currentTimeProvider)
}

@Composable
fun StepCounter(currentStepNumber: Int, totalSteps: Int, modifier: Modifier = Modifier) {
  // Returning early avoids showing a counter such as 0 of 0 when the task has no steps.
  if (totalSteps == 0) return

  // The bundle message takes the current step and the total as its two arguments, for example 3
  // and 5.
  val counterText =
    V2Bundle.message(
      "sml.studiobot.v2.progressui.sidebar.step.count",
      currentStepNumber,
      totalSteps,
    )

  // selectable = true lets the user select and copy the counter text.
  ProgressUIText(
    text = counterText,
    style = ProgressUITextStyle.Subtitle,
    selectable = true,
    modifier = modifier,
  )
}
