/*
 * Renders one row of a lazy list of registry agents: it takes the agent at the given index, works
 * out selection, update and version state from the shared MutableState holders, and draws an
 * AgentRow followed by a full-width divider. Clicking a row runs SelectRegistryAgent, which writes
 * the shared selection state and requests focus, so rows that read that state see the change when
 * they recompose.
 */
package com.google.aiplugin.acp.config.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

import com.google.aiplugin.acp.config.AcpAgentInstaller
import com.google.aiplugin.acp.config.AcpRegistryEntry
import com.google.aiplugin.acp.config.AcpServers
import com.google.aiplugin.acp.ui.AcpHostUi

import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Divider

internal class AcpRegistryAgentItem(
    private val items: List<AcpRegistryEntry>,
    private val localConfig: AcpServers?,
    private val selectedRegistryAgent: MutableState<AcpRegistryEntry?>,
    private val updateAvailableAgents: MutableState<Set<String>>,
    private val isPanelFocused: MutableState<Boolean>,
    private val focusRequester: FocusRequester,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be below items.size, because items[index] throws otherwise.
        val agent = items[index]
        val selectedAgent = selectedRegistryAgent.value
        // Compares ids rather than whole entries, so an entry with the same id from a refreshed
        // list still shows as selected.
        val isSelected = selectedAgent?.id == agent.id
        val isUpdateAvailable =
            updateAvailableAgents.value.contains(agent.id)
        // Prefer the installed binary's version, fall back to the locally configured one
        val installedVersion = AcpAgentInstaller.getInstalledBinaryVersion(agent.id)
            ?: localConfig?.agentServers?.get(agent.id)?.version
        val isFocused = isPanelFocused.value

        // Keyed only on agent, so a callback remembered earlier keeps the focusRequester and
        // selection state it was created with.
        val onAgentSelect =
            remember(agent) { SelectRegistryAgent(agent, focusRequester, selectedRegistryAgent) }

        AgentRow(
            agent = agent,
            isSelected = isSelected,
            isPanelFocused = isFocused,
            onClick = onAgentSelect,
            hasUpdate = isUpdateAvailable,
            installedVersion = installedVersion
        )
        Divider(
            orientation = Orientation.Horizontal,
            modifier = Modifier.fillMaxWidth(),
            color = AcpHostUi.Settings.dividerAndBorderColor
        )
    }
}

/** Selects [agent] in the list and moves the focus to the list. */
internal class SelectRegistryAgent(
    private val agent: AcpRegistryEntry,
    private val focusRequester: FocusRequester,
    private val selectedRegistryAgent: MutableState<AcpRegistryEntry?>,
) : () -> Unit {
    override fun invoke() {
        selectedRegistryAgent.value = agent
        focusRequester.requestFocus()
    }
}
