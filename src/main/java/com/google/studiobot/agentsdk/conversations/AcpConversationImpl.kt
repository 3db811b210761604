package com.google.studiobot.agentsdk.conversations

import com.agentclientprotocol.client.ClientSession
import com.agentclientprotocol.common.SessionCreationParameters
import com.google.studiobot.agentsdk.acp.AcpAuthController
import com.google.studiobot.agentsdk.acp.AcpProcessManager
import com.google.studiobot.agentsdk.acp.AcpSessionHandler
import com.google.studiobot.agentsdk.acp.IdeClientSessionOperations
import com.google.studiobot.agentsdk.acp.dialect.AcpDialect
import com.google.studiobot.agentsdk.acp.dialect.AcpDialects
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.agents.AgentDescriptor
import com.google.studiobot.agentsdk.harness.ToolCallProcessorImpl
import com.google.studiobot.agentsdk.io.AgentDocumentTrackerImpl
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.models.ModelProfileId
import com.google.studiobot.agentsdk.permissions.PermissionMode
import com.google.studiobot.agentsdk.permissions.PermissionModeSettings
import com.google.studiobot.agentsdk.planning.Planner
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import com.google.studiobot.agentsdk.tools.FileInteractionHandlerImpl
import com.google.studiobot.agentsdk.trajectory.DefaultTrajectory
import com.google.studiobot.agentsdk.trajectory.ImmutableTrajectory
import com.google.studiobot.agentsdk.trajectory.TrajectoryAction
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.agentsdk.trajectory.progressui.domain.ProgressUI
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.data.BlobFactory
import com.google.studiobot.datamodel.models.GenerationConfig
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json

