package com.google.studiobot.agentsdk.acp

import com.agentclientprotocol.client.ClientSession
import com.agentclientprotocol.model.PermissionOptionKind
import com.google.studiobot.agentsdk.acp.dialect.AcpDialect
import com.google.studiobot.agentsdk.conversations.AcpPermissionDecision
import com.google.studiobot.agentsdk.conversations.AcpPermissionOption
import com.google.studiobot.agentsdk.conversations.AcpPermissionRequest
import com.google.studiobot.agentsdk.harness.ToolCallProcessor
import com.google.studiobot.agentsdk.tools.InvocationContext
import com.google.studiobot.agentsdk.trajectory.MutableTrajectory
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.tools.Response
import com.intellij.openapi.project.Project
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** Runs a conversation's prompts on an ACP agent's session and answers the agent's calls, for one protocol version. */
interface AcpSessionHandler {
  val protocolVersion: Int

  suspend fun executePrompt(
    session: ClientSession,
    text: String,
    blobs: List<Blob>,
    payloads: List<UserQueryStep.UserQueryPayload>,
    trajectory: MutableTrajectory,
  )

  suspend fun executeMcpToolCall(
    name: String,
    rawArgs: JsonObject,
    context: InvocationContext,
    processor: ToolCallProcessor,
    trajectory: MutableTrajectory,
  ): Response

  suspend fun requestPermission(request: AcpPermissionRequest, context: InvocationContext, trajectory: MutableTrajectory): AcpPermissionDecision

  suspend fun cancelPrompt(session: ClientSession)

  companion object {
    private const val MCP_SERVER_MARKER = "studio_mcp_"

    /**
     * The IDE's own name of a tool the agent calls: without the MCP server prefix the agent puts
     * before it (`mcp__studio_mcp__read_file` → `read_file`); with no name, the one in [rawInput].
     */
    fun cleanToolName(name: String?, rawInput: JsonElement? = null): String {
      val raw =
        name?.takeIf { it.isNotBlank() }
          ?: listOf("toolName", "tool", "name").firstNotNullOfOrNull { ((rawInput as? JsonObject)?.get(it) as? JsonPrimitive)?.contentOrNull }
          ?: return ""
      return if (MCP_SERVER_MARKER in raw) raw.substringAfter(MCP_SERVER_MARKER).trimStart('_') else raw.removePrefix("mcp__")
    }

    /** Every protocol version so far is answered by the v1 handler. */
    fun createHandler(protocolVersion: Int?, project: Project, dialect: AcpDialect): AcpSessionHandler =
      AcpV1SessionHandler(protocolVersion ?: 1, project, dialect)
  }
}

private class AcpV1SessionHandler(protocolVersion: Int, project: Project, dialect: AcpDialect) :
  BaseAcpSessionHandler(protocolVersion, project, dialect)

/** The option that allows, once rather than always when both are offered. */
fun List<AcpPermissionOption>.findAllow(): AcpPermissionOption? =
  firstOrNull { it.kind == PermissionOptionKind.ALLOW_ONCE } ?: firstOrNull { it.kind == PermissionOptionKind.ALLOW_ALWAYS }

/** The option that rejects, once rather than always when both are offered. */
fun List<AcpPermissionOption>.findReject(): AcpPermissionOption? =
  firstOrNull { it.kind == PermissionOptionKind.REJECT_ONCE } ?: firstOrNull { it.kind == PermissionOptionKind.REJECT_ALWAYS }

/** The option to take for a call of the IDE's own tools, which need no question to the user. */
fun selectAutoApproveOption(options: List<AcpPermissionOption>): AcpPermissionOption? = options.findAllow()
