/*
 * Defines a closed set of text styles for the progress UI, each fixing a font size, weight and
 * decoration, plus lazily read theme lookups for the base style and default color. The caller
 * picks a style object and calls resolveStyle inside composition. That call merges the object's
 * fixed values onto its theme base style. Color is not applied there, so callers read defaultColor
 * themselves.
 */
package com.google.studiobot.ui.trajectory.progressui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.typography

/**
 * The private constructor means the nested objects are the only instances. The composable lambdas
 * defer theme reads until they are invoked during composition.
 */
public sealed class ProgressUITextStyle private constructor(
  public val fontSize: TextUnit,
  public val fontWeight: FontWeight = FontWeight.Normal,
  public val textDecoration: TextDecoration = TextDecoration.None,
  public val baseStyle: @Composable () -> TextStyle = { JewelTheme.typography.labelTextStyle },
  public val defaultColor: @Composable () -> Color = { JewelTheme.globalColors.text.normal },
) {
  public data object PhaseHeader :
    ProgressUITextStyle(
      fontSize = 12.sp,
      fontWeight = FontWeight.Bold,
      defaultColor = { JewelTheme.globalColors.text.info },
    )

  // This is the only style whose base is the theme's default text style rather than the label
  // style.
  public data object StepTitle :
    ProgressUITextStyle(
      fontSize = 12.sp,
      fontWeight = FontWeight.SemiBold,
      baseStyle = { JewelTheme.defaultTextStyle },
    )

  public data object StepDescription :
    ProgressUITextStyle(
      fontSize = 12.sp,
      defaultColor = { JewelTheme.globalColors.text.info },
    )

  public data object StepStatus :
    ProgressUITextStyle(fontSize = 12.sp, fontWeight = FontWeight.Medium)

  public data object Subtitle :
    ProgressUITextStyle(
      fontSize = 12.sp,
      defaultColor = { JewelTheme.globalColors.text.info },
    )

  public data object Title :
    ProgressUITextStyle(
      fontSize = 13.sp,
      fontWeight = FontWeight.SemiBold,
      defaultColor = { JewelTheme.globalColors.text.normal },
    )

  // Its color comes from the progress design tokens instead of the theme's global colors.
  public data object Link :
    ProgressUITextStyle(
      fontSize = 12.sp,
      fontWeight = FontWeight.Medium,
      textDecoration = TextDecoration.Underline,
      defaultColor = { ProgressUIDesignTokens.Colors.link },
    )

  @Composable
  public fun resolveStyle(useTabularNumbers: Boolean = false): TextStyle {
    // Properties not overridden below, such as font family, carry over from the theme base.
    val base = baseStyle()

    // Line height is fixed at 16sp for every style, including the 13sp Title.
    return base.copy(
      fontSize = fontSize,
      fontWeight = fontWeight,
      // Tabular figures give all digits the same width.
      fontFeatureSettings = if (useTabularNumbers) "tnum" else null,
      textDecoration = textDecoration,
      lineHeight = 16.sp,
    )
  }
}
