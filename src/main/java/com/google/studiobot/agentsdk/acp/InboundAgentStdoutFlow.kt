/*
 * Streams an agent process's stdout as UTF-8 lines, logging each line before emitting it to the
 * collector.
 */
package com.google.studiobot.agentsdk.acp

import kotlinx.coroutines.flow.FlowCollector

private class InboundAgentStdoutFlow(
    private val process: Process,
    private val manager: AcpProcessManager,
    private val agentId: String,
) {

  suspend operator fun invoke(collector: FlowCollector<String>) {
    val reader = process.inputStream.bufferedReader(Charsets.UTF_8)
    while (true) {
      // A null from readLine means the stream has closed, which ends the flow.
      val line = reader.readLine() ?: break
      manager.logger.info("[ACP Agent -> IDE ($agentId)] $line")
      collector.emit(line)
    }
  }
}
