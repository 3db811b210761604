/*
 * Holds prebuilt composable lambdas for the add-context dropdown: a title in plain and header
 * styles, and menu items for media, mentions, plan mode and actions. Some lambdas compose others,
 * such as the tooltip wrapper around the media item and the mentions item that draws a text glyph
 * as its icon. As object vals, each one is created once and the same instance is returned on every
 * read.
 */
package com.google.studiobot.ui.querybox

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.google.studiobot.ui.V2Bundle
import icons.SmlIconsCompose
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.InfoText
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.typography

/** Shared composable lambdas used by the add-context dropdown. */
@Suppress("ktlint:standard:property-naming")
internal object `ComposableSingletons$AddContextDropdownKt` {

  /**
   * Plain title text, using the same bundle key that the header variant below styles.
   */
  internal val `lambda$_73560096`: @Composable (() -> Unit) = {
    Text(V2Bundle.message("sml.studiobot.v2.trajectory.queryBox.addContext.title"))
  }

  /**
   * Header variant: medium typography made semibold and padded 12dp horizontally and 4dp
   * vertically.
   */
  internal val `lambda$_2062907915`: @Composable (() -> Unit) = {
    InfoText(
      text = V2Bundle.message("sml.studiobot.v2.trajectory.queryBox.addContext.title"),
      style = JewelTheme.typography.medium.copy(fontWeight = FontWeight.SemiBold),
      modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
    )
  }

  /**
   * Tooltip text for the media item, with 25 passed as the message argument to the attach-action
   * template.
   */
  internal val `lambda$396999409`: @Composable (() -> Unit) = {
    Text(
      text =
        V2Bundle.message(
          "sml.studiobot.v2.trajectory.queryBox.attachAction.title",
          25,
        )
    )
  }

  /**
   * Media entry with the attach-image icon; its tooltip is added only by the wrapper below.
   */
  internal val `lambda$_1978759754`: @Composable (() -> Unit) = {
    ContextMenuItem(
      V2Bundle.message("sml.studiobot.v2.trajectory.queryBox.addContext.media"),
      SmlIconsCompose.attachImage,
    )
  }

  /**
   * Shows the media entry with the attach-action text as its hover tooltip.
   */
  internal val `lambda$_1693085495`: @Composable (() -> Unit) = {
    Tooltip(tooltip = `lambda$396999409`, content = `lambda$_1978759754`)
  }

  // "@" glyph shown in place of an icon for the mentions item
  internal val `lambda$1789670910`: @Composable (() -> Unit) = {
    Text("@", textAlign = TextAlign.Center, style = JewelTheme.typography.medium)
  }

  /**
   * Passes iconContent rather than an icon, so the "@" text lambda takes the icon slot.
   */
  internal val `lambda$_2005877134`: @Composable (() -> Unit) = {
    ContextMenuItem(
      V2Bundle.message("sml.studiobot.v2.trajectory.queryBox.addContext.mentions"),
      iconContent = `lambda$1789670910`,
    )
  }

  /**
   * Plan-mode entry with the plan tool-call icon.
   */
  internal val `lambda$_731740978`: @Composable (() -> Unit) = {
    ContextMenuItem(
      V2Bundle.message("sml.studiobot.v2.trajectory.queryBox.addContext.planMode"),
      SmlIconsCompose.ToolCalls.plan,
    )
  }

  /**
   * Actions entry with the slash-action icon.
   */
  internal val `lambda$_1973193929`: @Composable (() -> Unit) = {
    ContextMenuItem(
      V2Bundle.message("sml.studiobot.v2.trajectory.queryBox.addContext.actions"),
      SmlIconsCompose.slashAction,
    )
  }
}
