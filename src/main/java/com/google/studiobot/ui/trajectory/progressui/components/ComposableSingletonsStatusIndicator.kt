package com.google.studiobot.ui.trajectory.progressui.components

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

/**
 * One shared instance, so every caller reuses the same empty content lambda.
 */
internal object `ComposableSingletons$StatusIndicatorKt` {
  // Empty box content used by the status indicator.
  internal val `lambda$389989955`: @Composable BoxScope.() -> Unit = {}
}
