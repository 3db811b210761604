package com.google.studiobot.agentsdk.conversations

import androidx.annotation.VisibleForTesting
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.conversations.ConversationEvent.ToolLoadingFinished
import com.google.studiobot.agentsdk.conversations.ConversationEvent.ToolLoadingStarted
import com.google.studiobot.agentsdk.harness.ToolCallProcessorImpl
import com.google.studiobot.agentsdk.io.AgentDocumentTracker
import com.google.studiobot.agentsdk.io.AgentDocumentTrackerImpl
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.permissions.PermissionMode
import com.google.studiobot.agentsdk.permissions.PermissionModeSettings
import com.google.studiobot.agentsdk.planning.Planner
import com.google.studiobot.agentsdk.tools.FileInteractionHandlerImpl
import com.google.studiobot.agentsdk.tools.UserRequest
import com.google.studiobot.agentsdk.trajectory.DefaultTrajectory
import com.google.studiobot.agentsdk.trajectory.TrajectoryAction
import com.google.studiobot.agentsdk.utils.combine
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.data.BlobFactory
import com.google.studiobot.datamodel.models.GenerationConfig
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json

class DefaultConversation(
  override val agentConfiguration: AgentConfiguration,
  val project: Project,
  internal val agentEnvironment: AgentEnvironment,
  scope: CoroutineScope,
  private val clock: Clock = Clock.System,
  private var ephemeral: Boolean = false,
  private val persistedState: PersistedConversationState = PersistedConversationState(),
) : ManagedConversation {
  override val isEphemeral: Boolean
    get() = ephemeral

  override val conversationAgentConfiguration: AgentConfiguration
    get() = agentConfiguration

  override val conversationTrajectory: DefaultTrajectory
    get() = trajectory

  override suspend fun getBlobFactory(): BlobFactory = blobFactory

  override suspend fun getConversationDelegate(): ConversationDelegate = delegate

  private var delegateName: String? = persistedState.delegateName

  private val LOG = thisLogger()

  /**
   * Count of immutable steps in the published trajectory that have already been saved to disk.
   */
  @VisibleForTesting
  internal var savedImmutableStepCount = persistedState.savedImmutableStepCount

  /**
   * Count of destructive modifications that have been saved to disk.
   */
  internal var savedDestructiveModificationCount = 0
    private set

  // Serializes saves of the conversation.
  private val saveLock = Mutex()

  private val isTitleComputing = AtomicBoolean(false)
  @Volatile private var titleComputationJob: Job? = null

  /**
   * This scope gets its own SupervisorJob under the parent's Job. A failing child does not cancel
   * its siblings or the parent, and cancelling the parent still cancels this scope.
   */
  private val scope = CoroutineScope(
    scope.coroutineContext + SupervisorJob(scope.coroutineContext[Job])
  )

  var isSubAgent: Boolean = false
    private set

  /**
   * Properties initialize in declaration order, so this must stay above the discoverers, the
   * delegate and the flows, which all capture trajectory.
   */
  val trajectory: DefaultTrajectory = createTrajectory(persistedState.trajectory, persistedState.metadata)

  /**
   * This is built on first use, not at construction. The loading events are dispatched only then,
   * and isSubAgent is read at that moment.
   */
  private val toolCallProcessor by lazy {
    dispatch(ToolLoadingStarted(trajectory.id))
    val processor =
      ToolCallProcessorImpl.createFrom(
        agentConfiguration,
        isSubAgent,
        project,
        agentEnvironment.toolsProviders,
        dispatcher = { event -> dispatch(event) },
        clock = clock,
        disableToolTimeoutMonitor = agentEnvironment.disableToolTimeoutMonitor,
      )
    dispatch(ToolLoadingFinished(trajectory.id, processor.toolList.map { it.name }))
    processor
  }

  private val documentTracker = AgentDocumentTrackerImpl()

  @VisibleForTesting
  internal val docTrackerForTest: AgentDocumentTracker
    get() = documentTracker

  private val _isDeleted = MutableStateFlow(false)
  override val isDeleted: Boolean
    get() = _isDeleted.value

  /**
   * Every mutating entry point checks this first and throws IllegalStateException once the
   * conversation is deleted.
   */
  private fun checkNotDeleted() {
    if (isDeleted) {
      throw IllegalStateException("Conversation is deleted")
    }
  }

  /**
   * The title state is reset along with the trajectory, so a cleared conversation can get a new
   * title.
   */
  override suspend fun clear() {
    checkNotDeleted()
    trajectory.clear()
    clearTitleState()
  }

  override suspend fun rollback(removeLastUserQuery: Boolean) {
    checkNotDeleted()
    trajectory.rollback(removeLastUserQuery)
  }

  val moduleDynamicDiscoverer =
    ModuleDynamicDiscoverer(
      project,
      trajectory,
      agentEnvironment.moduleMetadataProviders,
    )

  val agentsMdDynamicDiscoverer =
    AgentsMdDynamicDiscoverer(project, agentEnvironment.agentsMdFileProviders, trajectory)

  internal val fileInteractionHandler =
    FileInteractionHandlerImpl(
      project = project,
      listOfDynamicFileContextFetchers =
        listOfNotNull(
          agentsMdDynamicDiscoverer,
          moduleDynamicDiscoverer,
        ),
      parentScope = scope,
      initialVisitedFiles = persistedState.visitedFiles,
    )

  /**
   * Blobs are stored in a "blobs" subdirectory of this conversation's storage location.
   */
  private val blobFactory: BlobFactory = DefaultBlobFactory(computeStorageLocation().resolve("blobs"))

  private val planner: Planner = GuidedPlanner(persistedState.plannerState)

  private val conversationStateMutex = Mutex()

  private val delegate: ConversationDelegate =
    ConversationDelegateProvider.create(
      trajectory = trajectory,
      project = project,
      scope = scope,
      initialState = persistedState.delegateMetadata,
      initialEnablePlanningMode = agentConfiguration.enablePlanningMode,
    )

  @Volatile private var queryJob: Job? = null
  private val title = MutableStateFlow(persistedState.metadata?.title)
  private val hasCustomTitle = MutableStateFlow(persistedState.metadata?.hasCustomTitle ?: false)

  /**
   * When no metadata was persisted, the creation time is fixed when the object is constructed.
   */
  private val creationTime =
    persistedState.metadata?.timestamps?.creationTime ?: clock.now().toEpochMilliseconds()

  /**
   * 0 means no user query has been recorded yet.
   */
  private val lastUserQueryTime =
    MutableStateFlow(persistedState.metadata?.timestamps?.lastUserQueryTime ?: 0L)

  private val conversationStatus =
    MutableStateFlow(
      persistedState.metadata?.status?.toInternal() ?: InternalConversationStatus.READY
    )

  private val requestHandler = UserRequestHandlerImpl()

  private val eventDispatcher: SafeEventDispatcher<ConversationEvent> =
    SafeEventDispatcher(agentEnvironment.disableAsynchronousEventDispatch) { event ->
      agentEnvironment.eventSink.dispatch(event)
    }

  private val _modelId = MutableStateFlow(persistedState.metadata?.modelId)

  /**
   * Without a persisted mode, this takes the global setting's value once, at construction. Later
   * global changes do not reach this conversation.
   */
  private val _permissionMode =
    MutableStateFlow(
      persistedState.metadata?.permissionMode
        ?: PermissionModeSettings.getInstance().modeFlow.value
    )

    /**
     * The eight-flow combine hands over an untyped array, so each args index must match the
     * position of its flow in the list above. The initial value prefers the persisted metadata and
     * is only built from the current flows when none was saved.
     */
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
      ) { args ->
        @Suppress("UNCHECKED_CAST")
        buildMetadataState(
          args[0] as String?,
          args[1] as InternalConversationStatus,
          args[2] as Long,
          args[3] as TrajectoryAction,
          args[4] as Map<UserRequestKey, UserRequest<*>>,
          args[5] as ModelId?,
          args[6] as Boolean,
          args[7] as PermissionMode,
        )
      }
        .stateIn(
          scope,
          SharingStarted.Eagerly,
          persistedState.metadata
            ?: buildMetadataState(
              title.value,
              conversationStatus.value,
              lastUserQueryTime.value,
              trajectory.lastAction.value,
              requestHandler.requests.value,
              _modelId.value,
              hasCustomTitle.value,
              _permissionMode.value,
            ),
        )

  // Current progress UI of the conversation.
  private val currentProgressUI = MutableStateFlow(persistedState.progressUI)

  /**
   * buildState takes progressMessage before userRequests, which is not the order of the combined
   * flows, so keep both calls in step. The initial value is built from the current values so the
   * state is valid before any flow emits.
   */
  override val state: StateFlow<ConversationState> =
    combine(
        metadata,
        trajectory.publishedTrajectory,
        planner.state,
        requestHandler.requests,
        currentProgressUI,
        delegate.state,
      ) { metadata, immutableTrajectory, plannerState, userRequests, progressMessage, delegateState ->
        buildState(metadata, immutableTrajectory, plannerState, progressMessage, userRequests, delegateState.steeringMessages)
      }
      .stateIn(
        scope,
        SharingStarted.Eagerly,
        buildState(
          metadata.value,
          trajectory.publishedTrajectory.value,
          planner.state.value,
          currentProgressUI.value,
          requestHandler.requests.value,
          delegate.state.value.steeringMessages,
        ),
      )

  /**
   * Auto-save polls every AUTO_SAVE_INTERVAL_MS and saves only when the hash of the last published
   * step changes, with 0 for an empty trajectory. lastFingerprint starts as null, so the first
   * tick always saves. A failed save leaves it unchanged, so the next tick retries. A change that
   * keeps the last step's hash the same is not picked up.
   */
  private val autoSaveJob =
    scope.launch {
      var lastFingerprint: Int? = null
      while (true) {
        delay(AUTO_SAVE_INTERVAL_MS)
        val currentTrajectory =
          trajectory.publishedTrajectory.value
        val fingerprint =
          (currentTrajectory.steps).lastOrNull()?.hashCode() ?: 0

        if (fingerprint != lastFingerprint) {
          try {
            persistConversation()
            lastFingerprint = fingerprint
          } catch (e: Exception) {
            LOG.warn("Auto-save failed", e)
          }
        }
      }
    }

  private val listeners = CopyOnWriteArrayList<ConversationListener>()

  private var processingSlashCommand = false

  /** The current model ID, initially restored from the persisted metadata. */
  private var modelId: ModelId? = persistedState.metadata?.modelId

  /** The per-query run configuration. */
  private var runConfig: RunConfig? = null

  /** The effective [GenerationConfig] for the current query. */
  @Volatile
  private var generationConfig: GenerationConfig? = null

  companion object {
    /**
     * Unknown keys are ignored, so stored JSON carrying extra fields still decodes.
     */
    private val json = Json { ignoreUnknownKeys = true }

    const val CURRENT_PERSISTENCE_VERSION = 2
  }
}
