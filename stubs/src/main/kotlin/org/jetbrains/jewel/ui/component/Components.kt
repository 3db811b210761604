// Stand-in for Jewel's basic components (text, buttons, icons, links, toggles, text area, progress), drawn with Compose foundation.
package org.jetbrains.jewel.ui.component

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendModeColorFilter
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.loadSvgPainter
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.foundation.theme.LocalTextStyle
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.styling.ButtonStyle
import org.jetbrains.jewel.ui.component.styling.CircularProgressStyle
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.theme.circularProgressStyle
import org.jetbrains.jewel.ui.theme.defaultButtonStyle
import org.jetbrains.jewel.ui.theme.outlinedButtonStyle
import org.jetbrains.jewel.ui.theme.textAreaStyle

// ---- Text ----

@Composable
fun Text(
  text: String,
  modifier: Modifier = Modifier,
  color: Color = Color.Unspecified,
  fontSize: TextUnit = TextUnit.Unspecified,
  fontWeight: FontWeight? = null,
  textAlign: TextAlign = TextAlign.Unspecified,
  lineHeight: TextUnit = TextUnit.Unspecified,
  overflow: TextOverflow = TextOverflow.Clip,
  softWrap: Boolean = true,
  maxLines: Int = Int.MAX_VALUE,
  onTextLayout: (TextLayoutResult) -> Unit = {},
  style: TextStyle = LocalTextStyle.current,
) = Text(AnnotatedString(text), modifier, color, fontSize, fontWeight, textAlign, lineHeight, overflow, softWrap, maxLines, onTextLayout, style)

@Composable
fun Text(
  text: AnnotatedString,
  modifier: Modifier = Modifier,
  color: Color = Color.Unspecified,
  fontSize: TextUnit = TextUnit.Unspecified,
  fontWeight: FontWeight? = null,
  textAlign: TextAlign = TextAlign.Unspecified,
  lineHeight: TextUnit = TextUnit.Unspecified,
  overflow: TextOverflow = TextOverflow.Clip,
  softWrap: Boolean = true,
  maxLines: Int = Int.MAX_VALUE,
  onTextLayout: (TextLayoutResult) -> Unit = {},
  style: TextStyle = LocalTextStyle.current,
) {
  val textColor = color.takeOrElse { style.color.takeOrElse { JewelTheme.contentColor } }
  val merged =
    LocalTextStyle.current.merge(style)
      .merge(TextStyle(color = textColor, fontSize = fontSize, fontWeight = fontWeight, textAlign = textAlign, lineHeight = lineHeight))
  BasicText(text, modifier, merged, onTextLayout, overflow, softWrap, maxLines)
}

@Composable
fun InfoText(text: String, modifier: Modifier = Modifier, style: TextStyle = LocalTextStyle.current) =
  Text(text, modifier, color = JewelTheme.globalColors.text.info, style = style)

@Composable
fun GroupHeader(text: String, modifier: Modifier = Modifier) {
  Row(modifier, verticalAlignment = Alignment.CenterVertically) {
    Text(text, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.width(8.dp))
    Divider(Orientation.Horizontal, Modifier.weight(1f))
  }
}

@Composable
fun Link(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
  // The link colour is fixed here, whereas Jewel's Link takes its colours from a link style.
  Text(
    text,
    modifier.pointerHoverIcon(PointerIcon.Hand).clickable(role = Role.Button, onClick = onClick),
    color = Color(0xFF2C64D6),
    style = LocalTextStyle.current.copy(textDecoration = TextDecoration.Underline),
  )
}

// ---- Buttons ----

@Composable
private fun ButtonImpl(onClick: () -> Unit, modifier: Modifier, enabled: Boolean, style: ButtonStyle, content: @Composable RowScope.() -> Unit) {
  val interaction = remember { MutableInteractionSource() }
  val hovered by interaction.collectIsHoveredAsState()
  val pressed by interaction.collectIsPressedAsState()
  val focused by interaction.collectIsFocusedAsState()
  val c = style.colors
  val (background, content0, border) =
    when {
      !enabled -> Triple(c.backgroundDisabled, c.contentDisabled, c.borderDisabled)
      pressed -> Triple(c.backgroundPressed, c.contentPressed, c.borderPressed)
      hovered -> Triple(c.backgroundHovered, c.contentHovered, c.borderHovered)
      focused -> Triple(c.backgroundFocused, c.contentFocused, c.borderFocused)
      else -> Triple(c.background, c.content, c.border)
    }
  val shape = RoundedCornerShape(style.metrics.cornerSize)
  Row(
    modifier
      .defaultMinSize(minWidth = 56.dp, minHeight = 24.dp)
      .background(background, shape)
      .border(style.metrics.borderWidth, border, shape)
      .hoverable(interaction, enabled)
      .clickable(interaction, indication = null, enabled = enabled, role = Role.Button, onClick = onClick)
      .padding(style.metrics.padding),
    horizontalArrangement = Arrangement.Center,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    CompositionLocalProvider(LocalContentColor provides content0) { content() }
  }
}

