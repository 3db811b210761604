package com.google.studiobot.agentsdk.conversations

import com.agentclientprotocol.client.ClientSession
import com.agentclientprotocol.common.SessionCreationParameters
import com.agentclientprotocol.model.CreateElicitationRequest
import com.agentclientprotocol.model.CreateElicitationResponse
import com.agentclientprotocol.model.ElicitationAction
import com.agentclientprotocol.model.ElicitationMode
import com.agentclientprotocol.model.EnvVariable
import com.agentclientprotocol.model.HttpHeader
import com.agentclientprotocol.model.McpServer
import com.google.aiplugin.mcp.config.GlobalMcpServerRegistry
import com.google.aiplugin.mcp.config.HttpSSEMcpServerConfig
import com.google.aiplugin.mcp.config.LocalMcpServerConfig
import com.google.aiplugin.mcp.config.StreamableHttpMcpServerConfig
import com.google.studiobot.agentsdk.acp.AcpProcessManager
import com.google.studiobot.agentsdk.acp.AcpSessionHandler
import com.google.studiobot.agentsdk.acp.IdeClientSessionOperations
import com.google.studiobot.agentsdk.acp.dialect.AcpDialect
import com.google.studiobot.agentsdk.acp.tools.McpToolServerService
import com.google.studiobot.agentsdk.acp.toDomainFields
import com.google.studiobot.agentsdk.acp.toElicitationContentValues
import com.google.studiobot.agentsdk.tools.ElicitationFormRequest
import com.google.studiobot.agentsdk.tools.ElicitationFormResult
import com.google.studiobot.agentsdk.tools.InvocationContext
import com.google.studiobot.agentsdk.trajectory.DefaultTrajectory
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStepImpl
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.models.GenerationConfig
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.MutableStateFlow

