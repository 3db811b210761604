// Stand-in for Jewel's theme style accessors (JewelTheme.defaultButtonStyle and the like).
package org.jetbrains.jewel.ui.theme

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.Stroke
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.styling.ButtonColors
import org.jetbrains.jewel.ui.component.styling.ButtonMetrics
import org.jetbrains.jewel.ui.component.styling.ButtonStyle
import org.jetbrains.jewel.ui.component.styling.CircularProgressStyle
import org.jetbrains.jewel.ui.component.styling.SimpleListItemColors
import org.jetbrains.jewel.ui.component.styling.SimpleListItemStyle
import org.jetbrains.jewel.ui.component.styling.TextAreaColors
import org.jetbrains.jewel.ui.component.styling.TextAreaStyle

private val buttonMetrics = ButtonMetrics(CornerSize(4.dp), PaddingValues(horizontal = 12.dp, vertical = 4.dp), 1.dp)

private fun buttonColors(normal: Color, hovered: Color, pressed: Color, content: Color, border: Color, disabledContent: Color) =
  ButtonColors(
    SolidColor(normal), SolidColor(Color(0xFFE4E6EB)), SolidColor(normal), SolidColor(pressed), SolidColor(hovered),
    content, disabledContent, content, content, content,
    SolidColor(border), SolidColor(Color(0xFFD5D8DE)), SolidColor(Color(0xFF3A73E8)), SolidColor(border), SolidColor(border),
  )

/**
 * Built anew on every read from fixed colours and the shared metrics, with only the text and
 * border colours taken from globalColors; Jewel's own accessor returns the button style provided
 * by the current theme, so its buttons change with light and dark themes while these do not.
 */
val JewelTheme.defaultButtonStyle: ButtonStyle
  @Composable get() =
    ButtonStyle(
      buttonColors(Color(0xFF3A73E8), Color(0xFF2F63CC), Color(0xFF2854AD), Color.White, Color(0xFF3A73E8), globalColors.text.disabled),
      buttonMetrics,
      Stroke.Alignment.Outside,
    )

val JewelTheme.outlinedButtonStyle: ButtonStyle
  @Composable get() =
    ButtonStyle(
      buttonColors(Color.Transparent, Color(0x14000000), Color(0x24000000), globalColors.text.normal, globalColors.borders.normal, globalColors.text.disabled),
      buttonMetrics,
      Stroke.Alignment.Outside,
    )

val JewelTheme.circularProgressStyle: CircularProgressStyle
  @Composable get() = CircularProgressStyle(globalColors.text.info)

val JewelTheme.simpleListItemStyle: SimpleListItemStyle
  @Composable get() = SimpleListItemStyle(SimpleListItemColors(Color(0xFFDCE3F0), Color(0xFFCBDAF7), globalColors.text.normal, globalColors.text.normal))

val JewelTheme.textAreaStyle: TextAreaStyle
  @Composable get() = TextAreaStyle(TextAreaColors(Color.White, globalColors.borders.normal, globalColors.text.normal, globalColors.text.disabled))
