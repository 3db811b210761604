/*
 * Holds the values for one agent launch, so a caller can later start the connection through the
 * process manager just by invoking the object.
 */
package com.google.studiobot.agentsdk.acp

import com.google.aiplugin.acp.config.AcpAgentConfig

private class AgentConnectionLauncher(
    private val manager: AcpProcessManager,
    private val agentId: String,
    private val config: AcpAgentConfig,
    private val env: Map<String, String>,
    private val trajectoryId: String,
) {
  suspend operator fun invoke(): AcpProcessManager.AgentConnection =
      manager.launchAgentConnection(agentId, config, env, trajectoryId)
}
