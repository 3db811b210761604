/*
 * Compose modifiers and a badge style the change-review UI: card frames, row highlights for
 * selection and hover, a delayed hover signal, and an importance label. The card modifiers take
 * their defaults from ChangeReviewColors.Card, and suggestionCardStyle reuses sectionCardStyle
 * with the tool-window background and no padding. hoverDebounce runs a pointer-event loop that
 * reports hover only after a wait. getBlendedBackgroundColor derives an editor background color
 * from a diff attribute, resolved only when the color is used.
 */
package com.google.tools.aiplugin.editor.changereview.editor.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.google.tools.aiplugin.editor.changereview.ChangeReviewBundle
import com.google.tools.aiplugin.editor.changereview.model.Importance
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.ui.ColorUtil
import com.intellij.ui.JBColor

import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.typography

@Composable
internal fun Modifier.sectionCardStyle(
  shape: Shape = ChangeReviewColors.Card.shape,
  borderWidth: Dp = ChangeReviewColors.Card.borderWidth,
  borderColor: Color = ChangeReviewColors.Card.borderColor,
  backgroundColor: Color = ChangeReviewColors.Card.backgroundColor,
  padding: PaddingValues = ChangeReviewColors.Card.padding,
): Modifier {
  // Background and border come before padding, so they cover the full bounds. Clip then cuts
  // content to the shape, and padding insets only the content.
  return this
    .background(backgroundColor, shape)
    .border(borderWidth, borderColor, shape)
    .clip(shape)
    .padding(padding)
}

@Composable
internal fun Modifier.itemRowBackground(
  isSelected: Boolean,
  isHovered: Boolean,
  defaultColor: Color = Color.Transparent,
): Modifier {
  val backgroundColor =
    when {
      isSelected -> JewelTheme.globalColors.outlines.focused.copy(alpha = 0.2f)
      isHovered -> JewelTheme.globalColors.borders.normal.copy(alpha = 0.1f)
      else -> defaultColor
    }
  return this.background(backgroundColor)
}

@Composable
internal fun Modifier.suggestionCardStyle(): Modifier {
  return this.sectionCardStyle(
    backgroundColor = JewelTheme.globalColors.toolwindowBackground,
    padding = PaddingValues(0.dp),
  )
}

/** Reports a hover only after the pointer has stayed over the element for [delayMillis]. */
@Composable
internal fun Modifier.hoverDebounce(
  key: Any? = Unit,
  delayMillis: Long = 350,
  onHoverChanged: (Boolean) -> Unit,
): Modifier {
  // The pointer loop runs for a long time, so it reads the latest callback through this state
  // rather than restarting whenever the lambda changes.
  val currentOnHoverChanged by rememberUpdatedState(onHoverChanged)
  // A new key restarts the block, which cancels any pending timer and resets the local hover
  // state.
  return this.pointerInput(key) {
    coroutineScope {
      var job: Job? = null
      var isHovered = false
      awaitPointerEventScope {
        while (true) {
          val event = awaitPointerEvent()
          if (event.type == androidx.compose.ui.input.pointer.PointerEventType.Enter) {
            // Enter starts a timer. If Exit arrives before delayMillis (350 ms by default), the
            // timer is cancelled and nothing is reported.
            isHovered = false
            job = launch {
              delay(delayMillis)
              isHovered = true
              currentOnHoverChanged(true)
            }
          } else if (event.type == androidx.compose.ui.input.pointer.PointerEventType.Exit) {
            job?.cancel()
            // False is sent only after true was sent, so the caller always gets paired reports.
            if (isHovered) {
              isHovered = false
              currentOnHoverChanged(false)
            }
          }
        }
      }
    }
  }
}

internal fun getBlendedBackgroundColor(scheme: EditorColorsScheme, diffColorKey: TextAttributesKey): JBColor {
  // The scheme is read only when the color is used. requireNotNull throws if the key has no
  // background color.
  return JBColor.lazy {
    val accent = requireNotNull(scheme.getAttributes(diffColorKey)?.backgroundColor)
    // Each channel is 75% default background and 25% accent. For example, 255 and 55 mix to about
    // 205.
    ColorUtil.mix(scheme.defaultBackground, accent, 0.25)
  }
}

@Composable
internal fun ImportanceBadge(importance: Importance) {
  // Each importance level maps to a theme text color and a localized label.
  val (tint, levelText) =
    when (importance) {
      Importance.TRIVIAL ->
        JewelTheme.globalColors.text.disabled to ChangeReviewBundle.message("change.review.importance.trivial")
      Importance.MINOR ->
        JewelTheme.globalColors.text.info to ChangeReviewBundle.message("change.review.importance.minor")
      Importance.MODERATE ->
        JewelTheme.globalColors.text.warning to ChangeReviewBundle.message("change.review.importance.moderate")
      Importance.MAJOR ->
        JewelTheme.globalColors.text.error to ChangeReviewBundle.message("change.review.importance.major")
    }
  val shape = RoundedCornerShape(4.dp)
  // The same tint at 15% alpha fills the chip behind the text.
  val backgroundColor = tint.copy(alpha = 0.15f)
  val style = JewelTheme.typography.labelTextStyle.copy(fontSize = 10.sp, fontWeight = FontWeight.Medium)
  Text(
    text = levelText,
    modifier = Modifier
      .clip(shape)
      .background(backgroundColor, shape)
      .padding(horizontal = 4.dp, vertical = 2.dp)
      .semantics { contentDescription = levelText },
    color = tint,
    style = style,
  )
}