@OptIn(ExperimentalTime::class)
class AcpConversationImpl
private constructor(
  override val agentConfiguration: AgentConfiguration,
  val project: Project,
  internal val agentEnvironment: AgentEnvironment,
  scope: CoroutineScope,
  private val clock: Clock,
  private var ephemeral: Boolean,
  private val agentDescriptor: AgentDescriptor,
  private val persistedState: PersistedConversationState,
) : ManagedConversation, AcpConversation, Disposable {

  // Restoration constructor: fails with IllegalArgumentException when the persisted metadata or
  // its agent descriptor is absent.
  constructor(
    agentConfiguration: AgentConfiguration,
    project: Project,
    agentEnvironment: AgentEnvironment,
    scope: CoroutineScope,
    clock: Clock,
    ephemeral: Boolean,
    persistedState: PersistedConversationState,
  ) : this(
    agentConfiguration,
    project,
    agentEnvironment,
    scope,
    clock,
    ephemeral,
    persistedState.metadata?.agentDescriptor
      ?: throw IllegalArgumentException(
        "persistedState.metadata.agentDescriptor was missing during AcpConversationImpl restoration"
      ),
    persistedState,
  )

  companion object {

    const val CURRENT_PERSISTENCE_VERSION: Int = 2

    const val ACP_SESSION_ID_KEY: String = "acp_session_id"
    const val ACP_AGENT_ID_KEY: String = "acp_agent_id"

    // Unknown keys are ignored when reading, defaults are always written, and null fields are
    // omitted, so missing nullable fields decode as null.
    private val json: Json = Json {
      ignoreUnknownKeys = true
      prettyPrint = false
      encodeDefaults = true
      explicitNulls = false
    }
  }

  private val processManager = AcpProcessManager.getInstance(project)
  val agentId: String = agentDescriptor.id
  private val dialect: AcpDialect = AcpDialects.resolve(agentId)
  private val LOG = Logger.getInstance(AcpConversationImpl::class.java)
  // Taken from the persisted state, while the destructive modification count always starts at 0 on
  // each construction.
  private var savedImmutableStepCount: Int = persistedState.savedImmutableStepCount
  private var savedDestructiveModificationCount: Int = 0
  private val saveLock = Mutex()
  private val isTitleComputing = AtomicBoolean(false)
  @Volatile private var titleComputationJob: Job? = null

  // SupervisorJob parented to the caller's Job, so cancelling the caller cancels this scope, but
  // one failing child leaves its siblings running. In property initializers and init blocks,
  // `scope` still names the constructor parameter; only member functions see this property.
  private val scope: CoroutineScope = CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext[Job]))
  private var isSubAgent: Boolean = false
  val trajectory: DefaultTrajectory = createTrajectory(persistedState.trajectory, persistedState.metadata)

  private val documentTracker = AgentDocumentTrackerImpl()
  private val _isDeleted = MutableStateFlow(false)
  private val steeringMessages: MutableStateFlow<List<UserQueryStep>> = MutableStateFlow(emptyList())
  private val requestHandler = UserRequestHandlerImpl()
  private val authController = AcpAuthController(project, agentDescriptor, scope, trajectory, requestHandler)
  private val clientOperations =
    IdeClientSessionOperations(project = project, trajectoryId = trajectory.id, urlOpener = processManager.getUrlOpener())

  @Volatile private var activeSession: ClientSession? = null
  @Volatile private var mcpAuthToken: String? = null
  @Volatile private var sessionCreationParams: SessionCreationParameters? = null
  @Volatile private var connection: AcpProcessManager.AgentConnection? = null
  @Volatile private var sessionHandler: AcpSessionHandler? = null
  private var currentSessionId: String? = persistedState.agentMetadata?.sessionId
  @Volatile private var pendingPromptSections: Map<PromptSectionType, String> = emptyMap()

  // Built on first access and only once. The loading events fire at that moment, and isSubAgent is
  // read then, not at construction.
  private val toolCallProcessor: ToolCallProcessorImpl by lazy {
    dispatch(ConversationEvent.ToolLoadingStarted(trajectory.id))
    val processor = ToolCallProcessorImpl.createFrom(
      agentConfiguration,
      isSubAgent,
      project,
      agentEnvironment.toolsProviders,
      ::processorFunction,
      clock,
      agentEnvironment.disableToolTimeoutMonitor,
    )
    dispatch(ConversationEvent.ToolLoadingFinished(trajectory.id, processor.toolList.map { it.name }))
    processor
  }

  private val moduleDynamicDiscoverer =
    ModuleDynamicDiscoverer(
      project = project,
      trajectory = trajectory,
      moduleMetadataProviders = agentEnvironment.moduleMetadataProviders,
    )
  private val agentsMdDynamicDiscoverer =
    AgentsMdDynamicDiscoverer(
      project = project,
      agentsMdFileProviders = agentEnvironment.agentsMdFileProviders,
      trajectory = trajectory,
    )
  private val fileInteractionHandler =
    FileInteractionHandlerImpl(
      project,
      listOfNotNull(agentsMdDynamicDiscoverer, moduleDynamicDiscoverer),
      scope,
      persistedState.visitedFiles,
    )

  // Blobs are stored in a "blobs" subdirectory of this conversation's storage location.
  override val blobFactory: BlobFactory = DefaultBlobFactory(blobStorageDir = computeStorageLocation().resolve("blobs"))

  internal val planner: Planner = GuidedPlanner(persistedState.plannerState)

  private val conversationStateMutex = Mutex()

  @Volatile private var queryJob: Job? = null

  private val title = MutableStateFlow(persistedState.metadata?.title)
  private val hasCustomTitle = MutableStateFlow(persistedState.metadata?.hasCustomTitle ?: false)
  // A restored conversation without timestamps gets the construction time as its creation time.
  private val creationTime: Long = persistedState.metadata?.timestamps?.creationTime ?: clock.now().toEpochMilliseconds()
  // 0 stands for no user query yet.
  private val lastUserQueryTime = MutableStateFlow(persistedState.metadata?.timestamps?.lastUserQueryTime ?: 0L)
  private val conversationStatus =
    MutableStateFlow(persistedState.metadata?.status?.let(ConversationStatus::toInternal) ?: InternalConversationStatus.READY)

  // The lambda reads `listeners` when an event is delivered, and `listeners` is initialized
  // further down, so no event may be dispatched before construction finishes.
  private val eventDispatcher: SafeEventDispatcher<ConversationEvent> =
    SafeEventDispatcher(agentEnvironment.disableAsynchronousEventDispatch) { event ->
      listeners.forEach { it.onEvent(event) }
    }
  private val _modelId =
    MutableStateFlow<ModelId?>(persistedState.metadata?.modelId)
  private val _permissionMode =
    MutableStateFlow<PermissionMode>(persistedState.metadata?.permissionMode ?: PermissionModeSettings.getInstance().modeFlow.value)
  private val _models =
    MutableStateFlow<List<ModelProfileId.AcpModel>>(emptyList())

  // The eight-flow combine passes values as an array, hence the casts. Each index follows the
  // argument order above, so adding or reordering a flow means updating every index.
  @Suppress("UNCHECKED_CAST")
  override val metadata: StateFlow<ConversationMetadata> =
    combine(
      title,
      conversationStatus,
      lastUserQueryTime,
      trajectory.lastAction,
      requestHandler.requests,
      _modelId,
      hasCustomTitle,
      _permissionMode,
    ) { flows ->
      buildMetadataState(
        title = flows[0] as String?,
        status = flows[1] as InternalConversationStatus,
        lastUserQueryTime = flows[2] as Long,
        lastTrajectoryAction = flows[3] as TrajectoryAction,
        pendingRequests = flows[4] as Map<String, AgentRequestState>,
        modelId = flows[5] as ModelId?,
        hasCustomTitle = flows[6] as Boolean,
        permissionMode = flows[7] as PermissionMode,
      )
    }
      .stateIn(
        scope,
        SharingStarted.Eagerly,
        persistedState.metadata
          ?: buildMetadataState(
            title = title.value,
            status = conversationStatus.value,
            lastUserQueryTime = lastUserQueryTime.value,
            lastTrajectoryAction = trajectory.lastAction.value,
            pendingRequests = requestHandler.requests.value,
            modelId = _modelId.value,
            hasCustomTitle = hasCustomTitle.value,
            permissionMode = _permissionMode.value,
          ),
      )

  private val currentProgressUI = MutableStateFlow(persistedState.progressUI)

  // Indices follow the combine argument order, not buildState's parameter order: requests is 3 and
  // progress UI is 4.
  @Suppress("UNCHECKED_CAST")
  override val state: StateFlow<ConversationState> =
    combine(
      metadata,
      trajectory.publishedTrajectory,
      planner.state,
      requestHandler.requests,
      currentProgressUI,
      steeringMessages,
      _models,
    ) { flows ->
      buildState(
        metadata = flows[0] as ConversationMetadata,
        stableTrajectory = flows[1] as ImmutableTrajectory,
        plannerState = flows[2] as PlannerState,
        progressUI = flows[4] as ProgressUI?,
        requestStates = flows[3] as Map<String, AgentRequestState>,
        steeringMessages = flows[5] as List<UserQueryStep>,
        models = flows[6] as List<ModelProfileId.AcpModel>,
      )
    }
      .stateIn(
        scope,
        SharingStarted.Eagerly,
        buildState(
          metadata = metadata.value,
          stableTrajectory = trajectory.publishedTrajectory.value,
          plannerState = planner.state.value,
          progressUI = currentProgressUI.value,
          requestStates = requestHandler.requests.value,
          steeringMessages = steeringMessages.value,
          models = _models.value,
        ),
      )

  // Properties initialize in declaration order, so auto-save starts only after trajectory,
  // metadata and state exist.
  private val autoSaveJob = scope.launch { runAutoSave() }

  init {
    setupElicitationHandler()
    // Warm up the agent connection in the background; failures are retried on first use.
    scope.launch {
      // Failure here is only logged at debug level; the connection is requested again on first
      // use.
      try {
        processManager.getOrCreateConnection(agentId, trajectoryId = trajectory.id)
      } catch (e: Throwable) {
        LOG.debug("ACP background pre-warm postponed: ${e.message}")
      }
    }
  }

  private val listeners = CopyOnWriteArrayList<ConversationListener>()
  private var processingSlashCommand: Boolean = false

  override var modelId: ModelId? = persistedState.metadata?.modelId
  var runConfig: RunConfig? = null
  @Volatile private var generationConfig: GenerationConfig? = null
}
