package com.google.aiplugin.acp.config.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.google.aiplugin.acp.config.AcpRegistryEntry
import org.jetbrains.jewel.foundation.theme.JewelTheme

// Search field above the agent list. Keys: Alt+Delete/Backspace removes the selected
// agent when the query is empty, Escape clears the query, Up/Down move the selection.
@Composable
private fun SearchHeader(
    query: String,
    onQueryChange: (String) -> Unit,
    isFetching: Boolean,
    filteredAgents: List<AcpRegistryEntry>,
    selectedAgent: AcpRegistryEntry?,
    onSelectedAgentChange: (AcpRegistryEntry) -> Unit,
    focusRequester: FocusRequester,
    modifier: Modifier = Modifier,
    onDeleteAgent: ((AcpRegistryEntry) -> Unit)? = null,
) {
    // Keys go through onPreviewKeyEvent, which runs before the text field's own handling.
    // Returning true stops the field from editing or moving the cursor.
    BasicTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = modifier
            .fillMaxWidth()
            .focusRequester(focusRequester)
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                if (event.key == Key.Delete) {
                    // Alt and an empty query are both needed, so plain Delete and Backspace still
                    // edit the text.
                    if (query.isEmpty() && selectedAgent != null && onDeleteAgent != null && event.isAltPressed) {
                        onDeleteAgent(selectedAgent)
                        return@onPreviewKeyEvent true
                    }
                    false  // Let TextField handle Delete (forward delete)
                } else if (event.key == Key.Backspace) {
                    if (query.isEmpty() && selectedAgent != null && onDeleteAgent != null && event.isAltPressed) {
                        onDeleteAgent(selectedAgent)
                        return@onPreviewKeyEvent true
                    }
                    false  // Let TextField handle Backspace normally
                } else if (event.key == Key.Escape) {
                    // Escape with an empty query is left unconsumed so enclosing handlers can
                    // still receive it.
                    if (query.isNotEmpty()) {
                        onQueryChange("")
                        return@onPreviewKeyEvent true
                    }
                    false
                } else if (event.key == Key.DirectionDown) {
                    if (filteredAgents.isEmpty()) return@onPreviewKeyEvent false
                    // Agents are matched by id, so a selection hidden by the current filter gives
                    // -1 and Down jumps to the first item.
                    val index = filteredAgents.indexOfFirst { it.id == selectedAgent?.id }
                    // Clamped to the last item. With 3 agents and index 2, nextIndex stays 2, so
                    // the check below fails and the key is not consumed.
                    val nextIndex = if (selectedAgent == null || index == -1) 0 else minOf(index + 1, filteredAgents.size - 1)
                    if (nextIndex in filteredAgents.indices && filteredAgents[nextIndex] != selectedAgent) {
                        onSelectedAgentChange(filteredAgents[nextIndex])
                        true
                    } else false
                } else if (event.key == Key.DirectionUp) {
                    if (filteredAgents.isEmpty()) return@onPreviewKeyEvent false
                    val index = filteredAgents.indexOfFirst { it.id == selectedAgent?.id }
                    // Up from the first item, or with a selection missing from the filtered list
                    // (index -1), does nothing and passes the key on. Down in that second case
                    // starts again at item 0.
                    if (index > 0) {
                        onSelectedAgentChange(filteredAgents[index - 1])
                        true
                    } else false
                } else false
            }
            .background(JewelTheme.globalColors.panelBackground)
            .border(1.dp, JewelTheme.globalColors.borders.normal)
            .padding(8.dp),
        singleLine = true,
        textStyle = TextStyle(
            color = JewelTheme.globalColors.text.normal,
        ),
        cursorBrush = SolidColor(JewelTheme.globalColors.text.normal),
        decorationBox = { innerTextField ->
            searchHeaderContent(isFetching, query, onQueryChange, focusRequester, innerTextField)
        },
    )
}
