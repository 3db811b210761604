package com.google.aiplugin.acp.config.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.google.aiplugin.acp.AcpHostBundle
import java.awt.Cursor
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * Displays a styled dialog popup to properly type command line arguments with Drag-and-drop order reordering and Enter-key acceleration.
 */
@Composable
private fun AcpArgumentsEditorDialog(
    agentId: String,
    agentName: String,
    initialArgs: List<String>,
    onSave: (List<String>) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Initial rows take ids 0 to size-1, and the add button hands out nextArgId + 1, so ids stay
    // unique within one agentId. With three initial arguments the ids are 0, 1 and 2, and the
    // first added row gets 4. This id counter and argsList reset only when agentId changes, not
    // when initialArgs does.
    val nextArgId = remember(agentId) { mutableLongStateOf(initialArgs.size.toLong()) }
    val argsList = remember(agentId) {
        mutableStateListOf<ArgRowState>().also { list ->
            initialArgs.forEachIndexed { index, text ->
                list.add(ArgRowState(index.toLong(), text))
            }
        }
    }
    val pendingFocusFieldId = remember { mutableStateOf<FocusRequester?>(null) }
    val dialogFocusRequester = remember { FocusRequester() }
    val scrollState = rememberScrollState()
    val scope = rememberCoroutineScope()

    // Drag-and-drop reordering states
    val draggedItemId = remember { mutableStateOf<Long?>(null) }
    val dragOffsetY = remember { mutableFloatStateOf(0f) }
    // Until a row has been measured, swaps use a 40px threshold.
    val itemHeightPx = remember { mutableFloatStateOf(40f) } // default until a row has been measured

    // Focusing the dialog box on first show gives key events a focused target, so Escape works
    // before any field is focused.
    LaunchedEffect(Unit) {
        dialogFocusRequester.requestFocus()
    }

    // The effect is keyed on the requester. Setting it back to null restarts the effect, which
    // then does nothing.
    LaunchedEffect(pendingFocusFieldId.value) {
        val requester = pendingFocusFieldId.value
        if (requester != null) {
            yield() // yield lets the Compose UI tree complete composition before registering focus
            // A request made before the new field is attached can throw. runCatching drops that
            // failure instead of ending the effect, and the row just stays unfocused.
            runCatching { requester.requestFocus() }
            pendingFocusFieldId.value = null // Clear the pending focus request
        }
    }

    // Entries are trimmed and blank ones dropped, so an empty or all-blank list saves as an empty
    // list. onSave runs before onClose.
    val onSaveAction = {
        val filtered = argsList.map { it.value.trim() }.filter { it.isNotEmpty() }
        onSave(filtered)
        onClose()
    }

    // Modal Backdrop Container
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.4f))
            .onPreviewKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
                    // This preview handler sits on the backdrop, so it runs before the focused
                    // text field sees the key. Escape therefore closes from anywhere in the
                    // dialog, without saving.
                    onClose()
                    true
                } else false
            }
            .clickable(onClick = onClose),
        contentAlignment = Alignment.Center,
    ) {
        // Centered Modal Dialog Wrapper (prevents mouse click pass-through)
        val dialogClickInteractionSource = remember { MutableInteractionSource() }
        // The no-op clickable consumes clicks inside the dialog so they never reach the backdrop's
        // clickable, which would close it.
        Box(
            modifier = Modifier
                .width(520.dp)
                .focusRequester(dialogFocusRequester)
                .focusable()
                .clickable(interactionSource = dialogClickInteractionSource, indication = null) { }
                .background(JewelTheme.globalColors.panelBackground)
                .border(1.dp, JewelTheme.globalColors.borders.normal)
                .padding(16.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Column {
                // Header
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = AcpHostBundle.message("acp.args.editor.title", agentName),
                        style = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Bold),
                    )
                    val closeKey: IconKey = AllIconsKeys.Actions.Close
                    val cancelText = AcpHostBundle.message("acp.button.cancel")
                    Icon(
                        key = closeKey,
                        contentDescription = cancelText,
                        modifier = Modifier
                            .size(16.dp)
                            .clickable(onClickLabel = AcpHostBundle.message("acp.button.cancel")) {
                                onClose()
                            },
                    )
                }

                Spacer(Modifier.height(12.dp))

                // List of arguments
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 260.dp)
                        .verticalScroll(scrollState),
                ) {
                    // With no rows a hint is shown, and saving passes an empty list.
                    if (argsList.isEmpty()) {
                        Text(
                            text = AcpHostBundle.message("acp.args.no.arguments"),
                            modifier = Modifier.padding(vertical = 8.dp),
                            color = JewelTheme.globalColors.text.disabled,
                            style = TextStyle(fontSize = 12.sp),
                        )
                    } else {
                        // Rows are keyed by id, so each row's text field, focus requester and drag
                        // gesture stay with the row when it moves, not with its position.
                        argsList.forEachIndexed { index, rowState ->
                            key(rowState.id) {
                                val isDragged = draggedItemId.value == rowState.id
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 3.dp)
                                        .onGloballyPositioned { coords ->
                                            if (!isDragged) {
                                                // Every non-dragged row overwrites this, so it holds
                                                // the latest measured row height; the dragged row is
                                                // skipped while it is offset. The size is taken
                                                // inside the 3dp vertical padding.
                                                itemHeightPx.floatValue = coords.size.height.toFloat()
                                            }
                                        }
                                        .zIndex(if (isDragged) 1f else 0f)
                                        .offset {
                                            // The offset is read inside the lambda, so a drag
                                            // moves the row during layout. zIndex raises the
                                            // dragged row so it draws over its neighbours.
                                            IntOffset(
                                                x = 0,
                                                y = if (isDragged) dragOffsetY.floatValue.roundToInt() else 0
                                            )
                                        }
                                        .background(if (isDragged) JewelTheme.globalColors.panelBackground else Color.Transparent)
                                        .border(1.dp, if (isDragged) JewelTheme.globalColors.borders.focused else Color.Transparent),
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // Drag Handle element
                                    Box(
                                        modifier = Modifier
                                            .size(24.dp)
                                            .semantics {
                                                contentDescription = "Drag handle to reorder argument"
                                            }
                                            .pointerHoverIcon(PointerIcon(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR)))
                                            .pointerInput(rowState.id) {
                                                detectDragGestures(
                                                    onDragStart = {
                                                        draggedItemId.value = rowState.id
                                                        dragOffsetY.floatValue = 0f
                                                    },
                                                    onDragEnd = {
                                                        draggedItemId.value = null
                                                        dragOffsetY.floatValue = 0f
                                                    },
                                                    onDragCancel = {
                                                        draggedItemId.value = null
                                                        dragOffsetY.floatValue = 0f
                                                    },
                                                    onDrag = { change, dragAmount ->
                                                        change.consume()
                                                        dragOffsetY.floatValue += dragAmount.y

                                                        // Auto swap threshold check based on item heights
                                                        val currentIndex = argsList.indexOfFirst { it.id == rowState.id }
                                                        if (currentIndex != -1) {
                                                            // The 24px floor keeps a tiny or zero measured
                                                            // height from swapping on every small move. At most
                                                            // one swap happens per drag event.
                                                            val threshold = itemHeightPx.floatValue.coerceAtLeast(24f)
                                                            // The row is found by id on every event because its
                                                            // position changes during the gesture. At either end
                                                            // no swap happens and the offset keeps growing.
                                                            if (dragOffsetY.floatValue > threshold && currentIndex < argsList.size - 1) {
                                                                // The removeAt argument runs before add, so the
                                                                // insert index refers to the shortened list. With
                                                                // [A, B, C] and A at 0, removeAt(0) leaves [B, C]
                                                                // and add(1, A) gives [B, A, C].
                                                                argsList.add(currentIndex + 1, argsList.removeAt(currentIndex))
                                                                // Taking one threshold off keeps the row under the
                                                                // pointer after it jumps a slot. With a 40px
                                                                // threshold and a 45px offset, the row moves down
                                                                // one place and keeps a 5px offset.
                                                                dragOffsetY.floatValue -= threshold
                                                            } else if (dragOffsetY.floatValue < -threshold && currentIndex > 0) {
                                                                argsList.add(currentIndex - 1, argsList.removeAt(currentIndex))
                                                                dragOffsetY.floatValue += threshold
                                                            }
                                                        }
                                                    }
                                                )
                                            }
                                            .padding(horizontal = 4.dp),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        Text(
                                            text = "⠿", // Unicode drag handle character
                                            color = if (isDragged) JewelTheme.globalColors.text.normal else JewelTheme.globalColors.text.disabled,
                                            fontSize = 14.sp,
                                            fontWeight = FontWeight.Bold,
                                        )
                                    }

                                    // Up/Down arrow reordering buttons
                                    Column(
                                        modifier = Modifier.padding(end = 4.dp),
                                        verticalArrangement = Arrangement.Center,
                                        horizontalAlignment = Alignment.CenterHorizontally,
                                    ) {
                                        val upKey: IconKey = AllIconsKeys.General.ChevronUp
                                        Icon(
                                            key = upKey,
                                            contentDescription = AcpHostBundle.message("acp.args.move.up"),
                                            modifier = Modifier
                                                .size(12.dp)
                                                .clickable(enabled = index > 0) {
                                                    // index is the position from the last composition.
                                                    // The check repeats the enabled guard, so the first
                                                    // row never moves up.
                                                    if (index > 0) argsList.add(index - 1, argsList.removeAt(index))
                                                }
                                        )
                                        val downKey: IconKey = AllIconsKeys.General.ChevronDown
                                        Icon(
                                            key = downKey,
                                            contentDescription = AcpHostBundle.message("acp.args.move.down"),
                                            modifier = Modifier
                                                .size(12.dp)
                                                .clickable(enabled = index < argsList.size - 1) {
                                                    // Same guard for the last row, which never moves
                                                    // down.
                                                    if (index < argsList.size - 1) argsList.add(index + 1, argsList.removeAt(index))
                                                }
                                        )
                                    }

                                    // Editable text entry field
                                    BasicTextField(
                                        value = rowState.value,
                                        onValueChange = { rowState.value = it },
                                        modifier = Modifier
                                            .weight(1f)
                                            .focusRequester(rowState.focusRequester)
                                            .onPreviewKeyEvent { event ->
                                                if (event.type == KeyEventType.KeyDown && (event.key == Key.Enter || event.key == Key.NumPadEnter)) {
                                                    // Enter or keypad Enter in any field saves and
                                                    // closes. Returning true keeps the key from reaching
                                                    // the field.
                                                    onSaveAction()
                                                    true
                                                } else false
                                            }
                                            .background(JewelTheme.globalColors.panelBackground)
                                            .border(1.dp, JewelTheme.globalColors.borders.normal)
                                            .padding(6.dp),
                                        textStyle = TextStyle(
                                            color = JewelTheme.globalColors.text.normal,
                                            fontSize = 12.sp
                                        ),
                                        singleLine = true,
                                        cursorBrush = SolidColor(JewelTheme.globalColors.text.normal),
                                        decorationBox = { innerTextField ->
                                            if (rowState.value.isEmpty()) {
                                                Text(
                                                    text = AcpHostBundle.message("acp.args.placeholder"),
                                                    color = JewelTheme.globalColors.text.disabled,
                                                    fontSize = 12.sp,
                                                )
                                            }
                                            innerTextField()
                                        }
                                    )

                                    Spacer(Modifier.width(6.dp))

                                    // Delete editor item button
                                    val removeIconObj: IconKey = AllIconsKeys.Actions.Close
                                    val removeContDesc = AcpHostBundle.message("acp.button.remove.entry")
                                    Icon(
                                        key = removeIconObj,
                                        contentDescription = removeContDesc,
                                        modifier = Modifier
                                            .size(16.dp)
                                            .clickable(onClickLabel = AcpHostBundle.message("acp.button.remove.entry")) {
                                                // The other rows keep their ids and nextArgId is not
                                                // lowered, so a later add never reuses the removed
                                                // id.
                                                argsList.remove(rowState)
                                            }
                                            .padding(2.dp)
                                    )
                                }
                            }
                        }
                    }
                }

                Spacer(Modifier.height(12.dp))

                // Footer Control Layer
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The new row's focus goes through pendingFocusFieldId because its field is
                    // not composed yet when this click runs.
                    OutlinedButton(
                        onClick = {
                            val newId = nextArgId.longValue + 1
                            val newRow = ArgRowState(newId, "")
                            argsList.add(newRow)
                            nextArgId.longValue = newId
                            pendingFocusFieldId.value = newRow.focusRequester // focus the new row once it is composed

                            scope.launch {
                                // Scrolls to 50px short of the bottom, never below 0. A maxValue
                                // of 300 gives 250, and a maxValue of 20 gives 0.
                                val maxScroll = (scrollState.maxValue - 50).coerceAtLeast(0).toFloat()
                                scrollState.scrollTo(maxScroll.roundToInt())
                            }
                        },
                    ) {
                        Text(AcpHostBundle.message("acp.args.button.add"))
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = onClose) {
                            Text(AcpHostBundle.message("acp.button.cancel"))
                        }
                        DefaultButton(onClick = onSaveAction) {
                            Text(AcpHostBundle.message("acp.button.save"))
                        }
                    }
                }
            }
        }
    }
}
