package com.google.studiobot.agentsdk.conversations

import androidx.annotation.VisibleForTesting
import com.agentclientprotocol.client.ClientSession
import com.google.studiobot.agentsdk.acp.AcpAuthController
import com.google.studiobot.agentsdk.acp.AcpProcessManager
import com.google.studiobot.agentsdk.acp.AcpSessionHandler
import com.google.studiobot.agentsdk.acp.IdeClientSessionOperations
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.agents.AgentDescriptor
import com.google.studiobot.agentsdk.harness.ToolCallProcessorImpl
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.models.ModelProfileId
import com.google.studiobot.agentsdk.models.ModelSlot
import com.google.studiobot.agentsdk.planning.Planner
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import com.google.studiobot.agentsdk.tools.FileInteractionHandlerImpl
import com.google.studiobot.agentsdk.tools.InvocationContext
import com.google.studiobot.agentsdk.trajectory.DefaultTrajectory
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.data.BlobFactory
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.datamodel.tools.Response
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import java.util.concurrent.CancellationException

class AcpConversationImpl(
  agentConfiguration: AgentConfiguration,
  project: Project,
  private val agentEnvironment: AgentEnvironment,
  scope: CoroutineScope,
  clock: Clock,
  private var ephemeral: Boolean,
  agentDescriptor: AgentDescriptor,
  state: PersistedConversationState,
) : ManagedConversation, AcpConversation, Disposable {

  /**
   * A fresh conversation starts from an empty persisted state, with the system clock and
   * non-ephemeral by default.
   */
  constructor(
    agentConfiguration: AgentConfiguration,
    project: Project,
    agentEnvironment: AgentEnvironment,
    scope: CoroutineScope,
    clock: Clock = Clock.System,
    ephemeral: Boolean = false,
    agentDescriptor: AgentDescriptor,
  ) : this(
    agentConfiguration,
    project,
    agentEnvironment,
    scope,
    clock,
    ephemeral,
    agentDescriptor,
    PersistedConversationState(),
  )

  // ── Conversation core ──

  private val agentId: String = agentConfiguration.agentId

  fun getAgentId(): String = agentId

  override fun isEphemeral(): Boolean = ephemeral

  /**
   * ACP conversations never expose a delegate, and this always returns null.
   */
  override suspend fun getConversationDelegate(): ConversationDelegate? = null

  override fun getConversationAgentConfiguration(): AgentConfiguration = getAgentConfiguration()

  private val processManager: AcpProcessManager = AcpProcessManager.getInstance()

  internal val LOG: Logger = logger<AcpConversationImpl>()

  @VisibleForTesting internal var savedImmutableStepCount = 0

  /** Whether this is a sub-agent conversation. */
  var isSubAgent: Boolean = false
    private set

  val trajectory: DefaultTrajectory = DefaultTrajectory()

  override fun getConversationTrajectory(): DefaultTrajectory = trajectory

  /** Tool call processor that holds the known MCP tools. */
  private val toolCallProcessor: ToolCallProcessorImpl by lazy {
    // Initialization is lazy, so this check runs on first use rather than at construction. A
    // failed attempt is not cached, and a later access tries again.
    if (project.isDisposed) {
      throw IllegalStateException(
        "Cannot initialize AgentToolCallProcessorImpl for a disposed project"
      )
    }
    AgentToolCallProcessorImpl(project, agentEnvironment)
  }

  private val _isDeleted = MutableStateFlow(false)

  override fun isDeleted(): Boolean = _isDeleted.value

  private val steeringMessages = MutableStateFlow<List<UserQueryStep>>(emptyList())

  // ── Infrastructure ──

  @VisibleForTesting internal val requestHandler: UserRequestHandlerImpl = UserRequestHandlerImpl(this)

  /** Manages authentication, including pending auth requests. */
  internal val authController: AcpAuthController = AcpAuthController(project)

  val clientOperations = IdeClientSessionOperations(project)

  /** Active ACP session, or null when there is none. */
  @Volatile
  var activeSession: ClientSession? = null

  /** Per-instance auth token for MCP authentication. */
  @Volatile private var mcpAuthToken: String? = null

  override fun getAuthToken(): String? = mcpAuthToken

  // ── ACP state ──

  @Volatile private var connection: AcpProcessManager.AgentConnection? = null

  @Volatile internal var sessionHandler: AcpSessionHandler? = null

  /** Pending prompt sections storage (section type to raw content). */
  @Volatile private var pendingPromptSections: Map<PromptSectionType, String> = emptyMap()

  /** Dynamically discovers module context. */
  private val moduleDynamicDiscoverer: ModuleDynamicDiscoverer =
    ModuleDynamicDiscoverer(this, PackageTracker(this), project)

  /** Dynamically discovers AGENTS.md context. */
  private val agentsMdDynamicDiscoverer: AgentsMdDynamicDiscoverer =
    AgentsMdDynamicDiscoverer(this, PackageTracker(this), project)

  internal val fileInteractionHandler: FileInteractionHandlerImpl = FileInteractionHandlerImpl(project)

  private val blobFactory = BlobFactory()

  /** Planner instance for this conversation. */
  @VisibleForTesting
  internal val planner: Planner = Planner(::generateTitle, ::generate, ::executeTurn)

  /** Guards mutations of the conversation state. */
  internal val conversationStateMutex = Mutex()

  @VisibleForTesting
  internal val conversationStatus = MutableStateFlow<InternalConversationStatus>(Idle)

  /** Internal reactive state for the resolved models. */
  private val _models = MutableStateFlow<List<ModelProfileId.AcpModel>>(emptyList())

  /** The model ID to use for this conversation. If null, the chat model slot setting is used. */
  var modelId: ModelId? = null

  /** The run configuration currently being used by the agent loop. */
  private var runConfig: RunConfig? = null

  //  ACP connection setup

  /**
   * Sets up the ACP (Agent Client Protocol) connection.
   *
   * Reuses an existing connection if it is still alive, or creates a new one via
   * [AcpProcessManager.getOrCreateConnection].
   */
  private suspend fun setupConnection(): AcpProcessManager.AgentConnection {
    // The volatile field is read once into a local so the alive check and the return see the same
    // connection even if another coroutine replaces the field meanwhile.
    val conn = connection
    if (conn != null && conn.isAlive()) {
      // The session handler is rebuilt even when the connection is reused, so it always matches
      // the connection this call returns.
      sessionHandler = createSessionHandler(conn)
      return conn
    }
    // A new connection is requested only when there is none or the old one is no longer alive. It
    // is keyed by agent ID and by this conversation's trajectory ID.
    val newConn =
      processManager.getOrCreateConnection(
        agentId = agentId,
        sessionId = trajectory.getId(),
      )
    connection = newConn
    sessionHandler = createSessionHandler(newConn)
    return newConn
  }

  // ── MCP tool handling — delegates to sessionHandler ──

  /**
   * Determines whether [toolName] should be treated as an MCP tool call.
   *
   * For ACP sessions, only tools with a `studio_mcp_` fully-qualified prefix are dispatched here.
   *
   * The cleaned name is also checked against [toolCallProcessor.toolList] when available (non-empty
   * list). When the list is empty (no active Studio tools), the prefix check alone suffices.
   */
  override fun isValidMcpTool(toolName: String?): Boolean {
    if (toolName.isNullOrEmpty()) return false
    // Only dispatch tools that carry the studio_mcp_ prefix.
    if (!toolName.contains("studio_mcp_")) return false
    val cleaned = AcpSessionHandler.cleanToolName(toolName)
    // Also verify the cleaned name is a known MCP tool (if the list is non-empty).
    val toolList = toolCallProcessor.toolList
    // An empty tool list means no Studio tools are registered, so the marker check alone decides.
    if (toolList.isEmpty()) return true
    return toolList.any { it.name == cleaned }
  }

  /**
   * Executes an MCP tool call received from the ACP bridge.
   *
   * Builds an [InvocationContext] from the active [ModelApi], the run configuration and the
   * generation configuration, then delegates actual execution to
   * [AcpSessionHandler.executeMcpToolCall].
   */
  override suspend fun executeMcpToolCall(
    toolName: String,
    rawArgs: JsonObject,
  ): Response? {
    // A missing model is an error here, not a null result, because the invocation context needs
    // one.
    val model =
      resolveActiveModel()
        ?: throw IllegalStateException("Cannot resolve active model for executeMcpToolCall")
    // The field is read once into a local. When no run has set it yet, a default configuration is
    // used.
    val runConfig = runConfig ?: RunConfig()
    val generationConfig = getGenerationConfig() ?: GenerationConfig.defaultForAgent()
    val context = getContext(model, runConfig, generationConfig)
    // When no handler has been set up yet, one is built from the current connection and cached for
    // later calls.
    val handler = sessionHandler ?: createSessionHandler(connection).also { sessionHandler = it }
    return handler.executeMcpToolCall(
      toolName = toolName,
      rawArgs = rawArgs,
      ctx = context,
      toolCallProcessor = toolCallProcessor,
      trajectory = trajectory
    )
  }

  /**
   * Handles a permission request from the ACP bridge.
   *
   * Builds an [InvocationContext] from the active model and delegates to
   * [AcpSessionHandler.requestPermission].
   */
  override suspend fun requestPermission(request: AcpPermissionRequest): AcpPermissionDecision {
    val model =
      resolveActiveModel()
        ?: throw IllegalStateException("Cannot resolve active model for requestPermission")
    val runConfig = runConfig ?: RunConfig()
    val generationConfig = getGenerationConfig() ?: GenerationConfig.defaultForAgent()
    val context = getContext(model, runConfig, generationConfig)
    val handler = sessionHandler ?: createSessionHandler(connection).also { sessionHandler = it }
    return handler.requestPermission(request, context, trajectory)
  }

  // ── Context helpers ──

  /** Resolves the active model API from the conversation's model ID or the chat model slot setting. */
  private fun resolveActiveModel(): ModelApi? {
    // An explicit per-conversation model wins over the chat slot setting. If neither is set, no
    // model is resolved.
    val currentModelId = modelId ?: agentEnvironment.modelSetSettings.getModelId(ModelSlot.Chat)
    return currentModelId?.let {
      ModelApiProvider.findModel(
        it,
        agentEnvironment.modelApiProviders,
      )
    }
  }
  // ── Lifecycle ──

  private fun checkNotDeleted() {
    // Throws IllegalStateException once the conversation is marked deleted. All mutating lifecycle
    // calls start with this check.
    check(!isDeleted()) { "Conversation is deleted" }
  }

  /**
   * Clears the conversation history and cancels the active prompt.
   *
   * The lock is released before the active session is cancelled.
   */
  override suspend fun clear() {
    checkNotDeleted()
    // Pending auth is cancelled first, before history and session state are torn down.
    authController.cancelPendingAuth()
    trajectory.clear()
    clearTitleState()
    pendingPromptSections = emptyMap()
    // Only the steering list is changed under the mutex. The prompt cancel below runs outside it,
    // so a slow cancel never holds the lock.
    conversationStateMutex.withLock { steeringMessages.value = emptyList() }
    try {
      val session = activeSession
      val handler = sessionHandler
      if (session != null && handler != null) {
        handler.cancelPrompt(session)
      }
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      LOG.warn("Failed to cancel ACP session during clear", e)
    } finally {
      // Runs whether or not the cancel succeeded, so a failed cancel never leaves stale session
      // state behind.
      clearSessionState()
    }
  }

  override suspend fun rollback(removeLastUserQuery: Boolean) {
    checkNotDeleted()
    trajectory.rollback(removeLastUserQuery)
  }

  /** Provides access to the module dynamic discoverer for external wiring. */
  fun getModuleDynamicDiscoverer(): ModuleDynamicDiscoverer = moduleDynamicDiscoverer

  /** Provides access to the AGENTS.md dynamic discoverer for external wiring. */
  fun getAgentsMdDynamicDiscoverer(): AgentsMdDynamicDiscoverer = agentsMdDynamicDiscoverer

  override suspend fun getBlobFactory(): BlobFactory {
    return this.blobFactory
  }

  /** Sets the resolved models for this conversation. */
  override fun setModels(models: List<ModelProfileId.AcpModel>) {
    // Replaces the whole list rather than merging, and collectors of the flow see the new value.
    _models.value = models
  }
}
