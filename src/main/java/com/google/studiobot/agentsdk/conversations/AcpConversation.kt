package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.models.ModelProfileId
import com.google.studiobot.datamodel.tools.Response
import kotlinx.serialization.json.JsonObject

/** A conversation with an external ACP agent, as its session handlers call back into it. */
interface AcpConversation {
  /** Whether the agent's tool call [toolName] is one of the IDE's own tools, run by [executeMcpToolCall]. */
  fun isValidMcpTool(toolName: String?): Boolean

  suspend fun executeMcpToolCall(toolName: String, rawArgs: JsonObject): Response

  suspend fun requestPermission(request: AcpPermissionRequest): AcpPermissionDecision

  /** The token the IDE's MCP server expects from this conversation's agent. */
  fun getAuthToken(): String?

  fun setModels(models: List<ModelProfileId.AcpModel>)
}
