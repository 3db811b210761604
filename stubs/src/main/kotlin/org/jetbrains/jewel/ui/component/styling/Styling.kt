// Stand-in for Jewel's component styles: button, progress, list item and text area colours and metrics.
package org.jetbrains.jewel.ui.component.styling

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import org.jetbrains.jewel.foundation.Stroke

class ButtonColors(
  val background: Brush,
  val backgroundDisabled: Brush,
  val backgroundFocused: Brush,
  val backgroundPressed: Brush,
  val backgroundHovered: Brush,
  val content: Color,
  val contentDisabled: Color,
  val contentFocused: Color,
  val contentPressed: Color,
  val contentHovered: Color,
  val border: Brush,
  val borderDisabled: Brush,
  val borderFocused: Brush,
  val borderPressed: Brush,
  val borderHovered: Brush,
)

class ButtonMetrics(val cornerSize: CornerSize, val padding: PaddingValues, val borderWidth: Dp)

class ButtonStyle(val colors: ButtonColors, val metrics: ButtonMetrics, val focusOutlineAlignment: Stroke.Alignment)

class CircularProgressStyle(val color: Color)

class SimpleListItemColors(
  val backgroundSelected: Color,
  val backgroundSelectedActive: Color,
  val contentSelected: Color,
  val contentSelectedActive: Color,
)

class SimpleListItemStyle(val colors: SimpleListItemColors)

class TextAreaColors(val background: Color, val border: Color, val content: Color, val placeholder: Color)

class TextAreaStyle(val colors: TextAreaColors)
