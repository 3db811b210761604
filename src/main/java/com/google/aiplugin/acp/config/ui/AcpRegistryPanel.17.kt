package com.google.aiplugin.acp.config.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.sp
import com.google.aiplugin.acp.AcpHostBundle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Text
import kotlin.math.roundToInt

/** Value field decoration for an env row: shows a placeholder while the value is empty. */
@Composable
private fun envValueBox(entry: EnvRowState, inner: @Composable () -> Unit) {
    Box {
        // Box draws children in order, so the placeholder sits under the text field drawn by
        // inner.
        if (entry.value.isEmpty()) {
            Text(
                AcpHostBundle.message("acp.env.value.placeholder"),
                color = JewelTheme.globalColors.text.disabled,
                fontSize = 12.sp,
            )
        }
        inner()
    }
}

/** Appends an empty env row, focuses its key field and scrolls the list down. */
private fun addEnvRow(
    envEntries: SnapshotStateList<EnvRowState>,
    scope: CoroutineScope,
    nextId: MutableLongState,
    focusTarget: MutableState<FocusRequester?>,
    scrollState: ScrollState,
) {
    // The row takes the current counter value and the counter moves on, so each new row gets a
    // distinct id.
    val row = EnvRowState(nextId.longValue, "", "", "")
    nextId.longValue += 1L
    envEntries += row
    // Only the requester is stored here, because the new row has not been composed yet when this
    // runs.
    focusTarget.value = row.keyFocusRequester
    // animateScrollTo suspends, so it runs in the given scope and this function returns at once.
    scope.launch { scrollState.animateScrollTo(scrollState.maxValue) }
}

/**
 * Records the row height while the row is not being dragged, so a dragged frame does not feed
 * the measure.
 */
private fun onArgRowPositioned(isDragged: Boolean, itemHeightPx: MutableFloatState, coords: LayoutCoordinates) {
    // A zero height comes from a row not yet laid out; skipping it keeps the stored height
    // positive.
    if (!isDragged && coords.size.height > 0) {
        setArgItemHeightPx(itemHeightPx, coords.size.height.toFloat())
    }
}

/** Vertical offset of an argument row: follows the drag while dragged, otherwise none. */
private fun Density.argDragOffset(isDragged: Boolean, dragOffsetY: MutableFloatState): IntOffset =
    IntOffset(x = 0, y = if (isDragged) argDragOffsetY(dragOffsetY).roundToInt() else 0)

private fun setDragHandleSemantics(semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = AcpHostBundle.message("acp.args.drag.handle")
}

private fun onArgValueChanged(entry: ArgRowState, newValue: String) {
    entry.value = newValue
}

/** Value field decoration for an argument row: shows a placeholder while the value is empty. */
@Composable
private fun argValueBox(entry: ArgRowState, inner: @Composable () -> Unit) {
    Box {
        // Drawn first so the editable field from inner paints on top of the placeholder.
        if (entry.value.isEmpty()) {
            Text(
                AcpHostBundle.message("acp.args.placeholder"),
                color = JewelTheme.globalColors.text.disabled,
                fontSize = 12.sp,
            )
        }
        inner()
    }
}

private fun nextIdValue(delegate: MutableLongState): Long {
    return delegate.longValue
}

private fun setNextIdValue(delegate: MutableLongState, value: Long) {
    delegate.longValue = value
}

private fun isLoadingValue(delegate: MutableState<Boolean>): Boolean {
    return delegate.value
}

fun setIsLoadingValue(delegate: MutableState<Boolean>, value: Boolean) {
    delegate.value = value
}

private fun focusTargetValue(delegate: MutableState<FocusRequester?>): FocusRequester? {
    return delegate.value
}

private fun setFocusTargetValue(delegate: MutableState<FocusRequester?>, value: FocusRequester?) {
    delegate.value = value
}

private fun suggestedKeysValue(delegate: State<List<String>>): List<String> {
    return delegate.value
}

private fun hasAnyErrorValue(delegate: State<Boolean>): Boolean {
    return delegate.value
}
