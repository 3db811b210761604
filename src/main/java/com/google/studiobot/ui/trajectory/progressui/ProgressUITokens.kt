package com.google.studiobot.ui.trajectory.progressui

import androidx.compose.ui.unit.dp

/** Sizes of the timeline: the steps' icon column and the spine drawn through its center. */
object ProgressUITimelineTokens {
  object Step {
    val iconContainerSize = 20.dp
    val centerX = iconContainerSize / 2
    val spacing = 4.dp
  }

  object Line {
    val startOffset = 14.dp
    val thickness = 1.dp
    val circleRadius = 2.dp
    val bottomOffset = 18.dp
  }
}

object ProgressUIStatusBarDefaults {
  val cornerRadius = 8.dp
  val minWidth = 400.dp
  val height = 40.dp
}
