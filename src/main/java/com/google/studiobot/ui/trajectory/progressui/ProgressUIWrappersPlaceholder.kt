package com.google.studiobot.ui.trajectory.progressui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.google.studiobot.ui.progressui.ProgressUIState

// Placeholder of ProgressUIWrappers.kt (issue 4 brings that file in and deletes this one); the same
// signatures, drawing nothing.

@Composable
fun ProgressUISidebarWrapper(
  uiState: ProgressUIState.Summary,
  progressUICurrentTime: Long,
  isExpanded: Boolean,
  onExpandedChange: (Boolean) -> Unit,
  progressUIWidth: Dp,
  onProgressUIWidthChange: (Dp) -> Unit,
  modifier: Modifier = Modifier,
) {}

@Composable
fun ProgressUIStatusBarWrapper(
  uiState: ProgressUIState.Summary,
  progressUICurrentTime: Long,
  isExpanded: Boolean,
  onExpandedChange: (Boolean) -> Unit,
  onClose: () -> Unit,
  modifier: Modifier = Modifier,
  isCompact: Boolean? = null,
) {}
