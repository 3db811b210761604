package com.google.aiplugin.acp.config

/**
 * Merge the installed agent config into the current settings. Skipped when an uninstall is
 * pending or the entry is no longer configured. Binary installs carry no version.
 */
internal fun AcpServersConfigurable.mergeInstalledAgent(
    entry: AcpRegistryEntry,
    installedConfig: LocalAcpAgentConfig,
    isBinary: Boolean
) {
    if (isUninstallPending(entry.id)) return

    val latest = currentConfig
    val currentExistingAfter = latest.agentServers[entry.id] ?: return
    val mergedConfig = if (currentExistingAfter is LocalAcpAgentConfig) {
        val existingVersion = currentExistingAfter.version
        // On duplicate env keys the existing value wins, because map plus keeps the right-hand
        // entry; command always comes from the install.
        currentExistingAfter.copy(
            command = installedConfig.command,
            args = mergeAgentArgs(currentExistingAfter.args, installedConfig, entry),
            env = stripInternalEnv(installedConfig.env + currentExistingAfter.env),
            version = if (isBinary) null else installedConfig.version ?: existingVersion
        )
    } else {
        installedConfig
    }

    // Skip the write while JSON is invalid or the JSON tab has unsaved edits, so those edits are
    // not replaced.
    if (isJsonValid && (selectedTab != AcpServersConfigurable.Tab.JSON || !isModified())) {
        val reUpdated = latest.copy(
            agentServers = latest.agentServers + (entry.id to mergedConfig)
        )
        encodeAndUpdateConfig(reUpdated)
    }
}
