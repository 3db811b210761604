/*
 * Small reusable Compose widgets. There is a pill-shaped on/off switch, a vertical scrollbar drawn
 * only while its list can scroll, and single-line text that drops characters from the middle until
 * it fits the available width. The text widget measures each candidate string with a text measurer
 * inside BoxWithConstraints, so the width it tests against is the one the layout actually offers.
 */
package com.google.studiobot.ui.components

import androidx.compose.foundation.v2.ScrollbarAdapter
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalTextStyle
import org.jetbrains.jewel.ui.component.Text

/** An on/off switch. */
@Composable
fun BotToggleSwitch(checked: Boolean, onCheckedChange: (Boolean) -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
  // Checked uses a fixed colour, unchecked follows the theme's normal border colour, so the off
  // state matches the surrounding borders.
  val track = if (checked) Color(0xFF3A73E8) else JewelTheme.globalColors.borders.normal
  // toggleable provides click, keyboard and switch semantics. The thumb moves by switching the
  // content alignment between the start and the end.
  Box(
    modifier.toggleable(checked, enabled = enabled, role = Role.Switch, onValueChange = onCheckedChange)
      .size(32.dp, 18.dp)
      .background(track, CircleShape)
      .padding(2.dp),
    contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart,
  ) {
    // 18 dp track height minus 2 dp padding on each side leaves 14 dp, so the thumb fills the
    // track's height exactly.
    Box(Modifier.size(14.dp).background(Color.White, CircleShape))
  }
}

/** The list's scrollbar, shown while the list can scroll. */
@Composable
fun VerticalScrollbar(state: LazyListState, modifier: Modifier = Modifier, adapter: ScrollbarAdapter = rememberScrollbarAdapter(state)) {
  // The adapter is still created from the default parameter when no scrollbar is drawn. A list
  // that fits entirely shows no scrollbar.
  if (state.canScrollForward || state.canScrollBackward) androidx.compose.foundation.VerticalScrollbar(adapter, modifier)
}

/**
 * One line of [text], shortened in the middle ("start…end") to fit; when not even one character of each end fits and
 * [fallbackToEnd] is set, it is shortened at the end instead.
 */
@Composable
fun MiddleEllipsisText(
  text: String,
  modifier: Modifier = Modifier,
  style: TextStyle = LocalTextStyle.current,
  color: Color = Color.Unspecified,
  fallbackToEnd: Boolean = false,
) {
  // Measures text outside layout, so candidates can be tested before one is chosen.
  val measurer = rememberTextMeasurer()
  BoxWithConstraints(modifier) {
    // In pixels. Constraints.Infinity means the width is unbounded, and fits then accepts every
    // string without measuring.
    val maxWidth = constraints.maxWidth
    fun fits(candidate: String) =
      maxWidth == Constraints.Infinity || measurer.measure(candidate, style, maxLines = 1, softWrap = false).size.width <= maxWidth
    // Tries to keep the same number of characters at each end, from half the length down to one,
    // and takes the first that fits. For "abcdefghij" that is "abcde…fghij", then "abcd…ghij",
    // down to "a…j". A one-character text that doesn't fit has no candidates.
    val shown =
      if (fits(text)) text
      else (text.length / 2 downTo 1).map { keep -> text.take(keep) + "…" + text.takeLast(keep) }.firstOrNull { fits(it) }
    // shown is null when not even one character per end fits. The text then ends in an ellipsis,
    // or else only "…" is drawn.
    if (shown == null && fallbackToEnd) Text(text, style = style, color = color, maxLines = 1, overflow = TextOverflow.Ellipsis)
    else Text(shown ?: "…", style = style, color = color, maxLines = 1)
  }
}