class AcpConversationImpl(
    private val project: Project,
    private val dialect: AcpDialect,
) : ManagedConversation, AcpConversation, Disposable {

  private val LOG = logger<AcpConversationImpl>()

  private val trajectory = DefaultTrajectory()
  private val clientOperations: IdeClientSessionOperations = IdeClientSessionOperations(project)
  @Volatile private var activeSession: ClientSession? = null
  /** Auth token for this conversation's ToolServer session. */
  @Volatile private var mcpAuthToken: String? = null
  @Volatile private var sessionCreationParams: SessionCreationParameters? = null

  private val title = MutableStateFlow("")

  private var runConfig: RunConfig? = null

  /**
   * Reads the enabled MCP servers configured in [GlobalMcpServerRegistry] and converts them to the
   * ACP [McpServer] wire type.
   */
  private fun getExternalMcpServers(): List<McpServer> {
    // Any failure reading the registry is logged and yields an empty list, so the conversation
    // proceeds with no external servers.
    return try {
      val mcpRegistry = GlobalMcpServerRegistry.getInstance().getRegistry()
      mcpRegistry.configuredMcpServers.mapNotNull { (name, config) ->
        if (!config.enabled) return@mapNotNull null
        when (config) {
          is LocalMcpServerConfig ->
              McpServer.Stdio(
                  name = name,
                  command = config.command,
                  args = config.args,
                  env = config.env.map { (k, v) -> EnvVariable(k, v) })
          is HttpSSEMcpServerConfig ->
              McpServer.Sse(
                  name = name,
                  url = config.url,
                  headers = config.headers.map { (k, v) -> HttpHeader(k, v) })
          is StreamableHttpMcpServerConfig ->
              McpServer.Http(
                  name = name,
                  url = config.httpUrl,
                  headers = config.headers.map { (k, v) -> HttpHeader(k, v) })
          else -> null
        }
      }
    } catch (e: Exception) {
      LOG.warn("Failed to collect external MCP servers from GlobalMcpServerRegistry", e)
      emptyList()
    }
  }

  /**
   * The fields are cleared first, and a failed service lookup is swallowed, so the local state is
   * reset even when unregistering cannot happen.
   */
  private fun clearSessionState() {
    activeSession = null
    mcpAuthToken = null
    sessionCreationParams = null
    // Unregister this conversation from the ToolServer, if the service is available.
    runCatching { project.service<McpToolServerService>() }
        .getOrNull()
        ?.unregisterConversation(trajectory.id)
  }

  private fun createSessionHandler(conn: AcpProcessManager.AgentConnection?): AcpSessionHandler {
    // With no connection, protocolVersion is null and the constructor's dialect is used.
    val protocolVersion = conn?.agentInfo?.protocolVersion
    val handlerDialect = conn?.dialect ?: dialect
    return AcpSessionHandler.createHandler(protocolVersion, project, handlerDialect)
  }

  /**
   * Registers an elicitation handler on [clientOperations] that bridges incoming form-mode
   * elicitation requests from the agent into [InvocationContext.requestUserInput].
   */
  private fun setupElicitationHandler() {
    // Non-form modes return null, so this handler answers only form elicitations.
    clientOperations.elicitationHandler = { request ->
      when (val mode = request.mode) {
        is ElicitationMode.Form -> handleFormElicitation(request, mode)
        else -> null // Only form-mode elicitation is handled
      }
    }
  }

  /**
   * Handles a single form-mode elicitation request from the agent.
   *
   * Converts [CreateElicitationRequest] → [ElicitationFormRequest], transitions all unfinished
   * tool call steps to [StepStatus.WAITING_FOR_USER], invokes
   * [InvocationContext.requestUserInput], then restores the steps to their previous status (or
   * [StepStatus.RUNNING]) before returning.
   *
   * Returns a [CreateElicitationResponse] with an `accept` or `cancel` [ElicitationAction] for the
   * agent.
   */
  private suspend fun handleFormElicitation(
      request: CreateElicitationRequest,
      mode: ElicitationMode.Form,
  ): CreateElicitationResponse {
    val requestedSchema = mode.requestedSchema
    val fields = requestedSchema.toDomainFields()

    // Use the schema title as the form headline, falling back to the request message.
    val formMessage = requestedSchema.title?.takeIf { it.isNotBlank() } ?: request.message

    // Set all unfinished tool steps to WAITING_FOR_USER while the form is shown. If no such step
    // exists, create one as an anchor.
    val activeSteps =
        trajectory.steps.filterIsInstance<MutableToolCallStepImpl>()
            .filter { !it.status.isFinalState }

    // Save original statuses to restore later
    val originalStatuses = activeSteps.associateWith { it.status }

    // Statuses are saved before this overwrite so the finally block can put each step back as it
    // was, even if requestUserInput throws.
    activeSteps.forEach { it.status = StepStatus.WAITING_FOR_USER }

    // When present, this step is also in activeSteps, so it is already WAITING_FOR_USER. A new
    // "elicitation" step is created only when no unfinished tool step exists.
    val existingStep =
        trajectory.steps.lastOrNull { it is MutableToolCallStepImpl && !it.status.isFinalState }
            as? MutableToolCallStepImpl
    val anchor =
        existingStep
            ?: MutableToolCallStepImpl(
                    name = "elicitation",
                    id = trajectory.newStepId(),
                    onUserInputResponse = { status -> trajectory.stepUserInputResponses[id] = status },
                )
                .also { trajectory.addStep(it) }

    // This is needed for a freshly created anchor, which activeSteps does not include.
    anchor.status = StepStatus.WAITING_FOR_USER
    // Observers are notified after all status writes so they see the whole set as WAITING_FOR_USER
    // at once.
    trajectory.notifyStepChanged()

    // This throws before the try, so the user is never prompted without a model.
    val model = resolveActiveModel()
    val agentModel =
        model
            ?: throw IllegalStateException("Cannot resolve active model for handleFormElicitation")
    // A missing runConfig or generationConfig falls back to the defaults rather than blocking the
    // form.
    val ctx =
        getContext(
            agentModel,
            runConfig ?: RunConfig(),
            generationConfig ?: GenerationConfig.defaultForAgent(),
        )

    val result =
        try {
            ctx.requestUserInput(anchor, ElicitationFormRequest(formMessage, fields))
        } finally {
            // Restore all tool steps to their original status after the form completes or
            // throws.
            activeSteps.forEach { it.status = originalStatuses[it] ?: StepStatus.RUNNING }
            // The anchor is missing from activeSteps only when it was created above, since any
            // existing unfinished step passes the same filter. Only that synthetic step is marked
            // DONE; pre-existing steps keep their restored status.
            if (anchor !in activeSteps) {
                anchor.status = StepStatus.DONE
            }
            trajectory.notifyStepChanged()
        }

    // The when is exhaustive over both result kinds: Submitted values become Accept content, and
    // Cancelled becomes Cancel.
    return when (result) {
      is ElicitationFormResult.Submitted ->
          CreateElicitationResponse(ElicitationAction.Accept(result.values.toElicitationContentValues()))
      is ElicitationFormResult.Cancelled ->
          CreateElicitationResponse(ElicitationAction.Cancel)
    }
  }

}