@Composable
fun DefaultButton(
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  style: ButtonStyle = JewelTheme.defaultButtonStyle,
  content: @Composable RowScope.() -> Unit,
) = ButtonImpl(onClick, modifier, enabled, style, content)

@Composable
fun OutlinedButton(
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  style: ButtonStyle = JewelTheme.outlinedButtonStyle,
  content: @Composable RowScope.() -> Unit,
) = ButtonImpl(onClick, modifier, enabled, style, content)

/**
 * Only the enabled, hovered and pressed flags are kept here, whereas Jewel's icon button state
 * also reports focus.
 */
class IconButtonState(val isEnabled: Boolean, val isHovered: Boolean, val isPressed: Boolean)

@Composable
fun IconButton(
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  content: @Composable BoxScope.(IconButtonState) -> Unit,
) {
  val interaction = remember { MutableInteractionSource() }
  val hovered by interaction.collectIsHoveredAsState()
  val pressed by interaction.collectIsPressedAsState()
  // The hover and press backgrounds are fixed translucent blacks here, not colours from an icon
  // button style as in Jewel.
  val background = if (enabled && pressed) Color(0x29000000) else if (enabled && hovered) Color(0x14000000) else Color.Transparent
  Box(
    modifier
      .defaultMinSize(20.dp, 20.dp)
      .background(background, RoundedCornerShape(4.dp))
      .hoverable(interaction, enabled)
      .clickable(interaction, indication = null, enabled = enabled, role = Role.Button, onClick = onClick),
    contentAlignment = Alignment.Center,
  ) {
    val contentColor = if (enabled) JewelTheme.globalColors.text.normal else JewelTheme.globalColors.text.disabled
    CompositionLocalProvider(LocalContentColor provides contentColor) { content(IconButtonState(enabled, hovered, pressed)) }
  }
}

@Composable
fun ActionButton(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, content: @Composable () -> Unit) =
  IconButton(onClick, modifier.padding(2.dp), enabled) { content() }

@Composable
fun Chip(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, content: @Composable RowScope.() -> Unit) {
  val shape = RoundedCornerShape(12.dp)
  Row(
    modifier
      .background(JewelTheme.globalColors.panelBackground, shape)
      .border(1.dp, JewelTheme.globalColors.borders.normal, shape)
      .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
      .padding(horizontal = 8.dp, vertical = 2.dp),
    verticalAlignment = Alignment.CenterVertically,
    content = content,
  )
}

// ---- Icons ----

private val glyphs =
  listOf(
    "close" to "✕", "delete" to "✕", "chevronDown" to "▾", "chevronUp" to "▴", "chevronRight" to "▸", "add" to "+",
    "edit" to "✎", "search" to "⌕", "warning" to "⚠", "error" to "⊗", "check" to "✓", "OK" to "✓", "settings" to "⚙",
    "folder" to "▭", "next" to "↓", "previous" to "↑", "reader" to "¶",
  )

/**
 * Draws the key's SVG when its path is a resource on the class path; otherwise a plain glyph
 * chosen from the path's name (the IDE's own icon set is not served here).
 */
@Composable
fun Icon(
  key: IconKey,
  contentDescription: String?,
  modifier: Modifier = Modifier,
  tint: Color = Color.Unspecified,
  colorFilter: ColorFilter? = null,
) {
  val color = (colorFilter as? BlendModeColorFilter)?.color ?: tint.takeOrElse { JewelTheme.contentColor }
  val density = LocalDensity.current
  val painter =
    remember(key.path, density) {
      IconKey::class.java.classLoader.getResourceAsStream(key.path.removePrefix("/"))?.use { runCatching { loadSvgPainter(it, density) }.getOrNull() }
    }
  val described = if (contentDescription != null) modifier.semantics { this.contentDescription = contentDescription } else modifier
  if (painter != null) {
    Image(painter, contentDescription, described.size(16.dp), colorFilter = colorFilter ?: tint.takeIf { it != Color.Unspecified }?.let { ColorFilter.tint(it) })
    return
  }
  val name = key.path.substringAfterLast('/')
  val glyph = glyphs.firstOrNull { name.contains(it.first, ignoreCase = true) }?.second ?: name.take(1).uppercase()
  Box(described.defaultMinSize(16.dp, 16.dp), contentAlignment = Alignment.Center) {
    BasicText(glyph, style = TextStyle(color = color, fontSize = 12.sp, lineHeight = 14.sp, textAlign = TextAlign.Center))
  }
}

