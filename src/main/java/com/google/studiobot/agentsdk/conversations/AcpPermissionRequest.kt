package com.google.studiobot.agentsdk.conversations

import com.agentclientprotocol.model.PermissionOptionKind
import com.agentclientprotocol.model.ToolKind
import kotlinx.serialization.json.JsonElement

/** One choice an ACP agent offers when it asks permission. */
data class AcpPermissionOption(val id: String, val kind: PermissionOptionKind)

/** An ACP agent's `session/request_permission`: the tool call it wants to make and the choices it offers. */
data class AcpPermissionRequest(
  val options: List<AcpPermissionOption>,
  val toolName: String?,
  val toolCallId: String,
  val rawInput: JsonElement?,
  val kind: ToolKind? = null,
)

/** The answer to an [AcpPermissionRequest]: an option the agent offered, or none. */
sealed class AcpPermissionDecision {
  data class Selected(val optionId: String) : AcpPermissionDecision()

  object Cancelled : AcpPermissionDecision()
}

/** The message of [e] or of the first of its causes that has one. */
fun extractErrorMessage(e: Throwable): String =
  generateSequence(e) { it.cause }.firstNotNullOfOrNull { it.message?.takeIf(String::isNotBlank) }.orEmpty()
