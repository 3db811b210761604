package com.google.studiobot.agentsdk.acp

import com.agentclientprotocol.client.Client
import com.intellij.execution.process.KillableProcessHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

private class HandshakeWithTimeout(
    private val processHandler: KillableProcessHandler,
    private val recentStderr: List<String>,
    private val agentId: String,
    private val manager: AcpProcessManager,
    private val acpClient: Client,
    private val trajectoryId: String,
) {

  suspend operator fun invoke() = coroutineScope {
    // Fails the scope if the agent process dies while the handshake is still running.
    val processMonitor =
        launch(Dispatchers.IO) { ProcessExitMonitor(processHandler, recentStderr, agentId).invoke() }
    return@coroutineScope try {
      // Throws TimeoutCancellationException when the handshake outlasts HANDSHAKE_TIMEOUT.
      withTimeout(AcpProcessManager.HANDSHAKE_TIMEOUT) {
        HandshakeRunner(manager, acpClient, trajectoryId).invoke()
      }
    } finally {
      // Cancel on success too, or coroutineScope waits until the agent exits and then fails.
      processMonitor.cancel()
    }
  }
}
