package com.google.aiplugin.acp.config.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.aiplugin.acp.AcpHostBundle
import com.google.aiplugin.acp.config.AcpRegistryEntry
import com.google.aiplugin.acp.config.RemoteAcpRegistryService
import com.google.aiplugin.acp.config.filterAndSort
import com.google.aiplugin.acp.config.toWords
import com.google.aiplugin.acp.ui.AcpHostUi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.theme.circularProgressStyle

/**
 * ACP Registry panel that fetches and displays available agents from remote registry.
 */
@Composable
fun AcpRegistryPanel(
    isInstalled: (String) -> Boolean,
    onInstall: (AcpRegistryEntry) -> Unit,
    onUninstall: (AcpRegistryEntry) -> Unit,
    isVisible: Boolean,
    modifier: Modifier = Modifier,
    isInstalling: (String) -> Boolean = { false },
    onUpdateAgentConfig: ((String, com.google.aiplugin.acp.config.AcpAgentConfig) -> Unit)? = null,
    onAddViaJson: () -> Unit = {},
    onGoToMarketplace: () -> Unit = {},
    onConsumeTargetSelectedAgentId: () -> Unit = {},
    localConfig: com.google.aiplugin.acp.config.AcpServers? = null,
    targetSelectedAgentId: String? = null,
    targetOpenEnvEditor: Boolean = false,
    showOnlyInstalled: Boolean = false,
    initialSearchQuery: String = "",
    onHasUpdatesChange: (Boolean) -> Unit = {},
) {
    val registryService = RemoteAcpRegistryService.getInstance()

    // The list starts from the placeholder agents so the panel has content before the first fetch
    // completes.
    val registryAgents = remember { mutableStateOf(RemoteAcpRegistryService.PLACEHOLDER_RECOMMENDED_AGENTS) }
    // Keyed on the initial query, so a new value from the caller resets the search text.
    val registrySearchQuery = remember(initialSearchQuery) { mutableStateOf(initialSearchQuery) }
    val updateAvailableAgents = remember { mutableStateOf<Set<String>>(emptySet()) }
    val isFetching = remember { mutableStateOf(false) }
    val registryErrorMessage = remember { mutableStateOf<String?>(null) }
    val registryErrorDetails = remember { mutableStateOf<String?>(null) }
    val registryErrorUrl = remember { mutableStateOf<String?>(null) }
    val selectedRegistryAgent = remember { mutableStateOf<AcpRegistryEntry?>(null) }
    val editingEnvAgent = remember { mutableStateOf<Pair<AcpRegistryEntry, com.google.aiplugin.acp.config.AcpAgentConfig>?>(null) }
    val editingArgsAgent = remember { mutableStateOf<Pair<AcpRegistryEntry, com.google.aiplugin.acp.config.LocalAcpAgentConfig>?>(null) }
    val isPanelFocused = remember { mutableStateOf(false) }
    val searchJob = remember { mutableStateOf<Job?>(null) }
    val focusRequester = remember { FocusRequester() }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()

    // Each call cancels the previous search job first, so only the latest query's fetch can update
    // the list and error state. Non-blank queries wait 500 ms before fetching. Typing within that
    // window cancels the pending job before any request starts. A blank query fetches at once.
    val triggerSearch: (String, Boolean) -> Unit =
        remember(scope, registryService) {
            { query: String, force: Boolean ->
                searchJob.value?.cancel()
                searchJob.value =
                    scope.launch {
                        if (query.isNotBlank()) {
                            delay(500)
                        }
                        // The fetching flag is raised only after the debounce, so no spinner shows
                        // while the user is still typing.
                        isFetching.value = true
                        // Only the message is cleared here; the details and URL are set again on
                        // the next failure. The detail views below are guarded by a non-null
                        // message.
                        registryErrorMessage.value = null
                        try {
                            val agents = registryService.fetchRegistry(query, force)
                            registryAgents.value = agents
                        } catch (e: Exception) {
                            registryErrorMessage.value = AcpHostBundle.message("acp.registry.error.fetch")
                            registryErrorDetails.value = e.stackTraceToString()
                            registryErrorUrl.value = registryService.getRegistryUrl()
                        } finally {
                            // The flag is reset on success, failure and cancellation alike.
                            isFetching.value = false
                        }
                    }
            }
        }

    // Each time the panel becomes visible, the current query is fetched without forcing.
    LaunchedEffect(isVisible) {
        if (isVisible) {
            triggerSearch(registrySearchQuery.value, false)
        }
    }

    // Check for updates whenever the list of installed agents or registry agents changes
    LaunchedEffect(isVisible, registryAgents.value, localConfig) {
        // Updates are checked only while visible, with a non-empty list and a known local config.
        // The check runs on the IO dispatcher. A restart from a new list or config replaces the
        // previous check.
        if (isVisible && registryAgents.value.isNotEmpty() && localConfig != null) {
            withContext(Dispatchers.IO) {
                val updates =
                    registryAgents.value.filter { agent ->
                        if (agent.id.startsWith("npm-local-") || agent.id.startsWith("binary-local-")) return@filter false
                        localConfig.agentServers.containsKey(agent.id) &&
                            RemoteAcpRegistryService.getInstance().isUpdateAvailable(agent)
                    }.map { it.id }.toSet()
                updateAvailableAgents.value = updates
            }
        }
    }

    // Notify whenever updates are available or not
    LaunchedEffect(updateAvailableAgents.value) {
        // LaunchedEffect keys compare by equality, so a fresh set with the same ids does not
        // notify again. The first composition reports false for the initial empty set.
        onHasUpdatesChange(updateAvailableAgents.value.isNotEmpty())
    }

    val installedAgentIds = remember(localConfig) { localConfig?.agentServers?.keys ?: emptySet() }
    val allAgents =
        remember(registryAgents.value, installedAgentIds) {
            // Installed agents missing from the registry result are appended so they stay listed.
            // A placeholder entry is used when one has that id, otherwise a minimal local entry is
            // built. Example: registry [a, b] with installed {b, c} gives [a, b, c].
            val registryIds = registryAgents.value.map { it.id }.toHashSet()
            val extras = installedAgentIds - registryIds
            if (extras.isEmpty()) {
                registryAgents.value
            } else {
                val localAgents =
                    extras.map { id ->
                        RemoteAcpRegistryService.PLACEHOLDER_RECOMMENDED_AGENTS.find { it.id == id }
                            ?: AcpRegistryEntry(
                                id = id,
                                name =
                                    when (id) {
                                        "antigravity-acp" -> "Google Antigravity"
                                        "android-studio-agent-v2" -> "Android Studio Agent v2 Harness"
                                        else -> id
                                    },
                                description = AcpHostBundle.message("acp.registry.local.description"),
                                icon =
                                    when (id) {
                                        "antigravity-acp" -> "resource:/icons/antigravity.png"
                                        else -> null
                                    },
                                isOfficial = id == "antigravity-acp" || id == "android-studio-agent-v2",
                            )
                    }
                registryAgents.value + localAgents
            }
        }

    val filteredAgents =
        remember(allAgents, registrySearchQuery.value, showOnlyInstalled, localConfig, installedAgentIds) {
            val words = registrySearchQuery.value.toWords()
            val baseList =
                allAgents.filter {
                    // An agent counts as installed if it is in the local config or the callback
                    // says so. The two modes show disjoint sets: installed-only, or the
                    // marketplace without installed agents.
                    val agentIsInstalled = (it.id in installedAgentIds) || isInstalled(it.id)
                    if (showOnlyInstalled) {
                        agentIsInstalled
                    } else {
                        !agentIsInstalled
                    }
                }
            baseList.filterAndSort(words)
        }

    val recommendedAgentIds = remember { RemoteAcpRegistryService.RECOMMENDED_AGENT_IDS.toSet() }
    val recommendedAgents =
        remember(filteredAgents, showOnlyInstalled, registrySearchQuery.value) {
            if (showOnlyInstalled) {
                return@remember emptyList()
            }
            val matchingRecommended = filteredAgents.filter { it.id in recommendedAgentIds }
            // With no query, recommended agents follow the order of RECOMMENDED_AGENT_IDS. With a
            // query they keep the search ranking from filterAndSort. The Int.MAX_VALUE fallback
            // sorts any unlisted id last.
            if (registrySearchQuery.value.isBlank()) {
                matchingRecommended.sortedWith(
                    compareBy {
                        val index = RemoteAcpRegistryService.RECOMMENDED_AGENT_IDS.indexOf(it.id)
                        if (index >= 0) index else Int.MAX_VALUE
                    },
                )
            } else {
                matchingRecommended
            }
        }

    val otherMarketplaceAgents =
        remember(filteredAgents, recommendedAgentIds, showOnlyInstalled) {
            if (showOnlyInstalled) {
                return@remember emptyList()
            }
            filteredAgents.filter { it.id !in recommendedAgentIds }
        }

    // This order must match the LazyColumn rows, since selection, target lookup and scrolling all
    // use it.
    val visuallyOrderedAgents =
        remember(showOnlyInstalled, recommendedAgents, otherMarketplaceAgents, filteredAgents) {
            if (showOnlyInstalled) {
                filteredAgents
            } else {
                recommendedAgents + otherMarketplaceAgents
            }
        }

    // Maps an agent id to its item index in the agent LazyColumn, or -1 when it is not listed
    val getLazyColumnIndex: (String) -> Int =
        remember(showOnlyInstalled, recommendedAgents, otherMarketplaceAgents, filteredAgents, registryErrorMessage.value) {
            { agentId: String ->
                var offset = if (registryErrorMessage.value != null) 1 else 0
                if (showOnlyInstalled) {
                    val index = filteredAgents.indexOfFirst { it.id == agentId }
                    if (index >= 0) index + offset else -1
                } else {
                    var result = -1
                    if (recommendedAgents.isNotEmpty()) {
                        val index = recommendedAgents.indexOfFirst { it.id == agentId }
                        // The +1 skips the section header that precedes the first item of the
                        // section.
                        if (index >= 0) result = offset + 1 + index
                        // The offset moves past this header and its items even when the id was
                        // found, so the next section starts at the right index.
                        offset += 1 + recommendedAgents.size
                    }
                    if (result < 0 && otherMarketplaceAgents.isNotEmpty()) {
                        val index = otherMarketplaceAgents.indexOfFirst { it.id == agentId }
                        if (index >= 0) result = offset + 1 + index
                    }
                    result
                }
            }
        }

    // This effect is keyed on the visible list, so a target that is not listed yet is retried
    // after each fetch. The target is consumed only once it is found, which means an id that never
    // appears stays pending.
    LaunchedEffect(targetSelectedAgentId, visuallyOrderedAgents, targetOpenEnvEditor) {
        if (targetSelectedAgentId != null) {
            val agentToSelect = visuallyOrderedAgents.find { it.id == targetSelectedAgentId }
            if (agentToSelect != null) {
                selectedRegistryAgent.value = agentToSelect

                // Try to scroll to the found item
                val itemIndex = getLazyColumnIndex(agentToSelect.id)
                if (itemIndex >= 0) {
                    // The scroll runs in the composition scope, not the effect's coroutine.
                    // Consuming the target changes this effect's key and restarts it, which would
                    // otherwise cancel the scroll.
                    scope.launch {
                        listState.scrollToItem(itemIndex)
                    }
                }
                // The env editor opens on the stored config, or on an empty local config for
                // agents not configured yet.
                if (targetOpenEnvEditor) {
                    val config =
                        localConfig?.agentServers?.get(agentToSelect.id)
                            ?: com.google.aiplugin.acp.config.LocalAcpAgentConfig()
                    editingEnvAgent.value = agentToSelect to config
                }
                onConsumeTargetSelectedAgentId()
            }
        }
    }

    // The selection is re-resolved by id whenever the list changes, so the details panel shows the
    // current entry instance. It falls back to the first agent, or to null when the list is empty,
    // which shows the explanatory panel. This is skipped while a target selection is pending so it
    // cannot override it. The target value is the one captured when the effect launched.
    LaunchedEffect(visuallyOrderedAgents) {
        if (targetSelectedAgentId == null) {
            val currentId = selectedRegistryAgent.value?.id
            val updatedAgent = visuallyOrderedAgents.find { it.id == currentId }
            selectedRegistryAgent.value = updatedAgent ?: visuallyOrderedAgents.firstOrNull()
        }
    }

    // hasFocus is true when any descendant has focus. It drives how the selected row is
    // highlighted.
    Box(modifier = modifier.fillMaxSize().onFocusChanged { isPanelFocused.value = it.hasFocus }) {
        Row(modifier = Modifier.fillMaxSize()) {
            // Left panel: List
            Column(modifier = Modifier.weight(0.4f).fillMaxHeight().padding(8.dp)) {
                SearchHeader(
                    query = registrySearchQuery.value,
                    onQueryChange = {
                        registrySearchQuery.value = it
                        triggerSearch(it, false)
                    },
                    isFetching = isFetching.value,
                    agents = visuallyOrderedAgents,
                    selected = selectedRegistryAgent.value,
                    onSelect = {
                        selectedRegistryAgent.value = it
                        val index = getLazyColumnIndex(it.id)
                        if (index >= 0) {
                            // onSelect is a plain callback, so scrolling needs a coroutine from
                            // the composition scope.
                            scope.launch {
                                listState.scrollToItem(index)
                            }
                        }
                    },
                    focusRequester = focusRequester,
                    onUninstall = if (showOnlyInstalled) onUninstall else null,
                )

                Spacer(Modifier.height(8.dp))

                Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    // The spinner replaces the list only when there is nothing to show and no
                    // error. A non-empty list stays visible during a refresh.
                    if (isFetching.value && visuallyOrderedAgents.isEmpty() && registryErrorMessage.value == null) {
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                CircularProgressIndicator(style = JewelTheme.circularProgressStyle)
                                Spacer(Modifier.height(8.dp))
                                Text(
                                    text = AcpHostBundle.message("acp.registry.loading"),
                                    color = JewelTheme.globalColors.text.disabled,
                                )
                            }
                        }
                    } else if (registryErrorMessage.value != null && visuallyOrderedAgents.isEmpty()) {
                        // Keyed on the error, so the details toggle collapses again when a
                        // different failure arrives.
                        val showDiagnostics =
                            remember(registryErrorMessage.value, registryErrorDetails.value) { mutableStateOf(false) }
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Column(
                                modifier = Modifier.padding(16.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Text(
                                    text = registryErrorMessage.value!!,
                                    color = JewelTheme.globalColors.text.error,
                                    textAlign = TextAlign.Center,
                                )
                                val url = registryErrorUrl.value
                                if (!url.isNullOrBlank()) {
                                    Spacer(Modifier.height(4.dp))
                                    Text(
                                        text = AcpHostBundle.message("acp.registry.error.url", url),
                                        color = JewelTheme.globalColors.text.disabled,
                                        textAlign = TextAlign.Center,
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 2,
                                        style = TextStyle(fontSize = 11.sp),
                                    )
                                }
                                Spacer(Modifier.height(16.dp))
                                Row(
                                    horizontalArrangement = Arrangement.Center,
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // Retry passes force = true, unlike the visibility and typing
                                    // fetches.
                                    DefaultButton(onClick = { triggerSearch(registrySearchQuery.value, true) }) {
                                        Text("Retry")
                                    }
                                    if (!registryErrorDetails.value.isNullOrBlank()) {
                                        Spacer(Modifier.width(8.dp))
                                        OutlinedButton(onClick = { showDiagnostics.value = !showDiagnostics.value }) {
                                            Text(if (showDiagnostics.value) "Hide Details" else "Show Details")
                                        }
                                    }
                                }
                                if (showDiagnostics.value && !registryErrorDetails.value.isNullOrBlank()) {
                                    Spacer(Modifier.height(12.dp))
                                    SelectionContainer {
                                        Text(registryErrorDetails.value!!)
                                    }
                                }
                            }
                        }
                    } else if (showOnlyInstalled && visuallyOrderedAgents.isEmpty() && registrySearchQuery.value.isNullOrBlank()) {
                        Column(
                            modifier = Modifier.fillMaxSize(),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center,
                        ) {
                            Text(
                                text = AcpHostBundle.message("acp.registry.no.installed"),
                                color = JewelTheme.globalColors.text.normal,
                                style = TextStyle(fontSize = 12.sp),
                            )
                            Spacer(Modifier.height(16.dp))
                            OutlinedButton(
                                onClick = onGoToMarketplace,
                                modifier = Modifier.padding(bottom = 8.dp),
                            ) {
                                Text("Marketplace")
                            }
                        }
                    } else {
                        // Agent List
                        LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
                            // When agents are still listed, the error becomes the first row.
                            // getLazyColumnIndex counts it as offset 1.
                            val errorMessage = registryErrorMessage.value
                            if (errorMessage != null) {
                                item {
                                    Row(
                                        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        Text(
                                            text = errorMessage,
                                            modifier = Modifier.weight(1f),
                                            color = JewelTheme.globalColors.text.error,
                                        )
                                        DefaultButton(onClick = { triggerSearch(registrySearchQuery.value, true) }) {
                                            Text("Retry")
                                        }
                                    }
                                }
                            }

                            if (!showOnlyInstalled && recommendedAgents.isNotEmpty()) {
                                item {
                                    Text(
                                        text = AcpHostBundle.message("acp.registry.recommended"),
                                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                                        style = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Bold),
                                        color = JewelTheme.globalColors.text.disabled,
                                    )
                                }
                                items(recommendedAgents) { agent ->
                                    AgentListItem(
                                        agent,
                                        isSelected = selectedRegistryAgent.value?.id == agent.id,
                                        isPanelFocused = isPanelFocused.value,
                                        onSelect = {
                                            selectedRegistryAgent.value = agent
                                            focusRequester.requestFocus()
                                        },
                                        isInstalled = localConfig?.agentServers?.containsKey(agent.id) == true,
                                        hasUpdate = agent.id in updateAvailableAgents.value,
                                    )
                                }
                            }

                            if (!showOnlyInstalled && otherMarketplaceAgents.isNotEmpty()) {
                                item {
                                    Text(
                                        text = AcpHostBundle.message("acp.registry.on.registry"),
                                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                                        style = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Bold),
                                        color = JewelTheme.globalColors.text.disabled,
                                    )
                                }
                                items(otherMarketplaceAgents) { agent ->
                                    AgentListItem(
                                        agent,
                                        isSelected = selectedRegistryAgent.value?.id == agent.id,
                                        isPanelFocused = isPanelFocused.value,
                                        onSelect = {
                                            selectedRegistryAgent.value = agent
                                            focusRequester.requestFocus()
                                        },
                                        isInstalled = localConfig?.agentServers?.containsKey(agent.id) == true,
                                        hasUpdate = agent.id in updateAvailableAgents.value,
                                    )
                                }
                            }

                            if (showOnlyInstalled) {
                                // The installed-only list has no section headers. Every row is
                                // marked installed because the filter kept only installed agents.
                                items(filteredAgents) { agent ->
                                    AgentListItem(
                                        agent,
                                        isSelected = selectedRegistryAgent.value?.id == agent.id,
                                        isPanelFocused = isPanelFocused.value,
                                        onSelect = {
                                            selectedRegistryAgent.value = agent
                                            focusRequester.requestFocus()
                                        },
                                        isInstalled = true,
                                        hasUpdate = agent.id in updateAvailableAgents.value,
                                    )
                                }
                            }
                        }
                    }
                }

                NodeRuntimeUpdateAffordance()

                Divider(
                    Orientation.Horizontal,
                    modifier = Modifier.fillMaxWidth(),
                    color = AcpHostUi.Settings.getDividerAndBorderColor(),
                )

                Box(
                    modifier = Modifier.fillMaxWidth().padding(8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    OutlinedButton(onClick = onAddViaJson) {
                        Text("Add via JSON")
                    }
                }
            }

            // Divider
            Divider(
                Orientation.Vertical,
                modifier = Modifier.fillMaxHeight(),
                color = AcpHostUi.Settings.getDividerAndBorderColor(),
                thickness = 1.dp,
            )

            // Right panel: Details
            Box(
                modifier = Modifier.weight(0.6f).fillMaxHeight(),
                contentAlignment = Alignment.TopStart,
            ) {
                val agent = selectedRegistryAgent.value
                if (agent != null) {
                    // Config is null for agents that are not in the local config.
                    val config = localConfig?.agentServers?.get(agent.id)
                    AcpDetailsPanel(
                        entry = agent,
                        isInstalled = isInstalled(agent.id),
                        onInstall = { onInstall(agent) },
                        onUninstall = { onUninstall(agent) },
                        modifier = Modifier.fillMaxSize(),
                        isInstalling = isInstalling(agent.id),
                        hasUpdate = agent.id in updateAvailableAgents.value,
                        config = config,
                        onUpdateAgentConfig = onUpdateAgentConfig,
                        onEditEnv = {
                            editingEnvAgent.value =
                                agent to (config ?: com.google.aiplugin.acp.config.LocalAcpAgentConfig())
                        },
                        onEditArgs = {
                            editingArgsAgent.value =
                                agent to ((config as? com.google.aiplugin.acp.config.LocalAcpAgentConfig) ?: com.google.aiplugin.acp.config.LocalAcpAgentConfig())
                        },
                    )
                } else {
                    WhatIsAcpPanel(Modifier.fillMaxSize())
                }
            }
        }

        // The dialogs are drawn inside the outer Box, on top of the panels. Without
        // onUpdateAgentConfig the editing state can be set but no dialog appears.
        editingEnvAgent.value?.let { (entry, config) ->
            if (onUpdateAgentConfig != null) {
                AcpEnvVariablesEditorDialog(
                    id = entry.id,
                    name = entry.name,
                    env = config.env,
                    onSave = { newEnv ->
                        val currentConfig = localConfig?.agentServers?.get(entry.id) ?: config
                        onUpdateAgentConfig(entry.id, currentConfig.copy(env = newEnv))
                    },
                    onDismiss = { editingEnvAgent.value = null },
                    entry = entry,
                )
            }
        }

        editingArgsAgent.value?.let { (entry, config) ->
            if (onUpdateAgentConfig != null) {
                AcpArgumentsEditorDialog(
                    id = entry.id,
                    name = entry.name,
                    args = config.args,
                    onSave = { newArgs ->
                        val currentConfig =
                            (localConfig?.agentServers?.get(entry.id) as? com.google.aiplugin.acp.config.LocalAcpAgentConfig)
                                ?: config
                        onUpdateAgentConfig(entry.id, currentConfig.copy(args = newArgs))
                    },
                    onDismiss = { editingArgsAgent.value = null },
                )
            }
        }
    }
}
