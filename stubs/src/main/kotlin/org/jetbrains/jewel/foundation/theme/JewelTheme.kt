// Stand-in for Jewel's theme accessors (JewelTheme) and the content colour and text style locals.
package org.jetbrains.jewel.foundation.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import org.jetbrains.jewel.foundation.GlobalColors
import org.jetbrains.jewel.foundation.LocalGlobalColors

/** Unspecified: Text and Icon then fall back to the theme's normal text colour. */
val LocalContentColor = compositionLocalOf { Color.Unspecified }

val LocalTextStyle = compositionLocalOf { TextStyle(fontSize = 13.sp, lineHeight = 16.sp) }

object JewelTheme {
  val globalColors: GlobalColors
    @Composable get() = LocalGlobalColors.current

  val isDark: Boolean
    @Composable get() = globalColors.panelBackground.luminance() < 0.5f

  val contentColor: Color
    @Composable get() = LocalContentColor.current.let { if (it == Color.Unspecified) globalColors.text.normal else it }

  val defaultTextStyle: TextStyle
    @Composable get() = LocalTextStyle.current.copy(color = globalColors.text.normal)

  val editorTextStyle: TextStyle
    @Composable get() = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 13.sp, lineHeight = 18.sp, color = globalColors.text.normal)
}
