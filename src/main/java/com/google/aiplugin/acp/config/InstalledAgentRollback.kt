package com.google.aiplugin.acp.config

/** Remove an entry added by the install again, unless it existed before or an uninstall is pending. */
internal fun AcpServersConfigurable.rollbackAgentIfAbsent(entry: AcpRegistryEntry, existing: AcpAgentConfig?) {
    if (isUninstallPending(entry.id)) return

    val latest = currentConfig
    // Removes only entries absent before the install; invalid JSON leaves the config untouched.
    if (existing == null && latest.agentServers.containsKey(entry.id) && isJsonValid) {
        val rolledBack = latest.copy(agentServers = latest.agentServers - entry.id)
        encodeAndUpdateConfig(rolledBack)
    }
}
