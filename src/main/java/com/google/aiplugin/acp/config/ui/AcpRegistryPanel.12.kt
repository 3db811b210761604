package com.google.aiplugin.acp.config.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.aiplugin.acp.AcpHostBundle
import com.google.aiplugin.acp.config.AcpRegistryEntry
import com.google.aiplugin.acp.config.RemoteAcpRegistryService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Text

private fun matchesNothing(it: String): Boolean = false

private fun onFilterChanged(it: Boolean) {}

private fun triggerSearch(
    scope: CoroutineScope, searchJob: MutableState<Job?>,
    registryErrorMessage: MutableState<String?>, registryErrorDetails: MutableState<String?>,
    registryErrorUrl: MutableState<String?>, registryService: RemoteAcpRegistryService,
    isFetching: MutableState<Boolean>, registryAgents: MutableState<List<AcpRegistryEntry>>,
    query: String, forceRefresh: Boolean
) {
    // Cancel any in-flight search first so that only the job for the latest query keeps running.
    searchJob.searchJobOf()?.cancel()
    // Clear all three error fields before the new search starts, so a banner from an earlier
    // failure does not stay up.
    registryErrorMessage.setRegistryErrorMessage(null)
    registryErrorDetails.setRegistryErrorDetails(null)
    registryErrorUrl.setRegistryErrorUrl(null)
    searchJob.setSearchJob(scope.launch {
        searchRegistry(
            query, registryService, forceRefresh,
            isFetching, registryAgents,
            registryErrorMessage, registryErrorDetails, registryErrorUrl
        )
    })
}

// Maps an agent id to its row in the lazy column, counting the error banner and section header rows.
private fun indexOfAgent(
    showOnlyInstalled: Boolean, recommendedAgents: List<AcpRegistryEntry>,
    otherMarketplaceAgents: List<AcpRegistryEntry>, filteredAgents: List<AcpRegistryEntry>,
    registryErrorMessage: MutableState<String?>, targetId: String
): Int {
    // The error banner takes row 0 when present. For example, with an error, two recommended
    // agents and a target that is the first other agent, the index is 1 + 1 header + 2 + 1 header
    // = 5.
    var idx = if (registryErrorMessage.registryErrorMessageOf() != null) 1 else 0
    if (!showOnlyInstalled) {
        if (recommendedAgents.isNotEmpty()) { idx++; for (a in recommendedAgents) { if (a.id == targetId) return idx; idx++ } }
        if (otherMarketplaceAgents.isNotEmpty()) {
            // The other-agents section gets its own header row only when the recommended section
            // is shown above it.
            if (recommendedAgents.isNotEmpty()) idx++
            for (a in otherMarketplaceAgents) { if (a.id == targetId) return idx; idx++ }
        }
    } else {
        // Installed-only mode has no section headers, so rows follow the banner directly.
        for (a in filteredAgents) { if (a.id == targetId) return idx; idx++ }
    }
    // A result of -1 means the agent is not in the current list.
    return -1
}

private fun onFocusChanged(isPanelFocused: MutableState<Boolean>, it: FocusState) {
    isPanelFocused.setPanelFocused(it.hasFocus)
}

private fun onSearchQueryChanged(
    triggerSearch: (String, Boolean) -> Unit,
    registrySearchQuery: MutableState<String>, query: String
) {
    registrySearchQuery.setRegistrySearchQuery(query)
    // Typing never forces a refresh.
    triggerSearch(query, false)
}

private fun onAgentSelected(
    getLazyColumnIndex: (String) -> Number, scope: CoroutineScope,
    selectedRegistryAgent: MutableState<AcpRegistryEntry?>,
    listState: LazyListState, agent: AcpRegistryEntry
) {
    selectedRegistryAgent.setSelectedRegistryAgent(agent)
    val itemIndex = getLazyColumnIndex(agent.id).toInt()
    // Scroll only when the agent has a row; -1 leaves the list where it is.
    if (itemIndex >= 0) scope.launch { listState.scrollListToItem(itemIndex) }
}

@Composable
private fun DiagnosticsToggleLabel(showDiagnostics: MutableState<Boolean>) {
    Text(if (showDiagnostics.isDiagnosticsShown()) AcpHostBundle.message("acp.registry.hide.diagnostics") else AcpHostBundle.message("acp.registry.show.diagnostics"))
}

@Composable
private fun ErrorDetailsText(registryErrorDetails: MutableState<String?>) {
    Box(modifier = Modifier.fillMaxWidth().heightIn(max = 150.dp).verticalScroll(rememberScrollState()).padding(8.dp)) {
        // This must only be composed while details are non-null.
        Text(registryErrorDetails.registryErrorDetailsOf()!!, style = JewelTheme.editorTextStyle.copy(fontSize = 10.sp))
    }
}
