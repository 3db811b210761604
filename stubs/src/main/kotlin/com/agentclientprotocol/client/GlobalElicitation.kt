// Stand-in for the acp-jvm client API newer than 0.13.1 that the plug-in calls: a client with a global elicitation handler, session elicitations, logout.
package com.agentclientprotocol.client

import com.agentclientprotocol.model.CreateElicitationRequest
import com.agentclientprotocol.model.CreateElicitationResponse
import com.agentclientprotocol.model.ElicitationCreate
import com.agentclientprotocol.model.Logout
import com.agentclientprotocol.model.LogoutRequest
import com.agentclientprotocol.model.LogoutResponse
import com.agentclientprotocol.protocol.Protocol
import com.agentclientprotocol.protocol.sendRequest
import com.agentclientprotocol.protocol.setRequestHandler
import kotlin.coroutines.EmptyCoroutineContext

fun interface GlobalElicitationHandler {
  suspend fun createElicitation(request: CreateElicitationRequest): CreateElicitationResponse
}

/** Session operations that answer their session's elicitations; null leaves a request to the client's global handler. */
interface SessionElicitationOperations {
  suspend fun createElicitation(request: CreateElicitationRequest): CreateElicitationResponse?
}

fun Client(protocol: Protocol, elicitationHandler: GlobalElicitationHandler): Client =
  Client(protocol).also { client ->
    protocol.setRequestHandler(ElicitationCreate, EmptyCoroutineContext) { request ->
      val session = request.sessionId?.let { runCatching { client.getSession(it) }.getOrNull() }
      (session?.operations as? SessionElicitationOperations)?.createElicitation(request) ?: elicitationHandler.createElicitation(request)
    }
  }

suspend fun Client.logout(): LogoutResponse = protocol.sendRequest(Logout, LogoutRequest())
