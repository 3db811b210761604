package com.google.studiobot.ui.querybox

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.studiobot.ui.V2Bundle
import icons.SmlIconsCompose
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Icon

/** Shared composable lambdas used by the query box. */
@Suppress("ktlint:standard:property-naming")
internal object `ComposableSingletons$QueryBoxKt` {

  /**
   * Fixed at 16 dp and given no tint, unlike the submit icon.
   */
  internal val `lambda$_277769862`: @Composable (() -> Unit) = {
    Icon(
      SmlIconsCompose.stopQuery,
      V2Bundle.message("sml.studiobot.v2.trajectory.queryBox.stop"),
      Modifier.size(16.dp),
    )
  }

  /**
   * Tinted with JewelTheme.contentColor so it follows the surrounding content color. No size
   * modifier is set.
   */
  internal val `lambda$1537236909`: @Composable (() -> Unit) = {
    Icon(
      SmlIconsCompose.sendPrompt,
      V2Bundle.message("sml.studiobot.v2.trajectory.queryBox.submit"),
      tint = JewelTheme.contentColor,
    )
  }
}
