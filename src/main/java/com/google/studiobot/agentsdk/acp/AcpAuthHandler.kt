package com.google.studiobot.agentsdk.acp

import com.agentclientprotocol.agent.AgentInfo
import com.agentclientprotocol.client.Client
import com.agentclientprotocol.client.logout
import com.agentclientprotocol.model.AuthMethod
import com.agentclientprotocol.model.AuthMethodId
import com.agentclientprotocol.model.AuthenticateResponse
import com.agentclientprotocol.model.LogoutResponse

/** The auth calls of an ACP agent, for the protocol version it answered the handshake with. */
class AcpAuthHandler private constructor(val protocolVersion: Int?) {
  fun getAuthMethods(agentInfo: AgentInfo?): List<AuthMethod> = agentInfo?.authMethods.orEmpty()

  fun isAuthAdvertised(agentInfo: AgentInfo): Boolean = agentInfo.authMethods.isNotEmpty()

  /** An agent that signs in can sign out. */
  fun isLogoutSupported(agentInfo: AgentInfo): Boolean = isAuthAdvertised(agentInfo)

  suspend fun login(client: Client, methodId: AuthMethodId): AuthenticateResponse = client.authenticate(methodId)

  suspend fun logout(client: Client): LogoutResponse = client.logout()

  companion object {
    fun createHandler(protocolVersion: Int?): AcpAuthHandler = AcpAuthHandler(protocolVersion)
  }
}
