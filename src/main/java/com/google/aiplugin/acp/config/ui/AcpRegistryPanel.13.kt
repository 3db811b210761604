package com.google.aiplugin.acp.config.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.google.aiplugin.acp.config.AcpAgentConfig
import com.google.aiplugin.acp.config.AcpRegistryEntry
import com.google.aiplugin.acp.config.AcpServers
import com.google.aiplugin.acp.config.LocalAcpAgentConfig
import com.google.aiplugin.acp.config.RemoteAcpAgentConfig
import kotlinx.coroutines.Job

// Fills the registry list: an error row when fetching failed, then either the
// recommended and other marketplace agents, or only the filtered agents.
private fun LazyListScope.registryPanelItems(
  showOnlyInstalled: Boolean, recommendedAgents: List<AcpRegistryEntry>, otherMarketplaceAgents: List<AcpRegistryEntry>, filteredAgents: List<AcpRegistryEntry>, registryErrorMessage: MutableState<String?>, triggerSearch: (Any?, Any?) -> Unit, registrySearchQuery: MutableState<String>, localConfig: AcpServers?,
  selectedRegistryAgent: MutableState<AcpRegistryEntry?>, updateAvailableAgents: MutableState<Set<String>>, isPanelFocused: MutableState<Boolean>, focusRequester: FocusRequester,
) {
  // The error row comes first in both modes and sits above any agents that are still listed.
  if (getRegistryErrorMessage(registryErrorMessage) != null) {
    item {
      registryErrorItem(triggerSearch, registrySearchQuery, registryErrorMessage)
    }
  }
  if (!showOnlyInstalled) {
    if (recommendedAgents.isNotEmpty()) {
      item { recommendedHeader() }
      // Keys must be unique across every item in this list, since Compose rejects duplicate keys.
      // Each section therefore uses its own key function.
      items(
        recommendedAgents.size,
        key = { index -> recommendedAgentKey(recommendedAgents[index]) },
        contentType = { null },
      ) { index ->
        registryAgentItem(
          recommendedAgents, index, localConfig, selectedRegistryAgent,
          updateAvailableAgents, isPanelFocused, focusRequester,
        )
      }
    }
    if (otherMarketplaceAgents.isNotEmpty()) {
      // The "other" header only appears when a recommended section sits above it. Without one,
      // these agents start the list with no header.
      if (recommendedAgents.isNotEmpty()) {
        item { otherMarketplaceHeader() }
      }
      items(
        otherMarketplaceAgents.size,
        key = { index -> otherMarketplaceAgentKey(otherMarketplaceAgents[index]) },
        contentType = { null },
      ) { index ->
        registryAgentItem(
          otherMarketplaceAgents, index, localConfig, selectedRegistryAgent,
          updateAvailableAgents, isPanelFocused, focusRequester,
        )
      }
    }
  } else {
    // In installed-only mode, only filteredAgents is shown and the recommended and other lists are
    // ignored.
    items(
      filteredAgents.size,
      key = { index -> filteredAgentKey(filteredAgents[index]) },
      contentType = { null },
    ) { index ->
      registryAgentItem(
        filteredAgents, index, localConfig, selectedRegistryAgent,
        updateAvailableAgents, isPanelFocused, focusRequester,
      )
    }
  }
}

/**
 * These accessors read or write MutableState.value. A read during composition subscribes the
 * caller to recomposition when the value changes.
 */
private fun getShowDiagnostics(showDiagnostics: MutableState<Boolean>): Boolean =
  showDiagnostics.value

private fun setShowDiagnostics(showDiagnostics: MutableState<Boolean>, value: Boolean) {
  showDiagnostics.value = value
}

private fun saveEnvConfig(
  config: AcpAgentConfig?,
  agent: AcpRegistryEntry,
  editingEnvAgent: MutableState<Pair<AcpRegistryEntry, AcpAgentConfig>?>,
) {
  // A null config opens no editor and keeps whatever editing state is already set.
  if (config != null) {
    setEditingEnvAgent(editingEnvAgent, Pair(agent, config))
  }
}

private fun saveArgsConfig(
  config: AcpAgentConfig?,
  agent: AcpRegistryEntry,
  editingArgsAgent: MutableState<Pair<AcpRegistryEntry, LocalAcpAgentConfig>?>,
) {
  // Args can only be edited for local configs. Null and remote configs leave the editing state
  // untouched.
  if (config is LocalAcpAgentConfig) {
    setEditingArgsAgent(editingArgsAgent, Pair(agent, config))
  }
}

