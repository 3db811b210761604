package com.google.aiplugin.acp.config

/** Drop the entry from the installing ids once no install job is tracked for it. */
internal fun AcpServersConfigurable.clearInstallingState(entry: AcpRegistryEntry) {
    // A still-tracked install job for this id keeps it marked installing.
    if (!installJobs.containsKey(entry.id)) {
        installingAgentIds = installingAgentIds - entry.id
    }
}
