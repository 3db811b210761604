// Stand-in for the acp-jvm stdio transport newer than 0.13.1 that the plug-in calls: newline-delimited JSON-RPC over a line flow and a line writer.
package com.agentclientprotocol.transport

import com.agentclientprotocol.rpc.ACPJson
import com.agentclientprotocol.rpc.JsonRpcMessage
import com.agentclientprotocol.rpc.decodeJsonRpcMessage
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

fun StdioTransport(
  parentScope: CoroutineScope,
  ioDispatcher: CoroutineDispatcher,
  input: Flow<String>,
  output: suspend (String) -> Unit,
  name: String,
): Transport = LineTransport(parentScope, ioDispatcher, input, output, name)

private class LineTransport(
  parentScope: CoroutineScope,
  private val io: CoroutineDispatcher,
  private val input: Flow<String>,
  private val output: suspend (String) -> Unit,
  name: String,
) : BaseTransport() {
  private val job = SupervisorJob(parentScope.coroutineContext[Job])
  private val scope = CoroutineScope(parentScope.coroutineContext + job + CoroutineName(name))
  private val outbox = Channel<JsonRpcMessage>(Channel.UNLIMITED)

  override fun start() {
    _state.value = Transport.State.STARTED
    scope.launch(io) {
      try {
        input.collect { line -> if (line.isNotBlank()) fireMessage(decodeJsonRpcMessage(line)) }
      } catch (e: Exception) {
        if (e !is kotlinx.coroutines.CancellationException) fireError(e)
      } finally {
        close()
      }
    }
    scope.launch(io) {
      try {
        for (message in outbox) output(ACPJson.encodeToString(JsonRpcMessage.serializer(), message))
      } catch (e: Exception) {
        if (e !is kotlinx.coroutines.CancellationException) fireError(e)
        close()
      }
    }
  }

  override fun send(message: JsonRpcMessage) {
    outbox.trySend(message)
  }

  override fun close() {
    if (_state.value == Transport.State.CLOSED) return
    _state.value = Transport.State.CLOSED
    outbox.close()
    job.cancel()
    fireClose()
  }
}
