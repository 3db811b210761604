/*
 * Renders a sidebar panel for a trajectory summary. ProgressUISidebar draws nothing when the
 * summary has no steps and otherwise hands off to ProgressUISidebarContent. The content reads its
 * width constraints through BoxWithConstraints and picks compact or extended display mode from a
 * single width threshold. It passes that mode, the summary state and the time provider to both the
 * summary header and the timeline, so the two always share one mode. A private header row shows a
 * localized title and an icon button that calls the caller's onCollapse.
 */
package com.google.studiobot.ui.trajectory.progressui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.google.studiobot.ui.V2Bundle
import com.google.studiobot.ui.progressui.ProgressUIState
import com.google.studiobot.ui.trajectory.progressui.components.ProgressUIDesignTokens
import com.google.studiobot.ui.trajectory.progressui.components.ProgressUIDisplayMode
import com.google.studiobot.ui.trajectory.progressui.components.ProgressUIText
import com.google.studiobot.ui.trajectory.progressui.components.ProgressUITextStyle
import icons.SmlIconsCompose
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip

/**
 * ProgressUI sidebar panel that shows the trajectory timeline.
 * Shows nothing when there are no steps.
 */
@Composable
fun ProgressUISidebar(
  uiState: ProgressUIState.Summary,
  currentTimeProvider: () -> Long,
  onCollapse: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // Returning early emits no composable at all, so the caller's modifier and the background are
  // not applied and the panel takes no space.
  if (uiState.hasNoSteps) {
    return
  }

  ProgressUISidebarContent(
    uiState = uiState,
    currentTimeProvider = currentTimeProvider,
    onCollapse = onCollapse,
    modifier = modifier,
  )
}

/**
 * Combined sidebar content that automatically switches between extended and compact modes
 * based on available width.
 */
@Composable
fun ProgressUISidebarContent(
  uiState: ProgressUIState.Summary,
  currentTimeProvider: () -> Long,
  onCollapse: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // Track available width to determine display mode
  BoxWithConstraints(
    modifier = modifier
      .background(
        JewelTheme.globalColors.toolwindowBackground
      )
      .fillMaxWidth()
      .widthIn(
        min = ProgressUIDesignTokens.Sidebar.minimumWidth,
        max = ProgressUIDesignTokens.Sidebar.maximumWidth
      )
  ) {
    // Determine display mode based on available width
    val isCompact = maxWidth < ProgressUIDesignTokens.Sidebar.compactModeWidth
    // Because the comparison is strict, a maxWidth below compactModeWidth gives COMPACT, while a
    // width exactly equal to the threshold gives EXTENDED. The mode is recomputed whenever the
    // constraints change.
    val displayMode = if (isCompact) ProgressUIDisplayMode.COMPACT else ProgressUIDisplayMode.EXTENDED

    // The order of the children sets the vertical stacking: title row, summary, divider, then
    // timeline.
    Column {
      // Header with title and collapse button
      ProgressUIPanelHeader(
        modifier = Modifier.padding(horizontal = 16.dp),
        onCollapse = onCollapse,
      )

      // Progress summary header
      ProgressUISummaryHeader(
        uiState = uiState,
        currentTimeProvider = currentTimeProvider,
        displayMode = displayMode,
        modifier = Modifier.padding(horizontal = 16.dp),
      )

      // The divider separates the fixed header area from the timeline. The timeline uses weight
      // with fill = false, so it may shrink to the remaining height without being stretched to
      // fill it.
      Divider(
        orientation = Orientation.Horizontal,
        modifier = Modifier.fillMaxWidth(),
        color = JewelTheme.globalColors.borders.normal,
      )

      // Timeline of the steps
      ProgressUITimeline(
        uiState = uiState,
        currentTimeProvider = currentTimeProvider,
        displayMode = displayMode,
        modifier = Modifier.weight(1f, fill = false),
      )
    }
  }
}

/**
 * Panel header with title and collapse button.
 */
@Composable
private fun ProgressUIPanelHeader(
  modifier: Modifier = Modifier,
  onCollapse: () -> Unit,
) {
  // SpaceBetween pushes the title to the start and the collapse button to the end. The minimum
  // height keeps the row at least 41.dp tall even when its content is shorter.
  Row(
    modifier = modifier
      .fillMaxWidth()
      .defaultMinSize(minHeight = 41.dp),
    horizontalArrangement = Arrangement.SpaceBetween,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // A single line with an ellipsis stops the title from wrapping in a narrow sidebar, which
    // keeps the button on the same row.
    ProgressUIText(
      text = V2Bundle.message("sml.studiobot.v2.progressui.sidebar.title"),
      style = ProgressUITextStyle.Title,
      maxLines = 1,
      overflow = TextOverflow.Ellipsis,
    )

    // The message is looked up once and shared by the tooltip and the icon's contentDescription,
    // so both show the same text.
    val collapseText = V2Bundle.message("sml.studiobot.v2.progressui.sidebar.collapse")
    Tooltip(
      tooltip = {
        Text(collapseText)
      }
    ) {
      // The click only calls the caller's onCollapse. This composable keeps no collapsed state of
      // its own.
      IconButton(onClick = onCollapse) {
        Icon(
          key = SmlIconsCompose.leftPanelClose,
          contentDescription = collapseText
        )
      }
    }
  }
}
