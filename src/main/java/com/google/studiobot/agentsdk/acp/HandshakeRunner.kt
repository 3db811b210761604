package com.google.studiobot.agentsdk.acp

import com.agentclientprotocol.client.Client

private class HandshakeRunner(
    private val manager: AcpProcessManager,
    private val client: Client,
    private val trajectoryId: String,
) {
  /**
   * Holds client and trajectory so the handshake can run inside a timeout.
   */
  suspend operator fun invoke() = manager.performHandshake(client, trajectoryId)
}
