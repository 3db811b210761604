/*
 * Gates a task progress UI behind a flag and shows it in one of two forms, chosen by a shared
 * expanded flag: the sidebar only when expanded and the status bar only when collapsed. The caller
 * owns both the expanded state and the sidebar width; these wrappers only report changes through
 * callbacks. Each passes the current time on as a provider lambda.
 */
package com.google.studiobot.ui.trajectory.progressui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.android.studio.ml.bot.ui.compose.LocalStudioBotFlags
import com.google.studiobot.ui.progressui.ProgressUIState

import java.awt.Cursor

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Divider

private const val ANIMATION_DURATION_MS = 300

@Composable
fun ProgressUISidebarWrapper(
  uiState: ProgressUIState.Summary,
  progressUICurrentTime: Long,
  isExpanded: Boolean,
  onExpandedChange: (Boolean) -> Unit,
  progressUIWidth: Dp,
  onProgressUIWidthChange: (Dp) -> Unit,
  modifier: Modifier = Modifier,
) {
  // With the flag off nothing is drawn, so none of the callbacks can fire.
  if (!LocalStudioBotFlags.current.isTaskProgressUIEnabled) {
    return
  }

  // pointerInput(Unit) never restarts its block, so the drag lambda would otherwise keep the width
  // and callback from its first composition; these delegates let it read the latest values on each
  // event.
  val latestProgressUIWidth by rememberUpdatedState(progressUIWidth)
  val latestOnProgressUIWidthChange by rememberUpdatedState(onProgressUIWidthChange)

  if (isExpanded) {
    Row(
      modifier = modifier.fillMaxHeight(),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.Top,
    ) {
      ProgressUISidebar(
        uiState = uiState,
        currentTimeProvider = { progressUICurrentTime },
        onCollapse = { onExpandedChange(false) },
        modifier = Modifier.width(progressUIWidth).fillMaxHeight(),
      )
      val density = LocalDensity.current
      // Drag handle that resizes the sidebar horizontally
      Box(
        modifier =
          Modifier.fillMaxHeight()
            .width(5.dp)
            .pointerInput(Unit) {
              detectDragGestures { change, dragAmount ->
                change.consume()
                // Adds the horizontal drag, converted from pixels to dp, to the current width: at
                // 300dp and density 2, a 40px drag gives 320dp.
                val newWidth = latestProgressUIWidth + with(density) { dragAmount.x.toDp() }
                // The result is clamped to 200–431dp, so a drag that would reach 450dp reports
                // 431dp; the sidebar only resizes if the caller passes this value back as
                // progressUIWidth.
                latestOnProgressUIWidthChange(newWidth.coerceIn(200.dp, 431.dp))
              }
            }
            .pointerHoverIcon(PointerIcon(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR)))
      ) {
        Divider(
          orientation = Orientation.Vertical,
          modifier = Modifier.fillMaxHeight().width(1.dp).align(Alignment.Center),
          color = JewelTheme.globalColors.borders.normal,
        )
      }
    }
  }
}

@Composable
fun ProgressUIStatusBarWrapper(
  uiState: ProgressUIState.Summary,
  progressUICurrentTime: Long,
  isExpanded: Boolean,
  onExpandedChange: (Boolean) -> Unit,
  onClose: () -> Unit,
  modifier: Modifier = Modifier,
  isCompact: Boolean? = null,
) {
  if (!LocalStudioBotFlags.current.isTaskProgressUIEnabled) {
    return
  }

  if (!isExpanded) {
    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
      // An explicit isCompact wins; when it is null, a width of 479dp gives the compact form and
      // 480dp gives the full one.
      val shouldBeCompact = isCompact ?: (maxWidth < 480.dp)
      ProgressUIStatusBar(
        uiState = uiState,
        onExpand = { onExpandedChange(true) },
        onClose = onClose,
        modifier = Modifier.fillMaxWidth(),
        isCompact = shouldBeCompact,
        currentTimeProvider = { progressUICurrentTime },
      )
    }
  }
}
