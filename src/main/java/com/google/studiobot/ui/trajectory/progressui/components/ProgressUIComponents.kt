/*
 * Small Compose building blocks of the progress sidebar: a display-mode switch, styled text, a
 * thin progress bar and a status label with its indicator. ProgressUIText turns a
 * ProgressUITextStyle into a concrete text style and applies the caller's overrides on top of it.
 * It can also wrap the text so it is selectable. ProgressUIStatusWithIndicator builds on that text
 * and on ProgressUIStatusIndicator to show a step status in one color.
 */
package com.google.studiobot.ui.trajectory.progressui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.google.studiobot.agentsdk.trajectory.progressui.domain.ProgressUI
import org.jetbrains.jewel.foundation.theme.JewelTheme

/** How much the sidebar shows: COMPACT leaves out step descriptions and the title row. */
enum class ProgressUIDisplayMode {
  COMPACT,
  EXTENDED,
}

/** Text of the progress UI in one of the [ProgressUITextStyle]s; [color] and [fontWeight] override the style's. */
@Composable
fun ProgressUIText(
  text: String,
  style: ProgressUITextStyle,
  modifier: Modifier = Modifier,
  color: Color? = null,
  fontWeight: FontWeight? = null,
  maxLines: Int = Int.MAX_VALUE,
  overflow: TextOverflow = TextOverflow.Clip,
  singleLine: Boolean = false,
  selectable: Boolean = false,
  useMonospace: Boolean = false,
  onTextLayout: (TextLayoutResult) -> Unit = {},
) {
  // useMonospace also asks the style for tabular numbers, so digits keep equal widths; the font
  // family itself is switched separately below.
  val resolved = style.resolveStyle(useTabularNumbers = useMonospace)
  // Each override falls back on its own: a null color takes the style's default color, and a null
  // fontWeight keeps the resolved weight.
  val textStyle =
    resolved.copy(
      color = color ?: style.defaultColor(),
      fontWeight = fontWeight ?: resolved.fontWeight,
      fontFamily = if (useMonospace) FontFamily.Monospace else resolved.fontFamily,
    )
  // The text is built once as a lambda so the same BasicText can be placed inside a
  // SelectionContainer or directly, without repeating its arguments.
  val content = @Composable {
    // singleLine wins over maxLines: it forces one line and turns soft wrapping off, so long text
    // is cut by overflow instead of wrapped.
    BasicText(
      text = text,
      modifier = modifier,
      style = textStyle,
      maxLines = if (singleLine) 1 else maxLines,
      softWrap = !singleLine,
      overflow = overflow,
      onTextLayout = onTextLayout,
    )
  }
  if (selectable) SelectionContainer { content() } else content()
}

/** A thin bar filled to [progress] (0..1) in [color]. */
@Composable
fun ProgressUIProgressBar(progress: Float, color: Color, modifier: Modifier = Modifier) {
  // The outer box is the track, full width in the border color; the inner box paints the filled
  // part over it from the start edge.
  Box(
    modifier
      .fillMaxWidth()
      .height(ProgressUIDesignTokens.Dimensions.progressBarHeight)
      .background(JewelTheme.globalColors.borders.normal)
  ) {
    // Progress is clamped to 0..1 before it becomes the width fraction, so 1.4 draws a full bar
    // and -0.2 draws no fill at all.
    Box(Modifier.fillMaxWidth(progress.coerceIn(0f, 1f)).height(ProgressUIDesignTokens.Dimensions.progressBarHeight).background(color))
  }
}

/** The status' indicator followed by its label. */
@Composable
fun ProgressUIStatusWithIndicator(
  status: ProgressUI.ProgressUIStep.StepStatus,
  statusColor: Color,
  fontWeight: FontWeight? = null,
) {
  Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
    // The indicator and the label share statusColor, so they read as one status.
    ProgressUIStatusIndicator(status = status, color = statusColor, isInHeader = true)
    // The label is kept to one line so the row keeps its height; a null fontWeight leaves the
    // StepStatus style's weight.
    ProgressUIText(text = status.label, style = ProgressUITextStyle.StepStatus, color = statusColor, fontWeight = fontWeight, singleLine = true)
  }
}