// ---- Tooltip, divider, progress ----

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Tooltip(tooltip: @Composable () -> Unit, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
  TooltipArea(
    tooltip = {
      Box(
        Modifier.background(JewelTheme.globalColors.panelBackground, RoundedCornerShape(4.dp))
          .border(1.dp, JewelTheme.globalColors.borders.normal, RoundedCornerShape(4.dp))
          .padding(horizontal = 8.dp, vertical = 4.dp)
      ) {
        tooltip()
      }
    },
    modifier = modifier,
    content = content,
  )
}

@Composable
fun Divider(
  orientation: Orientation,
  modifier: Modifier = Modifier,
  color: Color = JewelTheme.globalColors.borders.normal,
  thickness: Dp = 1.dp,
) {
  val size = if (orientation == Orientation.Horizontal) Modifier.height(thickness) else Modifier.width(thickness)
  Box(modifier.then(size).background(color))
}

@Composable
fun CircularProgressIndicator(modifier: Modifier = Modifier, style: CircularProgressStyle = JewelTheme.circularProgressStyle) =
  Spinner(modifier.size(16.dp), style.color)

@Composable
fun CircularProgressIndicatorBig(modifier: Modifier = Modifier, style: CircularProgressStyle = JewelTheme.circularProgressStyle) =
  Spinner(modifier.size(32.dp), style.color)

@Composable
private fun Spinner(modifier: Modifier, color: Color) {
  // An arc turning once a second stands in for Jewel's frame-based spinner, and only the style's
  // colour is read here.
  val angle by rememberInfiniteTransition().animateFloat(0f, 360f, infiniteRepeatable(tween(1000, easing = LinearEasing)))
  Canvas(modifier) {
    val stroke = size.minDimension / 8
    drawArc(color, angle, 270f, false, Offset(stroke / 2, stroke / 2), size.copy(size.width - stroke, size.height - stroke), style = Stroke(stroke, cap = StrokeCap.Round))
  }
}

// ---- Toggles ----

@Composable
fun Checkbox(checked: Boolean, onCheckedChange: (Boolean) -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
  val colors = JewelTheme.globalColors
  // The checked fill is a fixed blue here, whereas Jewel's Checkbox takes its look from a checkbox
  // style.
  val accent = if (enabled) Color(0xFF3A73E8) else colors.text.disabled
  val shape = RoundedCornerShape(3.dp)
  Box(
    modifier
      .toggleable(checked, enabled = enabled, role = Role.Checkbox, onValueChange = onCheckedChange)
      .size(16.dp)
      .background(if (checked) accent else Color.White, shape)
      .border(1.dp, if (checked) accent else colors.borders.normal, shape),
    contentAlignment = Alignment.Center,
  ) {
    if (checked) BasicText("✓", style = TextStyle(color = Color.White, fontSize = 11.sp, lineHeight = 12.sp))
  }
}

@Composable
private fun RadioMark(selected: Boolean, enabled: Boolean) {
  val accent = if (enabled) Color(0xFF3A73E8) else JewelTheme.globalColors.text.disabled
  Box(
    Modifier.size(16.dp).background(Color.White, CircleShape).border(1.dp, if (selected) accent else JewelTheme.globalColors.borders.normal, CircleShape),
    contentAlignment = Alignment.Center,
  ) {
    if (selected) Box(Modifier.size(8.dp).background(accent, CircleShape))
  }
}

@Composable
fun RadioButton(selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
  Box(modifier.selectable(selected, enabled = enabled, role = Role.RadioButton, onClick = onClick)) { RadioMark(selected, enabled) }
}

@Composable
fun RadioButtonRow(text: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
  Row(
    modifier.selectable(selected, enabled = enabled, role = Role.RadioButton, onClick = onClick),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    RadioMark(selected, enabled)
    Spacer(Modifier.width(8.dp))
    Text(text, color = if (enabled) Color.Unspecified else JewelTheme.globalColors.text.disabled)
  }
}

// ---- Text area ----

@Composable
fun TextArea(
  state: TextFieldState,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  placeholder: @Composable (() -> Unit)? = null,
  undecorated: Boolean = false,
  decorationBoxModifier: Modifier = Modifier,
) {
  val colors = JewelTheme.textAreaStyle.colors
  val shape = RoundedCornerShape(4.dp)
  val frame = if (undecorated) modifier else modifier.background(colors.background, shape).border(1.dp, colors.border, shape)
  BasicTextField(
    state = state,
    modifier = frame,
    enabled = enabled,
    textStyle = JewelTheme.defaultTextStyle.copy(color = if (enabled) colors.content else colors.placeholder),
    cursorBrush = SolidColor(colors.content),
    decorator = { innerTextField ->
      Box(decorationBoxModifier.padding(if (undecorated) 0.dp else 4.dp)) {
        if (state.text.isEmpty() && placeholder != null) {
          CompositionLocalProvider(LocalContentColor provides colors.placeholder) { placeholder() }
        }
        innerTextField()
      }
    },
  )
}
