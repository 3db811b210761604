// Stand-in for Jewel's ui package: orientation, typography and the focus outline modifier.
package org.jetbrains.jewel.ui

import androidx.compose.foundation.border
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.jewel.foundation.Stroke
import org.jetbrains.jewel.foundation.theme.JewelTheme

enum class Orientation { Horizontal, Vertical }

class Typography(val text: TextStyle) {
  val regular get() = text
  val medium get() = text.copy(fontSize = 12.sp, lineHeight = 15.sp)
  val small get() = text.copy(fontSize = 11.sp, lineHeight = 14.sp)
  val labelTextStyle get() = text
  val h2TextStyle get() = text.copy(fontSize = 18.sp, lineHeight = 22.sp, fontWeight = FontWeight.Bold)
}

val JewelTheme.typography: Typography
  @Composable get() = Typography(defaultTextStyle)

/** Draws the focus colour along the shape while [focused] (the stand-in draws every alignment inside the bounds). */
@Suppress("UNUSED_PARAMETER")
fun Modifier.focusOutline(focused: Boolean, shape: Shape, alignment: Stroke.Alignment = Stroke.Alignment.Outside): Modifier =
  if (!focused) this else composed { border(2.dp, JewelTheme.globalColors.outlines.focused, shape) }
