// Stand-in for Jewel's dropdown menu and horizontal split layout, drawn with Compose foundation.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.max
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import java.awt.Cursor
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.Orientation

// ---- Dropdown ----

/** Collects the items of a dropdown's menu. */
class MenuScope internal constructor() {
  internal class Item(val selected: Boolean, val enabled: Boolean, val onClick: (() -> Unit)?, val content: @Composable () -> Unit)

  internal val items = mutableListOf<Item>()

  fun selectableItem(selected: Boolean, onClick: () -> Unit, enabled: Boolean = true, content: @Composable () -> Unit) {
    items += Item(selected, enabled, onClick, content)
  }

  fun passiveItem(content: @Composable () -> Unit) {
    items += Item(false, false, null, content)
  }
}

/** A box showing [content] and a chevron; a click opens the menu, picking an item closes it. */
@Composable
fun Dropdown(
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  menuModifier: Modifier = Modifier,
  menuContent: MenuScope.() -> Unit,
  content: @Composable BoxScope.() -> Unit,
) {
  var expanded by remember { mutableStateOf(false) }
  var height by remember { mutableIntStateOf(0) }
  val colors = JewelTheme.globalColors
  val shape = RoundedCornerShape(4.dp)
  Box(modifier) {
    Row(
      Modifier.onSizeChanged { height = it.height }
        .border(1.dp, if (expanded) colors.borders.focused else colors.borders.normal, shape)
        .clickable(enabled = enabled) { expanded = !expanded }
        .padding(horizontal = 8.dp, vertical = 4.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Box(Modifier.weight(1f, fill = false), content = content)
      Spacer(Modifier.width(4.dp))
      Text("▾", color = if (enabled) colors.text.normal else colors.text.disabled)
    }
    if (expanded) {
      val items = MenuScope().apply(menuContent).items
      // The popup here has no arrow-key navigation between items, unlike Jewel's menus, and closes
      // only on dismissal or a click on an enabled selectable item.
      Popup(offset = IntOffset(0, height), onDismissRequest = { expanded = false }, properties = PopupProperties(focusable = true)) {
        Column(menuModifier.background(colors.toolwindowBackground, shape).border(1.dp, colors.borders.normal, shape).padding(vertical = 4.dp)) {
          items.forEach { item ->
            val onClick = item.onClick
            val row =
              if (onClick == null) Modifier.fillMaxWidth()
              else
                Modifier.fillMaxWidth()
                  .background(if (item.selected) Color(0xFFDCE3F0) else Color.Transparent)
                  .clickable(enabled = item.enabled) {
                    expanded = false
                    onClick()
                  }
                  .padding(horizontal = 8.dp, vertical = 4.dp)
            Box(row) { item.content() }
          }
        }
      }
    }
  }
}

// ---- Split layout ----

class SplitLayoutState(splitFraction: Float) {
  var splitFraction by mutableFloatStateOf(splitFraction)
}

@Composable fun rememberSplitLayoutState(initialSplitFraction: Float = 0.5f) = remember { SplitLayoutState(initialSplitFraction) }

/** Two panes side by side; dragging the divider moves the split, within each pane's minimum width. */
@Composable
fun HorizontalSplitLayout(
  first: @Composable () -> Unit,
  second: @Composable () -> Unit,
  modifier: Modifier = Modifier,
  firstPaneMinWidth: Dp = 0.dp,
  secondPaneMinWidth: Dp = 0.dp,
  state: SplitLayoutState = rememberSplitLayoutState(),
) {
  BoxWithConstraints(modifier) {
    val total = maxWidth
    val totalPx = with(LocalDensity.current) { total.toPx() }
    val firstWidth = (total * state.splitFraction).coerceIn(firstPaneMinWidth, max(firstPaneMinWidth, total - secondPaneMinWidth))
    val drag = rememberDraggableState { delta -> if (totalPx > 0) state.splitFraction = (state.splitFraction + delta / totalPx).coerceIn(0f, 1f) }
    Row(Modifier.fillMaxSize()) {
      Box(Modifier.width(firstWidth).fillMaxHeight()) { first() }
      Box(
        Modifier.width(5.dp).fillMaxHeight()
          .pointerHoverIcon(PointerIcon(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR)))
          .draggable(drag, androidx.compose.foundation.gestures.Orientation.Horizontal),
        contentAlignment = Alignment.Center,
      ) {
        Divider(Orientation.Vertical, Modifier.fillMaxHeight())
      }
      Box(Modifier.weight(1f).fillMaxHeight()) { second() }
    }
  }
}
