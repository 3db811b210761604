/*
 * Adapts an ACP client session's callbacks to the IDE. Permission requests are rebuilt as the
 * conversation's own request type, and its decision is mapped back to an ACP outcome. Elicitations
 * go to a handler that can be set after construction. Session notifications are dropped, and file
 * and terminal calls are passed unchanged to delegates created once per instance, so all of a
 * session's calls share them.
 */
package com.google.studiobot.agentsdk.acp

import com.agentclientprotocol.client.SessionElicitationOperations
import com.agentclientprotocol.common.ClientSessionOperations
import com.agentclientprotocol.model.CreateElicitationRequest
import com.agentclientprotocol.model.CreateElicitationResponse
import com.agentclientprotocol.model.CreateTerminalResponse
import com.agentclientprotocol.model.EnvVariable
import com.agentclientprotocol.model.KillTerminalCommandResponse
import com.agentclientprotocol.model.PermissionOption
import com.agentclientprotocol.model.PermissionOptionId
import com.agentclientprotocol.model.ReadTextFileResponse
import com.agentclientprotocol.model.ReleaseTerminalResponse
import com.agentclientprotocol.model.RequestPermissionOutcome
import com.agentclientprotocol.model.RequestPermissionResponse
import com.agentclientprotocol.model.SessionUpdate
import com.agentclientprotocol.model.TerminalOutputResponse
import com.agentclientprotocol.model.WaitForTerminalExitResponse
import com.agentclientprotocol.model.WriteTextFileResponse
import com.google.studiobot.agentsdk.acp.v1.IdeV1FsOperations
import com.google.studiobot.agentsdk.acp.v1.IdeV1TerminalOperations
import com.google.studiobot.agentsdk.conversations.AcpConversationManager
import com.google.studiobot.agentsdk.conversations.AcpPermissionDecision
import com.google.studiobot.agentsdk.conversations.AcpPermissionOption
import com.google.studiobot.agentsdk.conversations.AcpPermissionRequest
import com.intellij.openapi.project.Project
import kotlinx.serialization.json.JsonElement

/**
 * What an ACP agent's session may ask of the IDE for the conversation [trajectoryId]: permission
 * (decided by the conversation), files (through [IdeV1FsOperations]) and terminals (through
 * [IdeV1TerminalOperations]). URLs the agent asks to open go to [urlOpener] where one is set.
 */
class IdeClientSessionOperations(
  private val project: Project,
  private val trajectoryId: String,
  val urlOpener: ((String) -> Unit)? = null,
) : ClientSessionOperations, SessionElicitationOperations {
  /** Answers the agent's form elicitations; null for a mode it does not handle. */
  var elicitationHandler: (suspend (CreateElicitationRequest) -> CreateElicitationResponse?)? = null

  /**
   * With no handler set the agent gets null, the same answer as a handler that declines the
   * request's mode.
   */
  override suspend fun createElicitation(request: CreateElicitationRequest): CreateElicitationResponse? = elicitationHandler?.invoke(request)

  /**
   * The file delegate is bound to this conversation's trajectoryId, while the terminal delegate
   * below gets only the project.
   */
  private val fs = IdeV1FsOperations(project, trajectoryId)
  private val terminals = IdeV1TerminalOperations(project)

  override suspend fun requestPermissions(
    toolCall: SessionUpdate.ToolCallUpdate,
    permissions: List<PermissionOption>,
    _meta: JsonElement?,
  ): RequestPermissionResponse {
    // The conversation is looked up on every request rather than held. If the manager no longer
    // has it, the agent gets Cancelled instead of an error.
    val conversation =
      AcpConversationManager.getInstance(project).getAcpConversation(trajectoryId)
        ?: return RequestPermissionResponse(RequestPermissionOutcome.Cancelled)
    // Option ids and the tool call id are unwrapped to plain strings, and the tool call's title
    // serves as the tool name the conversation sees.
    val request =
      AcpPermissionRequest(
        options = permissions.map { AcpPermissionOption(it.optionId.value, it.kind) },
        toolName = toolCall.title,
        toolCallId = toolCall.toolCallId.value,
        rawInput = toolCall.rawInput,
        kind = toolCall.kind,
      )
    // Suspends until the conversation decides. The when has no else branch, so every decision kind
    // must be mapped here.
    val outcome =
      when (val decision = conversation.requestPermission(request)) {
        is AcpPermissionDecision.Selected -> RequestPermissionOutcome.Selected(PermissionOptionId(decision.optionId))
        // Cancelled is matched by equality as a single instance, not by type check.
        AcpPermissionDecision.Cancelled -> RequestPermissionOutcome.Cancelled
      }
    return RequestPermissionResponse(outcome)
  }

  /** Updates outside a prompt turn are not shown; the turn's own updates reach the timeline through the prompt. */
  override suspend fun notify(notification: SessionUpdate, _meta: JsonElement?) {}

  /**
   * Line and limit reach the file delegate as given, including null for either.
   */
  override suspend fun fsReadTextFile(path: String, line: UInt?, limit: UInt?, _meta: JsonElement?): ReadTextFileResponse =
    fs.fsReadTextFile(path, line, limit, _meta)

  override suspend fun fsWriteTextFile(path: String, content: String, _meta: JsonElement?): WriteTextFileResponse =
    fs.fsWriteTextFile(path, content, _meta)

  /**
   * Terminal calls all go to the same delegate; the terminalId of the later calls is the one its
   * terminalCreate returned to the agent.
   */
  override suspend fun terminalCreate(
    command: String,
    args: List<String>,
    cwd: String?,
    env: List<EnvVariable>,
    outputByteLimit: ULong?,
    _meta: JsonElement?,
  ): CreateTerminalResponse = terminals.terminalCreate(command, args, cwd, env, outputByteLimit, _meta)

  override suspend fun terminalOutput(terminalId: String, _meta: JsonElement?): TerminalOutputResponse = terminals.terminalOutput(terminalId, _meta)

  override suspend fun terminalRelease(terminalId: String, _meta: JsonElement?): ReleaseTerminalResponse = terminals.terminalRelease(terminalId, _meta)

  override suspend fun terminalWaitForExit(terminalId: String, _meta: JsonElement?): WaitForTerminalExitResponse =
    terminals.terminalWaitForExit(terminalId, _meta)

  override suspend fun terminalKill(terminalId: String, _meta: JsonElement?): KillTerminalCommandResponse = terminals.terminalKill(terminalId, _meta)
}
