/*
 * Renders a two-pane skills view, with a sidebar of skill nodes on the left and details for the
 * selected skill on the right. Data comes in read-only through SkillPanelUiState. Each user action
 * becomes a SkillPanelEvent passed up through onEvent, so the panel holds no skill data of its
 * own.
 */
package com.google.studiobot.ui.skills

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.HorizontalSplitLayout
import org.jetbrains.jewel.ui.component.rememberSplitLayoutState

/**
 * Selection, toggles and other changes only show once the caller handles the event and passes in a
 * new state.
 */
@Composable
fun SkillsPanel(state: SkillPanelUiState, onEvent: (SkillPanelEvent) -> Unit, modifier: Modifier = Modifier) {
    // Remembered across recompositions, so each skill's saved details-pane state survives
    // switching away and back.
    val saveableStateHolder = rememberSaveableStateHolder()
    // The sidebar starts at 0.3 of the width, and the panes keep at least 200 dp and 300 dp. For
    // example, a 1000 dp panel opens with 300 dp for the sidebar and 700 dp for details.
    HorizontalSplitLayout(
        first = {
            SkillsSidebar(
                nodes = state.nodes,
                selectedSkill = state.selectedSkill,
                onNodeSelected = { skill -> onEvent(SkillPanelEvent.SelectSkill(skill)) },
                onFileClick = { file -> onEvent(SkillPanelEvent.OpenFile(file)) },
                modifier = Modifier.fillMaxSize()
            )
        },
        second = {
            val node = state.selectedSkill
            val currentMarkdownContent = state.selectedSkillMarkdownContent
            Box(Modifier.fillMaxSize()) {
                // Keeps per-skill UI state apart; falls back to a shared key when nothing is selected.
                saveableStateHolder.SaveableStateProvider(key = node?.name ?: "empty_state") {
                    // Each callback does nothing when no skill is selected, so SkillDetails can
                    // invoke them without emitting an event.
                    SkillDetails(
                        node = node,
                        markdownContent = currentMarkdownContent,
                        onToggleSkill = { node?.let { onEvent(SkillPanelEvent.ToggleSkill(it)) } },
                        onSelectScopeOption = { scope -> node?.let { onEvent(SkillPanelEvent.SelectSkillScopeOption(it, scope)) } },
                        onUninstallSkill = { node?.let { onEvent(SkillPanelEvent.UninstallSkill(it)) } }
                    )
                }
            }
        },
        firstPaneMinWidth = 200.dp,
        secondPaneMinWidth = 300.dp,
        state = rememberSplitLayoutState(0.3f),
        modifier = modifier.fillMaxSize().background(JewelTheme.globalColors.toolwindowBackground),
    )
}