private fun updateEnv(
  envTarget: Pair<AcpRegistryEntry, AcpAgentConfig>,
  localConfig: AcpServers?,
  onUpdateAgentConfig: (String, AcpAgentConfig) -> Unit,
  newEnv: Map<String, String>,
) {
  val agentId = envTarget.first.id
  // Start from the stored config for this agent rather than the snapshot taken when editing began,
  // so changes saved since then are kept. The snapshot is only used when there is no stored config
  // or no entry for the id.
  val currentLatest = localConfig?.agentServers?.get(agentId) ?: envTarget.second
  // Config types other than local and remote pass through unchanged, so newEnv is dropped for
  // them, yet the callback below still fires.
  val updatedConfig = when (currentLatest) {
    is LocalAcpAgentConfig -> currentLatest.copy(env = newEnv)
    is RemoteAcpAgentConfig -> currentLatest.copy(env = newEnv)
    else -> currentLatest
  }
  // Called even when the env is unchanged or was not applied.
  onUpdateAgentConfig(agentId, updatedConfig)
}

private fun updateArgs(
  localConfig: AcpServers?,
  argsTarget: Pair<AcpRegistryEntry, LocalAcpAgentConfig>,
  onUpdateAgentConfig: (String, AcpAgentConfig) -> Unit,
  newArgs: List<String>,
) {
  // A stored config that is missing or not local falls back to the snapshot, so the copy is always
  // a LocalAcpAgentConfig.
  val currentLatest = localConfig?.agentServers?.get(argsTarget.first.id) as? LocalAcpAgentConfig
    ?: argsTarget.second
  val updatedConfig = currentLatest.copy(args = newArgs)
  onUpdateAgentConfig(argsTarget.first.id, updatedConfig)
}

private fun getRegistryAgents(registryAgents: MutableState<List<AcpRegistryEntry>>): List<AcpRegistryEntry> =
  registryAgents.value

private fun setRegistryAgents(registryAgents: MutableState<List<AcpRegistryEntry>>, value: List<AcpRegistryEntry>) {
  registryAgents.value = value
}

private fun getRegistrySearchQuery(registrySearchQuery: MutableState<String>): String =
  registrySearchQuery.value

private fun setRegistrySearchQuery(registrySearchQuery: MutableState<String>, value: String) {
  registrySearchQuery.value = value
}

private fun getIsFetching(isFetching: MutableState<Boolean>): Boolean =
  isFetching.value

private fun setIsFetching(isFetching: MutableState<Boolean>, value: Boolean) {
  isFetching.value = value
}

private fun getRegistryErrorMessage(registryErrorMessage: MutableState<String?>): String? =
  registryErrorMessage.value

private fun setRegistryErrorMessage(registryErrorMessage: MutableState<String?>, value: String?) {
  registryErrorMessage.value = value
}

private fun getRegistryErrorDetails(registryErrorDetails: MutableState<String?>): String? =
  registryErrorDetails.value

private fun setRegistryErrorDetails(registryErrorDetails: MutableState<String?>, value: String?) {
  registryErrorDetails.value = value
}

private fun getRegistryErrorUrl(registryErrorUrl: MutableState<String?>): String? =
  registryErrorUrl.value

private fun setRegistryErrorUrl(registryErrorUrl: MutableState<String?>, value: String?) {
  registryErrorUrl.value = value
}

private fun getSelectedRegistryAgent(selectedRegistryAgent: MutableState<AcpRegistryEntry?>): AcpRegistryEntry? =
  selectedRegistryAgent.value

private fun setSelectedRegistryAgent(selectedRegistryAgent: MutableState<AcpRegistryEntry?>, value: AcpRegistryEntry?) {
  selectedRegistryAgent.value = value
}

private fun getEditingEnvAgent(editingEnvAgent: MutableState<Pair<AcpRegistryEntry, AcpAgentConfig>?>): Pair<AcpRegistryEntry, AcpAgentConfig>? =
  editingEnvAgent.value

private fun setEditingEnvAgent(
  editingEnvAgent: MutableState<Pair<AcpRegistryEntry, AcpAgentConfig>?>,
  value: Pair<AcpRegistryEntry, AcpAgentConfig>?,
) {
  editingEnvAgent.value = value
}

private fun getEditingArgsAgent(editingArgsAgent: MutableState<Pair<AcpRegistryEntry, LocalAcpAgentConfig>?>): Pair<AcpRegistryEntry, LocalAcpAgentConfig>? =
  editingArgsAgent.value

private fun setEditingArgsAgent(
  editingArgsAgent: MutableState<Pair<AcpRegistryEntry, LocalAcpAgentConfig>?>,
  value: Pair<AcpRegistryEntry, LocalAcpAgentConfig>?,
) {
  editingArgsAgent.value = value
}

private fun getIsPanelFocused(isPanelFocused: MutableState<Boolean>): Boolean =
  isPanelFocused.value

private fun setIsPanelFocused(isPanelFocused: MutableState<Boolean>, value: Boolean) {
  isPanelFocused.value = value
}

private fun getSearchJob(searchJob: MutableState<Job?>): Job? =
  searchJob.value

private fun setSearchJob(searchJob: MutableState<Job?>, value: Job?) {
  searchJob.value = value
}

private fun getUpdateAvailableAgents(updateAvailableAgents: MutableState<Set<String>>): Set<String> =
  updateAvailableAgents.value

private fun setUpdateAvailableAgents(updateAvailableAgents: MutableState<Set<String>>, value: Set<String>) {
  updateAvailableAgents.value = value
}
