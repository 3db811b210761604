package com.google.studiobot.agentsdk.conversations

import androidx.annotation.VisibleForTesting
import com.android.studio.ml.bot.StudioBotFlags
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.agents.NON_ACP_AGENT_DESCRIPTOR
import com.google.studiobot.agentsdk.agents.asData
import com.google.studiobot.agentsdk.agents.resolveTools
import com.google.studiobot.agentsdk.conversations.ConversationEvent.ToolLoadingFinished
import com.google.studiobot.agentsdk.conversations.ConversationEvent.ToolLoadingStarted
import com.google.studiobot.agentsdk.conversations.planning.ArtifactDirectory
import com.google.studiobot.agentsdk.conversations.planning.prompts.artifactsSystemPrompt
import com.google.studiobot.agentsdk.conversations.planning.prompts.planningModeArtifactsSystemPrompt
import com.google.studiobot.agentsdk.harness.CompositeTrajectoryUpdater
import com.google.studiobot.agentsdk.harness.ToolCallProcessorImpl
import com.google.studiobot.agentsdk.harness.TrajectoryUpdater
import com.google.studiobot.agentsdk.io.AgentDocumentTracker
import com.google.studiobot.agentsdk.io.AgentDocumentTrackerImpl
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.models.ModelSlot
import com.google.studiobot.agentsdk.models.SimpleModelHandler
import com.google.studiobot.agentsdk.permissions.PermissionMode
import com.google.studiobot.agentsdk.permissions.PermissionModeSettings
import com.google.studiobot.agentsdk.permissions.PermissionSettings
import com.google.studiobot.agentsdk.planning.GUIDED_PLANNING_MODE_SYSTEM_PROMPT
import com.google.studiobot.agentsdk.planning.Planner
import com.google.studiobot.agentsdk.prompt.PromptSectionOp
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import com.google.studiobot.agentsdk.prompt.SystemPromptBuilder
import com.google.studiobot.agentsdk.tools.FileInteractionHandlerImpl
import com.google.studiobot.agentsdk.tools.InvocationContext
import com.google.studiobot.agentsdk.tools.InvocationContextImpl
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.UserRequest
import com.google.studiobot.agentsdk.tools.getAllToolSets
import com.google.studiobot.agentsdk.tools.getToolSet
import com.google.studiobot.agentsdk.tools.getToolSetTools
import com.google.studiobot.agentsdk.trajectory.AgentsMdContextStepImpl
import com.google.studiobot.agentsdk.trajectory.CompressedContextStepImpl
import com.google.studiobot.agentsdk.trajectory.ContextStep
import com.google.studiobot.agentsdk.trajectory.DefaultTrajectory
import com.google.studiobot.agentsdk.trajectory.IdeContextStepImpl
import com.google.studiobot.agentsdk.trajectory.ImmutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.ImmutableTrajectory
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.ModelResponseStepImpl
import com.google.studiobot.agentsdk.trajectory.PersistableStep
import com.google.studiobot.agentsdk.trajectory.SelectablePersistenceStep
import com.google.studiobot.agentsdk.trajectory.Severity
import com.google.studiobot.agentsdk.trajectory.Step
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.ToolCallPayloadSerializer
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.agentsdk.trajectory.ToolCallPayloadSnapshotter
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.agentsdk.trajectory.TrajectoryAction
import com.google.studiobot.agentsdk.trajectory.UserLogStepImpl
import com.google.studiobot.agentsdk.trajectory.UserLogType
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.agentsdk.trajectory.progressui.domain.ProgressUI
import com.google.studiobot.agentsdk.utils.catchAndLog
import com.google.studiobot.agentsdk.utils.combine
import com.google.studiobot.agentsdk.utils.isInternalOrUnitTestMode
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.data.BlobFactory
import com.google.studiobot.datamodel.harness.HarnessException
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.datamodel.skills.Skill
import com.google.studiobot.datamodel.skills.SkillFolder
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteRecursively
import kotlin.io.path.isDirectory
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive

/**
 * ephemeral is a var because reattach turns an ephemeral conversation into a saved one;
 * persistedState defaults to an empty state, which makes a fresh conversation with a new id, no
 * title and READY status.
 */
class DefaultConversation(
  override val agentConfiguration: AgentConfiguration,
  val project: Project,
  internal val agentEnvironment: AgentEnvironment,
  scope: CoroutineScope,
  private val clock: Clock = Clock.System,
  private var ephemeral: Boolean = false,
  private val persistedState: PersistedConversationState = PersistedConversationState(),
) : ManagedConversation {
  /**
   * Ephemeral conversations are skipped by the auto-save loop and get no computed title; reattach
   * is the only shown way to change this value.
   */
  override val isEphemeral: Boolean
    get() = ephemeral

  override val conversationAgentConfiguration: AgentConfiguration
    get() = agentConfiguration

  override val conversationTrajectory: DefaultTrajectory
    get() = trajectory

  override suspend fun getBlobFactory(): BlobFactory = blobFactory

  override suspend fun getConversationDelegate(): ConversationDelegate = delegate

  /**
   * Null until the first submitUserQuery pins the current delegate name; after that, a different
   * name makes every query fail, and prepareMetadata uses the pinned name to choose the serializer
   * for the delegate metadata.
   */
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

  /**
   * Set by compareAndSet in maybeComputeTitle and cleared in that job's finally block or by
   * cancelTitleComputingJobAndSetStatus, so at most one title computation is started at a time.
   */
  private val isTitleComputing = AtomicBoolean(false)
  /**
   * Volatile because the title job clears it from its own coroutine while rename, clear and
   * reattach may read or cancel it from other threads.
   */
  @Volatile private var titleComputationJob: Job? = null

  /**
   * A child scope whose SupervisorJob hangs off the caller's job: cancelling the caller's scope
   * still cancels everything here, but one failing child, such as a title job, does not cancel the
   * auto-save loop or the query job. shutdown cancels only this child scope.
   */
  private val scope = CoroutineScope(
    scope.coroutineContext + SupervisorJob(scope.coroutineContext[Job])
  )

  /**
   * When true, initializeDelegate adds the sub-agent hand-off instructions and the tool processor
   * is built in sub-agent mode.
   */
  var isSubAgent: Boolean = false
    private set

  /**
   * Restores the persisted steps and id when there are any, otherwise starts a trajectory with a
   * random UUID id, the form computeStorageLocation expects.
   */
  val trajectory: DefaultTrajectory = createTrajectory(persistedState.trajectory, persistedState.metadata)

  /**
   * Built on first use, which is the toolList access in initializeDelegate during the first query;
   * the ToolLoadingStarted and ToolLoadingFinished events bracket the build, the second one
   * carrying the names of the loaded tools.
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

  /**
   * Passed to every invocation context; updateIdeContext uses the keys of its checksums as the
   * file list for the IDE history query.
   */
  private val documentTracker = AgentDocumentTrackerImpl()

  @VisibleForTesting
  internal val docTrackerForTest: AgentDocumentTracker
    get() = documentTracker

  /**
   * A flow rather than a plain flag so that delete can flip it with compareAndSet and only the
   * first delete call goes on.
   */
  private val _isDeleted = MutableStateFlow(false)
  override val isDeleted: Boolean
    get() = _isDeleted.value

  /**
   * Guard used at the start of most public operations, so a deleted conversation rejects them with
   * IllegalStateException.
   */
  private fun checkNotDeleted() {
    if (isDeleted) {
      throw IllegalStateException("Conversation is deleted")
    }
  }

  /**
   * Also drops the custom-title mark and any title job, so the next query can compute a title
   * again; the title text itself is set to null in dispatch when a TrajectoryCleared event passes
   * through.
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

  /**
   * Replaces nothing in the trajectory: it builds a text transcript of the steps since the last
   * compression, asks the conversation's model for a summary, and appends the summary as a
   * compressed context step plus a user-visible log step. It fails with IllegalStateException when
   * no model is configured or resolvable, or when the model returns null.
   */
  override suspend fun compress() {
    checkNotDeleted()
    // A turn that runs is left whole.
    if (conversationStatus.value == InternalConversationStatus.RUNNING) return
    // Each kind of step becomes one labelled paragraph; for example a user query "fix it" followed
    // by a tool call to read with message "ok" gives "User: fix it\n\nTool read: ok". Model
    // responses without text and other step kinds are left out.
    val transcript =
      trajectory.steps.sinceCompression().mapNotNull { step ->
        when (step) {
          is UserQueryStep -> "User: ${step.text}"
          is ContextStep -> "Context: ${step.text}"
          is ModelResponseStep -> step.text?.let { "Agent: $it" }
          is ToolCallStep -> "Tool ${step.toolName}: ${step.response.message.orEmpty()}"
          else -> null
        }
      }.joinToString("\n\n")
    // Nothing since the last compression carries text, so no model call is made and no step is
    // added.
    if (transcript.isBlank()) return
    // Uses the model id stored by configureWith; error throws IllegalStateException when it is
    // null or no provider knows it.
    val modelApi = modelId?.let { ModelApiProvider.findModel(it, agentEnvironment.modelApiProviders) } ?: error("No model to compress the context with.")
    // A fresh handler with default run and generation configs is used rather than the per-query
    // ones stored by configureWith.
    val summary =
      SimpleModelHandler(modelApi, RunConfig(), GenerationConfig())
        .queryModel(transcript, "Summarise this conversation between a user and a coding agent, keeping every fact, decision, file and open task that the agent needs to go on with it.")
        ?: error("The model gave no summary.")
    // The model call above ran without the lock, so the status is checked again under the same
    // mutex that submitUserQuery holds when it sets RUNNING; this keeps the summary steps from
    // landing inside a turn that has already started.
    conversationStateMutex.withLock {
      // A turn that started while the summary was being made is left whole too.
      if (conversationStatus.value == InternalConversationStatus.RUNNING) return
      trajectory.addStep(CompressedContextStepImpl(trajectory.newStepId(), summary))
      trajectory.addStep(UserLogStepImpl(trajectory.newStepId(), "The conversation so far was summarised for the model."))
    }
  }

  /**
   * Shares the trajectory with the conversation and serves both as a dynamic file-context fetcher
   * and, in executeQuery, as one of the trajectory updaters.
   */
  val moduleDynamicDiscoverer =
    ModuleDynamicDiscoverer(
      project,
      trajectory,
      agentEnvironment.moduleMetadataProviders,
    )

  /**
   * Besides being a fetcher and an updater, it remembers which agents.md files were already sent,
   * which insertAgentsMdContext reads and updates.
   */
  val agentsMdDynamicDiscoverer =
    AgentsMdDynamicDiscoverer(project, agentEnvironment.agentsMdFileProviders, trajectory)

  /**
   * Starts from the persisted visited files, and prepareMetadata reads the current list back on
   * every save, so the set of visited files survives reloads.
   */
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
   * Blobs live in a blobs folder under the conversation's storage directory;
   * computeStorageLocation throws here if the trajectory id is not a UUID.
   */
  private val blobFactory: BlobFactory = DefaultBlobFactory(computeStorageLocation().resolve("blobs"))

  /**
   * Restored from the persisted planner state; its state flow feeds the conversation state and so
   * the planner state that is saved.
   */
  private val planner: Planner = GuidedPlanner(persistedState.plannerState)

  /**
   * Guards conversationStatus, queryJob and the delegate's steering queue; exitRunningStateLocked
   * and queueMessageLocked check that it is held.
   */
  private val conversationStateMutex = Mutex()

  /**
   * Restores the delegate's saved metadata; planning mode starts from the agent configuration and
   * resetPlanningMode can reset the planner later.
   */
  private val delegate: ConversationDelegate =
    ConversationDelegateProvider.create(
      trajectory = trajectory,
      project = project,
      scope = scope,
      initialState = persistedState.delegateMetadata,
      initialEnablePlanningMode = agentConfiguration.enablePlanningMode,
    )

  /**
   * Volatile because the launched job's finally block and stop or forceSendSteerMessage read and
   * clear it from different coroutines, though the writes happen under conversationStateMutex.
   */
  @Volatile private var queryJob: Job? = null
  private val title = MutableStateFlow(persistedState.metadata?.title)
  /**
   * True after rename, false after clear; while true, maybeComputeTitle leaves the title alone.
   */
  private val hasCustomTitle = MutableStateFlow(persistedState.metadata?.hasCustomTitle ?: false)

  /**
   * A restored conversation keeps its creation time; a new one takes the time of construction from
   * the injected clock.
   */
  private val creationTime =
    persistedState.metadata?.timestamps?.creationTime ?: clock.now().toEpochMilliseconds()

  /**
   * Zero means no query has been submitted yet; submitUserQuery sets it when it starts a job, not
   * when it queues a steering message.
   */
  private val lastUserQueryTime =
    MutableStateFlow(persistedState.metadata?.timestamps?.lastUserQueryTime ?: 0L)

  /**
   * A restored conversation takes its saved status through toInternal; a new one starts READY.
   */
  private val conversationStatus =
    MutableStateFlow(
      persistedState.metadata?.status?.toInternal() ?: InternalConversationStatus.READY
    )

  /**
   * Holds requests waiting for a user answer; they reach metadata and state, respondToUserRequest
   * answers them, and a cancelled query clears them.
   */
  private val requestHandler = UserRequestHandlerImpl()

  /**
   * Each event goes first to the environment's sink and then to every registered listener; the
   * environment flag chooses whether dispatch is asynchronous, and shutdown closes the dispatcher
   * last.
   */
  private val eventDispatcher: SafeEventDispatcher<ConversationEvent> =
    SafeEventDispatcher(agentEnvironment.disableAsynchronousEventDispatch) { event ->
      agentEnvironment.eventSink.dispatch(event)
      listeners.forEach { it.onEvent(event) }
    }

  /**
   * Flow copy of modelId so the model choice reaches the metadata flow; configureWith updates
   * both.
   */
  private val _modelId = MutableStateFlow(persistedState.metadata?.modelId)

  /**
   * Null means no per-conversation choice, in which case getContext reads the global mode each
   * time a tool asks; a new conversation starts from the global mode's current value.
   */
  private val _permissionMode =
    MutableStateFlow<PermissionMode?>(
      persistedState.metadata?.permissionMode
        ?: PermissionModeSettings.getInstance().modeFlow.value
    )

    /**
     * The eight flows arrive as an array in the order listed, and the casts take them by index, so
     * a flow added or moved here must be moved in the casts too. Until the first combined value is
     * produced, the saved metadata, or one built from the current values, is what readers see.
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
          args[7] as PermissionMode?,
        )
      }
        .stateIn(
          this.scope,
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
   * Recomputed whenever metadata, the published trajectory, the planner, pending requests, the
   * progress UI or the delegate state changes; only the delegate's steering messages are taken
   * from its state. Eager sharing keeps it current even with no collectors, which saves and export
   * rely on when they read state.value.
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
        this.scope,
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
   * Started when the conversation is built and stopped first in shutdown. It saves only when the
   * hash of the last published step differs from the one last saved, so a change that leaves the
   * last step's hash equal does not trigger a save by itself.
   */
  private val autoSaveJob =
    scope.launch {
      var lastFingerprint: Int? = null
      while (true) {
        // The delay comes first, so nothing is saved at construction time.
        delay(AUTO_SAVE_INTERVAL_MS)
        val currentTrajectory =
          trajectory.publishedTrajectory.value
        // An empty trajectory gives 0; on the first tick lastFingerprint is null, so a save is
        // always attempted then.
        val fingerprint =
          (currentTrajectory.steps).lastOrNull()?.hashCode() ?: 0

        if (fingerprint != lastFingerprint) {
          try {
            persistConversation()
            // The fingerprint is recorded only after a save returns, so a failed save is attempted
            // again on the next tick.
            lastFingerprint = fingerprint
          } catch (e: Exception) {
            LOG.warn("Auto-save failed", e)
          }
        }
      }
    }

  /**
   * Copy-on-write so the dispatcher can iterate while listeners are added or removed from other
   * threads.
   */
  private val listeners = CopyOnWriteArrayList<ConversationListener>()

  /**
   * True from a SlashCommandStarted event until the matching SlashCommandFinished event; dispatch
   * tags every event in between as coming from a slash command.
   */
  private var processingSlashCommand = false

  /** The current model ID, initially restored from the persisted metadata. */
  private var modelId: ModelId? = persistedState.metadata?.modelId

  /** The per-query run configuration. */
  private var runConfig: RunConfig? = null

  /** The effective [GenerationConfig] for the current query. */
  @Volatile
  private var generationConfig: GenerationConfig? = null

  override fun updateProgressUI(progressUI: ProgressUI) {
    currentProgressUI.value = progressUI
  }

  /**
   * The payload snapshotter sees every tool set from the environment, not only the agent's own
   * tools. A restored trajectory keeps its id, steps and last modification time, which defaults to
   * 0 when no metadata was saved.
   */
  private fun createTrajectory(
    initialTrajectory: Trajectory?,
    metadata: ConversationMetadata?,
  ): DefaultTrajectory = getAllToolSets(agentEnvironment.toolsProviders, project)
    .let { ToolCallPayloadSnapshotter(it) }
    .let { payloadSnapshotter ->
      if (initialTrajectory != null) {
        DefaultTrajectory(
          id = initialTrajectory.id,
          toolCallPayloadSnapshotter = payloadSnapshotter,
          clock = clock,
          lastModificationTime = metadata?.timestamps?.lastModificationTime ?: 0L,
          initialSteps = initialTrajectory.steps,
        )
      } else {
        DefaultTrajectory(
          id = UUID.randomUUID().toString(),
          toolCallPayloadSnapshotter = payloadSnapshotter,
          clock = clock,
        )
      }
    }
    .also { trajectory ->
      trajectory.eventDispatcher = CreateTrajectoryEventDispatcher(this)
    }

  override fun resetPlanningMode() {
    if (isDeleted) return
    planner.reset()
  }

  /**
   * Takes the current job and leaves the running state under the lock, then cancels and joins
   * outside it: the job's finally block takes the same mutex, so joining while holding it would
   * never finish. The popped steering messages are returned to the caller, and the job's own
   * cleanup then finds queryJob no longer equal to itself and does nothing.
   */
  override suspend fun stop(): List<UserQueryStep> {
    if (isDeleted) return emptyList()
    val (jobToWait, discardedSteeringMessages) = conversationStateMutex.withLock {
      val job = queryJob
      val discarded = exitRunningStateLocked()
      Pair(job, discarded)
    }

    // Null when no query was running, in which case only the status and steering messages were
    // touched.
    jobToWait?.cancelAndJoin()
    return discardedSteeringMessages
  }

  /**
   * Turns one queued steering message into a regular query: the running turn is stopped without
   * dropping the other queued messages, the chosen message is removed from the queue and submitted
   * again. An unknown step id returns without stopping anything.
   */
  override suspend fun forceSendSteerMessage(stepId: String) {
    checkNotDeleted()
    // We remove the message from the delegate state and submit it as a regular query.
    val (targetMessage, queryJobToWait) = conversationStateMutex.withLock {
      if (conversationStatus.value == InternalConversationStatus.CLOSED) {
        error("Conversation is closed and cannot receive new requests")
      }

      val target = delegate.state.value.steeringMessages.firstOrNull { it.id == stepId } ?: return@forceSendSteerMessage

      val job = queryJob
      // Steering messages are kept here, unlike in stop, so messages other than the forced one
      // stay queued for the new turn.
      exitRunningStateLocked(discardSteerMessages = false)
      delegate.removeSteerMessage(stepId)

      return@withLock Pair(target, job)
    }
    // Cancelled outside the lock for the same reason as in stop; once it has finished, the status
    // is READY and submitUserQuery starts a fresh job.
    queryJobToWait?.cancelAndJoin()
    this.submitUserQuery(targetMessage.text, targetMessage.blobs, targetMessage.payloads)
  }

  /**
   * Takes effect during a running turn as well, because getContext reads the mode through a lambda
   * at each use.
   */
  override suspend fun setPermissionMode(mode: PermissionMode?) {
    checkNotDeleted()
    _permissionMode.value = mode
  }

  /**
   * With a job argument, it acts only if that job is still the current one, so a job finishing
   * after a newer query took its place does not reset the newer state. RUNNING becomes READY,
   * while READY and CLOSED stay as they are.
   */
  private fun exitRunningStateLocked(job: Job? = null, discardSteerMessages: Boolean = true): List<UserQueryStep> {
    check(conversationStateMutex.isLocked) { "Must hold conversationStateMutex" }
    if (job != null && queryJob != job) return emptyList()

    queryJob = null
    conversationStatus.update {
      when (it == InternalConversationStatus.RUNNING) {
        true -> InternalConversationStatus.READY
        false -> it
      }
    }

    // Popped messages leave the delegate's queue; stop returns them to its caller.
    return if (discardSteerMessages) {
      delegate.popSteeringMessages()
    } else {
      emptyList()
    }
  }

  override suspend fun removeSteerMessage(id: String) {
    checkNotDeleted()
    conversationStateMutex.withLock {
      delegate.removeSteerMessage(id)
    }
  }

  override suspend fun computeJsonBundle(): String? {
    checkNotDeleted()
    return ConversationManager.getInstance(project).saveConversationBundle(this)
  }

  /**
   * The running title job is cancelled before the new title is set, so a computed title cannot
   * overwrite the user's choice afterwards.
   */
  override suspend fun rename(newTitle: String) {
    checkNotDeleted()
    cancelTitleComputingJobAndSetStatus(/* isCustomTitle= */ true)
    title.update { newTitle }
  }

  /**
   * Clearing isTitleComputing here lets a later maybeComputeTitle start a new job even if the
   * cancelled one has not reached its finally block yet.
   */
  private fun cancelTitleComputingJobAndSetStatus(isCustomTitle: Boolean) {
    titleComputationJob?.cancel()
    titleComputationJob = null
    isTitleComputing.set(false)
    hasCustomTitle.update { isCustomTitle }
  }

  private fun clearTitleState() {
    cancelTitleComputingJobAndSetStatus(/* isCustomTitle= */ false)
  }

  /**
   * Makes the conversation persistent, starts a title computation from the first user query if
   * none is set, and saves right away instead of waiting for the auto-save tick.
   */
  override suspend fun reattach() {
    ephemeral = false
    maybeComputeTitle()
    saveConversation(state = state.value)
  }
  /**
   * Shuts down the conversation, releasing owned resources. Does nothing if the conversation is
   * already closed.
   */
  override suspend fun shutdown(save: Boolean) {
    // Checking and setting CLOSED in one locked step makes shutdown run once; a second call, or a
    // call after delete, returns here.
    if (
      conversationStateMutex.withLock {
          if (conversationStatus.value == InternalConversationStatus.CLOSED) {
            true
          } else {
            conversationStatus.value = InternalConversationStatus.CLOSED
            false
          }
        }
    ) {
      return
    }
    // NonCancellable lets the cleanup finish even when the calling coroutine is being cancelled.
    withContext(NonCancellable) {
      // The auto-save loop is stopped first so it cannot write alongside the final save below.
      autoSaveJob.cancelAndJoin()
      // With the status already CLOSED, the exit step inside stop leaves it CLOSED; any queued
      // steering messages are popped and dropped.
      stop()
      if (save) {
        saveConversation(state = state.value)
      }
      // stop() leaves alone a deleted conversation's turn, and a turn that has already left the
      // running state and is sending its last events: they end here, before the events are closed,
      // and so do the state's collectors.
      scope.coroutineContext.job.children.forEach { it.cancelAndJoin() }
      // Closed only after all child jobs have finished, so events sent by a finishing turn still
      // go out.
      eventDispatcher.shutdown()
      scope.cancel()
    }
  }

  @OptIn(ExperimentalPathApi::class)
  override suspend fun delete() {
    // Only the first call goes on; the flag is set before shutdown, so the stop call inside
    // shutdown returns at once and the turn is ended by the child-job cancellation instead.
    if (!_isDeleted.compareAndSet(false, true)) return
    shutdown(/* save= */ false)

    delegate.delete()
    // Failures while deleting the directory are logged by catchAndLog rather than thrown, and the
    // conversation stays marked deleted.
    catchAndLog {
      val persistenceDir = computeStorageLocation()
      if (persistenceDir.isDirectory()) {
        persistenceDir.deleteRecursively()
      }
    }
  }

  @Deprecated("Use computeJsonBundle instead")
  override suspend fun saveConversationTo(directory: Path) {
    checkNotDeleted()
    // Writes the steps and metadata into the given directory instead of the conversation's
    // storage, leaving savedImmutableStepCount unchanged.
    saveConversation(state.value, directory)
    // Copy the blob files into a "blobs" subdirectory of the target directory.
    withContext(Dispatchers.IO) {
      // Only a DefaultBlobFactory exposes a storage location, so blobs are copied only for that
      // factory.
      val sourceBlobsDir = (blobFactory as? DefaultBlobFactory)?.storageLocation
      if (sourceBlobsDir != null && Files.exists(sourceBlobsDir)) {
        val targetBlobsDir = directory.resolve("blobs")
        // Skips copying when the target blobs folder is the source one, as the target directory is
        // then the conversation's own storage.
        if (sourceBlobsDir != targetBlobsDir) {
          if (!Files.exists(targetBlobsDir)) Files.createDirectories(targetBlobsDir)
          // The walk stream is closed by use; directories are skipped and recreated from each
          // file's relative path, so nested folders keep their layout, and existing files are
          // overwritten.
          Files.walk(sourceBlobsDir).use { stream ->
            stream.filter { !Files.isDirectory(it) }.forEach { file ->
              val relative = sourceBlobsDir.relativize(file)
              val target = targetBlobsDir.resolve(relative)
              target.parent?.let { Files.createDirectories(it) }
              Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING)
            }
          }
        }
      }
    }
  }

  /**
   * The trajectory id doubles as the conversation id and as the name of its storage directory.
   */
  override val id: String
    get() = trajectory.id

  /**
   * Used by reattach, shutdown and export; unlike persistConversation it does not check
   * ephemerality. An empty trajectory writes nothing. Failures are logged and swallowed, except
   * cancellation, which is rethrown.
   */
  private suspend fun saveConversation(state: ConversationState, customDir: Path? = null) {
    try {
      if (state.trajectory.steps.isEmpty()) return
      saveLock.withLock {
        withContext(Dispatchers.IO) {
          writeConversation(customDir, state)
        }
      }
    } catch (e: Throwable) {
      if (e is CancellationException) throw e
      thisLogger().warn("Failed to save agent conversation", e)
      if (isInternalOrUnitTestMode()) {
        // In internal or test mode the failure is also shown as a warning step, which itself
        // changes the trajectory.
        trajectory.addStep(
          UserLogStepImpl(
            trajectory.newStepId(),
            "[Internal-Only] Failed to auto-save conversation: ${e.message ?: e.toString()}" +
              "\nFull exception logged to idea.log",
            Severity.WARNING,
          )
        )
      }
    }
  }

  /**
   * The auto-save loop's save of the current state. Unlike [saveConversation] it lets a failure
   * through, so that the loop tries again on its next tick. Ephemeral conversations are not saved.
   */
  private suspend fun persistConversation() {
    // The state is read once, before waiting for saveLock, so the save writes the snapshot taken
    // here.
    val current = state.value
    if (isEphemeral || isDeleted || current.trajectory.steps.isEmpty()) return
    saveLock.withLock { withContext(Dispatchers.IO) { writeConversation(null, current) } }
  }

  /** Writes the steps and then metadata.json into [customDir], else into the conversation's storage. */
  private fun writeConversation(customDir: Path?, state: ConversationState) {
    // A new payload serializer is made for each write, so the errors it collects cover this write
    // only. Steps are written first and metadata.json last, through a metadata.json.new file that
    // moveAtomicallyTo moves over the old one.
    val directory = (customDir ?: computeStorageLocation()).createDirectories()
    val payloadSerializer =
      ToolCallPayloadSerializer(getAllToolSets(agentEnvironment.toolsProviders, project), agentConfiguration)
    val immutableCount = writeSteps(directory, preparePersistableSteps(state.trajectory, payloadSerializer))
    handleSerializationErrors(payloadSerializer)
    // Only saves into the conversation's own storage update the count; exports to other
    // directories leave it alone.
    if (customDir == null) savedImmutableStepCount = immutableCount
    val newMetadataFile = directory.resolve("metadata.json.new")
    newMetadataFile.writeText(json.encodeToString(PersistedMetadata.serializer(), prepareMetadata(state)))
    newMetadataFile.moveAtomicallyTo(directory.resolve("metadata.json"))
  }

  override fun addListener(listener: ConversationListener) {
    listeners.add(listener)
  }

  override fun removeListener(listener: ConversationListener) {
    listeners.remove(listener)
  }

  /**
   * The start event is tagged because the flag is set before tagging, and the finish event is
   * tagged too because the flag is cleared after it; every event then gets this conversation's id.
   */
  internal fun dispatch(event: ConversationEvent) {
    if (event is ConversationEvent.SlashCommandStarted) {
      processingSlashCommand = true
    }
    if (event is ConversationEvent.TrajectoryCleared) {
      // A cleared trajectory loses its title, so maybeComputeTitle can compute a new one on the
      // next query.
      title.update { null }
    }
    var finalEvent = if (processingSlashCommand) event.fromSlashCommand() else event
    finalEvent = finalEvent.withConversationId(id)
    if (event is ConversationEvent.SlashCommandFinished) {
      processingSlashCommand = false
    }
    eventDispatcher.dispatch(finalEvent)
  }

  /**
   * Stores the model and configs that the next submitUserQuery uses; a running query keeps the
   * values it was started with. Closed conversations reject the call.
   */
  override suspend fun configureWith(
    modelId: ModelId,
    runConfig: RunConfig,
    generationConfig: GenerationConfig,
  ) {
    checkNotDeleted()
    check(conversationStatus.value != InternalConversationStatus.CLOSED) {
      "Conversation is closed and cannot receive new requests"
    }
    this.modelId = modelId
    this.runConfig = runConfig
    this.generationConfig = generationConfig
    _modelId.value = modelId
  }

  // Collects prompt sections, project context, tools and skills, hands them to the delegate,
  // and reports skills found in a deprecated folder.
  private suspend fun initializeDelegate() {
    // Runs its work only until the delegate reports it is initialized, so prompts, skills and
    // tools are gathered once per delegate, on the first query.
    if (delegate.state.value.isInitialized) return

    val currentEditorFile = agentEnvironment.getCurrentEditorFile()
    val promptBuilder = SystemPromptBuilder(agentEnvironment.defaultPromptSections)

    // Each user prompt provider sees the file open in the editor at the time of the first query.
    val userPromptOps =
      agentEnvironment.userPromptSectionProviders.flatMap {
        it.getUserPromptSections(project, currentEditorFile)
      }

    // A list of operation maps in fixed order: the agent's own sections, then the sub-agent
    // instructions, then the planning instructions, each appended to the system instructions.
    val agentPromptOps = buildList {
      add(agentConfiguration.promptSectionOperations)
      if (isSubAgent) {
        add(
          mapOf(
            PromptSectionType.SYSTEM_INSTRUCTIONS to
              PromptSectionOp.Append(
                PromptSectionType.SYSTEM_INSTRUCTIONS,
                """
              ## Sub Agent Handling
              * You are a sub-agent running a task requested from another agent. You **MUST** complete the task and return a result.
              * **Exiting the sub-agent**:  You **MUST** use the 'hand_off' tool to return the result. Failure to do so will result in a FAILURE with the parent agent NOT RECEIVING the result of this agent.
            """
                  .trimIndent(),
              ),
          )
        )
      }
      if (agentConfiguration.enablePlanningMode) {
        val artifactDirectory = ArtifactDirectory.getArtifactDirectoryPath(project, trajectory.id)
        val guidedPlanningModePrompt: String =
          when (StudioBotFlags.getInstance().studioBotPlanMode()) {
            StudioBotFlags.StudioBotPlanMode.GUIDED_MODE -> GUIDED_PLANNING_MODE_SYSTEM_PROMPT
            StudioBotFlags.StudioBotPlanMode.NONE -> {
              Logger.getInstance(List::class.java)
                .error("Planning mode enabled with planMode.NONE")
              ""
            }
          }
        add(
          listOf(
              artifactsSystemPrompt(artifactDirectory),
              guidedPlanningModePrompt,
              planningModeArtifactsSystemPrompt(artifactDirectory),
            )
            .joinToString(separator = "\n\n")
            .let {
              mapOf(
                PromptSectionType.SYSTEM_INSTRUCTIONS to
                  PromptSectionOp.Append(PromptSectionType.SYSTEM_INSTRUCTIONS, it)
              )
            }
        )
      }
    }

    // Skill loading is bracketed by events, the finishing one carrying the skills found.
    dispatch(ConversationEvent.SkillLoadingStarted(trajectoryId = trajectory.id))
    val skillRegistry = agentEnvironment.skillRegistry
    val skills = skillRegistry.getModelInvocableSkills()
    val skillContent = skills.toText()
    dispatch(
      ConversationEvent.SkillLoadingFinished(trajectoryId = trajectory.id, skills = skills)
    )

    val projectStructureContexts =
      agentEnvironment.projectStructureContextProviders.mapNotNull {
        it.getProjectStructureContext(project)
      }
    // Non-empty structure texts are joined with a blank line; when none are left the value is null
    // rather than an empty string. The system instructions below follow the same rule.
    val projectStructureContentRaw =
      projectStructureContexts
        .mapNotNull { it.structureInfo.takeIf { info -> info.isNotEmpty() } }
        .joinToString("\n\n")
        .takeIf { it.isNotEmpty() }
    val systemInstructionsContentRaw =
      projectStructureContexts
        .mapNotNull { ctx -> ctx.systemInstructions?.takeIf { it.isNotEmpty() } }
        .joinToString("\n\n")
        .takeIf { it.isNotEmpty() }

    // The agent's configured tool sets are expanded into their tools for the prompt; the callable
    // functions come separately from the tool processor below.
    val agentToolsList =
      agentConfiguration
        .resolveTools()
        .flatMap { getToolSetTools(agentEnvironment.toolsProviders, project, it) }

    val promptSections =
      promptBuilder.buildPromptSections(
        userPrompts = userPromptOps,
        agentPrompts = agentPromptOps,
        projectStructureContext = projectStructureContentRaw,
        userSystemInstructions = systemInstructionsContentRaw,
        skillInstructions = skillContent,
        modelInstructions = null,
        agentTools = agentToolsList,
      )

    // Reading toolList here is the first use of toolCallProcessor, so this is where the tool
    // loading events are sent.
    delegate.initialize(promptSections, toolCallProcessor.toolList.toPromptFunctions())

    // Skills found in the old folder still load, but the user gets a warning step naming each one.
    val skillsInOldLoc = skills.filter { it.source?.folder == SkillFolder.DOT_SKILLS }
    if (skillsInOldLoc.isNotEmpty()) {
      trajectory.addStep(
        UserLogStepImpl(
          id = trajectory.newStepId(),
          message =
            """
          The following skills were found in a '${SkillFolder.DOT_SKILLS.path}' folder: ${skillsInOldLoc.joinToString(", ") { "${it.name} (${it.path})" }}

          Discovery of skills in this folder ('${SkillFolder.DOT_SKILLS.path}') is deprecated and will stop working in a future version of Android Studio.
          Move them to '${SkillFolder.DOT_ANDROID_STUDIO_SKILLS.path}' or '${SkillFolder.DOT_AGENTS_SKILLS.path}'.
          """
              .trimIndent(),
          severity = Severity.WARNING,
        )
      )
    }
  }

  /**
   * Starts a new turn when the conversation is READY; while a turn runs, the text is queued as a
   * steering message, slash commands are rejected, and a closed conversation throws. Model and
   * config checks run before the lock.
   */
  override suspend fun submitUserQuery(
    text: String,
    blobs: List<Blob>,
    payloads: List<UserQueryStep.UserQueryPayload>,
  ) {
    checkNotDeleted()

    // Revalidate delegate name to guard against harness changes mid-conversation.
    val currentDelegateName = ConversationDelegateProvider.getDelegateName()
    // The first query pins the delegate name; a later query under another name throws instead of
    // mixing delegates in one conversation.
    if (delegateName == null) {
      // Set delegate name lazily
      delegateName = currentDelegateName
    }
    if (currentDelegateName != delegateName) {
      throw IllegalStateException(
        "Cannot continue conversation due to change in harness, please disable " +
          "$currentDelegateName harness"
      )
    }

    // Check the model ID is valid before submitting
    val modelId =
      checkNotNull(modelId) {
        "ModelId is null in submitUserQuery - Call configureWith() before submitting a user query"
      }
    val model =
      ModelApiProvider.findModel(modelId, agentEnvironment.modelApiProviders)
    // An unknown model id is reported as an error step and the query is dropped; no job starts and
    // the status is unchanged.
    if (model == null) {
      trajectory.addStep(
        UserLogStepImpl(trajectory.newStepId(), "Unable to resolve model id '$modelId'", Severity.ERROR)
      )
      return
    }

    val runConfig = checkNotNull(runConfig) { "runConfig is null in submitUserQuery - Call configureWith() before submitting a user query" }
    val generationConfig = checkNotNull(generationConfig) { "generationConfig is null in submitUserQuery - Call configureWith() before submitting a user query" }

    conversationStateMutex.withLock {
      if (conversationStatus.value == InternalConversationStatus.CLOSED) {
        throw IllegalStateException("Conversation is closed and cannot receive new requests")
      }

      if (conversationStatus.value == InternalConversationStatus.RUNNING) {
        // A locally handled slash command cannot wait in the steering queue, so it is dropped with
        // an error step instead.
        if (SlashCommandProvider.isLocallyHandledSlashCommand(text, payloads)) {
          // Slash commands must not be enqueued — discard and inform the user.
          trajectory.addStep(
            UserLogStepImpl(
              id = trajectory.newStepId(),
              message =
                "Slash commands cannot be queued and are ignored while another query is running.\nCommand was: '$text'",
              severity = Severity.ERROR,
            )
          )
          return
        }
        queueMessageLocked(text, blobs, payloads)
        return
      }

      // Else, not currently running, so kick off a new job.
      lastUserQueryTime.value = clock.now().toEpochMilliseconds()
      // RUNNING is set before the job is launched, so any submit that takes the lock afterwards
      // sees it and queues its message.
      conversationStatus.value = InternalConversationStatus.RUNNING

      // Assigned while the lock is still held; the job's finally block needs the same lock, so
      // queryJob is always set before that block compares it with the finishing job.
      queryJob =
        scope.launch {
          try {
            executeQuery(text, blobs, payloads, model, runConfig, generationConfig)
          } finally {
            // This cleanup will happen regardless of exception or successful completion.
            conversationStateMutex.withLock {
              // Passing the finishing job makes cleanup a no-op when stop or a newer query has
              // already replaced it.
              exitRunningStateLocked(coroutineContext[Job])
            }
          }
        }
    }
  }

  /**
   * Sends the plan-proceed event, then submits a fixed instruction text with the given payloads as
   * an ordinary query, so it is queued as steering when a turn is running.
   */
  override suspend fun proceedWithPlan(
    payloads: List<UserQueryStep.UserQueryPayload>
  ) {
    dispatch(ConversationEvent.PlanModeProceedClicked(trajectory.id))
    submitUserQuery(
      text = "Proceed with the approved implementation plan.",
      blobs = emptyList(),
      payloads = payloads,
    )
  }

  /**
   * Runs one turn and then any steering messages that arrive, and always ends with a
   * UserQueryFinished event carrying the error or null. Cancellation adds a stopped-log step and
   * is rethrown; other failures become error steps, or are rethrown outside production.
   */
  private suspend fun executeQuery(
    query: String,
    blobs: List<Blob>,
    payloads: List<UserQueryStep.UserQueryPayload>,
    model: ModelApi,
    runConfig: RunConfig,
    generationConfig: GenerationConfig,
  ) {
    var error: Throwable? = null
    try {
      // Sums the comments across all artifact-comment payloads; two payloads with 3 and 2 comments
      // give 5.
      val numCommentsExecuted =
        payloads
          .filterIsInstance<UserQueryStep.UserQueryPayload.MarkdownArtifactComments>()
          .sumOf { it.comments.count() }
      dispatch(ConversationEvent.UserQueryStarted(trajectory.id, null, numCommentsExecuted, false))
      initializeDelegate()
      // The result is cast to the implementation type because delegate.configureWith is given that
      // type.
      val context = getContext(modelApi = model, runConfig = runConfig, generationConfig = generationConfig) as InvocationContextImpl

      // Reconfigured on every query, so model or config changes made through configureWith apply
      // from the next turn.
      delegate.configureWith(context, toolCallProcessor)

      val steerMessageUpdater = createSteerMessageUpdater()
      // Combines steering messages with the AGENTS.md and module context discoverers
      val compositeTrajectoryUpdater =
        CompositeTrajectoryUpdater(listOfNotNull(steerMessageUpdater, agentsMdDynamicDiscoverer, moduleDynamicDiscoverer))
      val immediateReply =
        SlashCommandsInterpreter.handle(
          text = query,
          trajectory = trajectory,
          context = context,
          toolCallProcessor = toolCallProcessor,
          runtimeEnvironment = agentEnvironment,
          payloads = payloads,
        )
      // A slash command that was answered directly skips the title, the context steps and the
      // delegate query, but still runs the steering loop below.
      if (!immediateReply) {
        // Compute the title from the first user query step, falling back to the input text.
        val userText = trajectory.steps.filterIsInstance<UserQueryStep>().firstOrNull()?.text ?: query
        // Passing the first user query text means the title reflects how the conversation began,
        // not the latest question.
        maybeComputeTitle(userText)

        // Adds at most one IDE context step, and only when the editor history or the active files
        // changed.
        trajectory.addSteps(updateIdeContext())

        // Add AGENTS.md and module context for current editor file and included references
        val filesForMdContext = mutableListOf<VirtualFile>()
        agentEnvironment.getCurrentEditorFile()?.let { filesForMdContext.add(it) }
        // Only file references with a non-empty detailed name are kept, and only paths the local
        // file system can find; the rest are dropped without notice.
        filesForMdContext.addAll(
          payloads
            .asSequence()
            .filterIsInstance<UserQueryStep.UserQueryPayload.Reference>()
            .filter { it.isFileReference() }
            .mapNotNull { it.detailedNameOrNull() }
            .mapNotNull { findVirtualFile(it) }
            .toList()
        )
        insertAgentsMdContext(filesForMdContext.distinct())
        insertModuleContext(filesForMdContext.distinct())

        delegate.executeQuery(query, blobs, payloads, compositeTrajectoryUpdater)
      }

      // Process the discussion so far but if any new steering comes during that, also
      // process that steering message. Finally, exit the running state atomically.
      while (true) {
        // The emptiness check and the exit from the running state happen in one locked step, so a
        // message queued by submitUserQuery is either seen here or arrives after the status is
        // READY and starts its own job.
        val shouldExit =
          conversationStateMutex.withLock {
            if (delegate.state.value.steeringMessages.isEmpty()) {
              exitRunningStateLocked()
              true
            } else {
              false
            }
          }
        if (shouldExit) {
          break
        }
        // The following is called without holding the lock.
        delegate.executeSteeringMessages(compositeTrajectoryUpdater)
      }
    } catch (t: Throwable) {
      when (t) {
        is CancellationException -> {
          error = t
          // Pending user requests are dropped because the turn that asked for them is gone.
          requestHandler.clear()
          trajectory.addStep(
            UserLogStepImpl(
              id = trajectory.newStepId(),
              message = "AI response has been stopped.",
              severity = Severity.INFO,
              userLogType = UserLogType.QUERY_CANCELLED,
            )
          )
          // Rethrown so the job ends as cancelled; the finally block below still sends
          // UserQueryFinished.
          throw t
        }
        is HarnessException -> {
          error = t
          LOG.warn("Conversation ended due to an internal error:", t)
          trajectory.addStep(
            UserLogStepImpl(
              id = trajectory.newStepId(),
              message =
                String.format(
                  "An internal error has occurred: %s\nPlease file a bug (`Help` > `Submit a Bug Report...`), and make sure to manually include your log file (`Help` > `Collect Logs and Diagnostic Data`)",
                  t.message,
                ),
              severity = Severity.ERROR,
            )
          )
        }
        else -> {
          error = t
          LOG.warn("Conversation ended due to an internal error:", t)
          // Outside production the error is rethrown so it surfaces instead of being turned into a
          // log step.
          if (agentEnvironment.isProduction()) {
            trajectory.addStep(
              UserLogStepImpl(
                id = trajectory.newStepId(),
                message =
                  "An internal error has occurred, please file a bug (`Help` > `Submit a Bug Report...`), and make sure to manually include your log file (`Help` > `Collect Logs and Diagnostic Data`)",
                severity = Severity.ERROR,
              )
            )
          } else {
            throw t
          }
        }
      }
    } finally {
      dispatch(ConversationEvent.UserQueryFinished(trajectory.id, error))
    }
  }

    /**
     * Skips ephemeral conversations, disabled title computation and custom titles, and keeps an
     * existing title once a user query exists; otherwise starts one background job, guarded by
     * isTitleComputing. The query argument is used only when the trajectory has no user query
     * step.
     */
    internal fun maybeComputeTitle(query: String = "") {
        if (isEphemeral || agentEnvironment.disableTitleComputation)
            return

        if (this.hasCustomTitle.value) return

        val hasUserQuery = trajectory.steps.any { it is UserQueryStep }
        if (hasUserQuery && title.value != null) return

        if (!isTitleComputing.compareAndSet(false, true)) return

        titleComputationJob = scope.launch {
            try {
                val userQuery = trajectory.steps.filterIsInstance<UserQueryStep>().firstOrNull()?.text ?: query
                // A blank query yields no title; the finally block still clears the flag and the
                // job.
                if (userQuery.isBlank()) return@launch

                // The model in the Fast slot is preferred, with the conversation's configured
                // model as fallback.
                val fastModelId = agentEnvironment.modelSetSettings.getModelId(ModelSlot.Fast)
                    ?: modelId
                val modelApi = fastModelId?.let {
                    ModelApiProvider.findModel(
                        it,
                        agentEnvironment.modelApiProviders
                    )
                }

                if (modelApi != null) {
                    val simpleModelHandler = SimpleModelHandler(
                        model = modelApi,
                        runConfig = RunConfig(),
                        generationConfig = GenerationConfig()
                    )

                    val systemInstructions = """
                    You are an agent tasked with summarizing a user query. You need to summarize it so that it can show up in an agent tool as a short sentence of 5 to 10 words maximum. Distill the essence of the query and create such a sentence.
                    There is no need to include information about the current project as the usage scope of the summary is tied to the project itself.
                    
                    You are a **ONE-SHOT** agent. Your one and only response **MUST** be the sentence. The query to summarize is:
                    
                """.trimIndent()
                    val result = simpleModelHandler.queryModel(userQuery, systemInstructions)
                    // A null answer leaves the current title unchanged.
                    if (result != null) {
                        title.update { result }
                    }
                } else {
                    // Without a model, use the shortened query itself, or a timestamped default.
                    val fallbackTitle = userQuery.trim { it <= ' ' }.let {
                        if (it.length > 30) it.take(30).trim { c -> c <= ' ' } + "..." else it
                    }.ifBlank {
                        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                            .withZone(ZoneId.systemDefault())
                            .format(Instant.ofEpochMilli(clock.now().toEpochMilliseconds()))
                            .let { "New Chat - $it" }
                    }
                    title.update { fallbackTitle }
                }
            } catch (e: CancellationException) {
                // Cancellation, as from rename, is passed on rather than logged as a failure.
                throw e
            } catch (t: Throwable) {
                Logger.getInstance(CoroutineScope::class.java).warn("Failed to compute title for conversation", t)
            } finally {
                isTitleComputing.set(false)
                titleComputationJob = null
            }
        }
    }


    /**
     * Pre-granted permissions from the agent configuration are layered over the project's
     * permission settings; the invocation id is the conversation id, and the permission mode is
     * read through a lambda so later changes apply mid-turn.
     */
    private fun getContext(
        modelApi: ModelApi,
        runConfig: RunConfig?,
        generationConfig: GenerationConfig?,
    ): InvocationContext {
        val preGrantedPermissions = agentConfiguration.asData().preGrantedPermissions
        val baseSettings = PermissionSettings.getPermissionSettings(project)
        val permissionSettings = preGrantedPermissions?.let { baseSettings.withPermissions(it, emptyList()) } ?: baseSettings
        return InvocationContextImpl.create(
            project = project,
            conversationId = trajectory.id,
            invocationId = trajectory.id,
            model = modelApi,
            sessionScope = scope,
            permissionSettings = permissionSettings,
            permissionMode = { _permissionMode.value ?: PermissionModeSettings.getInstance().modeFlow.value },
            planner = planner,
            runConfig = runConfig,
            generationConfig = generationConfig,
            documentTracker = documentTracker,
            fileInteractionHandler = fileInteractionHandler,
            agentEnvironment = agentEnvironment,
            requestHandler = requestHandler,
            trajectory = trajectory,
            blobFactory = blobFactory,
            clock = clock,
        )
    }

    /**
     * The directory is the storage base for this project joined with the conversation id; nothing
     * is created here, as writeConversation creates it when saving.
     */
    fun computeStorageLocation(): Path {
        // Fails if the id is not a UUID, so it is safe to use as a directory name.
        UUID.fromString(id)
        val storageBase = getConversationStorage(project, agentEnvironment.conversationStoragePathProvider)
        val conversationDirectory = storageBase.resolve(id)
        return conversationDirectory
    }

  // Building and Saving Conversations
  // ==================================

  private fun buildMetadataState(
    title: String?,
    internalStatus: InternalConversationStatus,
    lastUserQueryTime: Long,
    trajectoryState: TrajectoryAction,
    userRequests: Map<UserRequestKey, UserRequest<*>>,
    modelId: ModelId?,
    hasCustomTitle: Boolean,
    permissionMode: PermissionMode?,
  ): ConversationMetadata =
    ConversationMetadata(
      id = id,
      title = title,
      status = computeConversationStatus(internalStatus, userRequests),
      timestamps =
        ConversationTimestamps(
          creationTime = creationTime,
          lastUserQueryTime = lastUserQueryTime,
          lastModificationTime = trajectoryState.time,
        ),
      modelId = modelId,
      hasCustomTitle = hasCustomTitle,
      permissionMode = permissionMode,
      descriptor = NON_ACP_AGENT_DESCRIPTOR,
    )

  /**
   * Gets a list of all persistable steps from the trajectory, serializing tool call payloads with
   * all available tool sets.
   */
  @VisibleForTesting
  internal fun preparePersistableStepsForExport(trajectory: Trajectory): List<PersistableStep> {
    // Payloads are serialized against every tool set from the environment, as in
    // writeConversation.
    val allTools =
      com.google.studiobot.agentsdk.tools.getAllToolSets(agentEnvironment.toolsProviders, project)
    val payloadSerializer = ToolCallPayloadSerializer(allTools, agentConfiguration)
    return preparePersistableSteps(trajectory, payloadSerializer)
  }

  /**
   * Keeps persistable steps only and drops selectable steps that are marked as excluded; the
   * serializer then prepares the tool call payloads using the shared json configuration.
   */
  internal fun preparePersistableSteps(
    trajectory: Trajectory,
    payloadSerializer: ToolCallPayloadSerializer,
  ): List<PersistableStep> =
    trajectory.steps
      .filterIsInstance<PersistableStep>()
      .filter { step ->
        // Filter steps that are selectable and excluded from persistence
        !(step is SelectablePersistenceStep && !step.includedInPersistence)
      }
      .let { payloadSerializer.preparePersistableSteps(it, json) }

  /**
   * Only in internal or test mode; a step without a payload is skipped, and a payload class is
   * reported only when recordFailedPayloadClass returns true for it, so the same class does not
   * fill the trajectory with repeated errors.
   */
  private fun handleSerializationErrors(serializer: ToolCallPayloadSerializer) {
    if (!isInternalOrUnitTestMode()) return
    serializer.serializationErrors.forEach { (step, throwable) ->
      val payload = step.payload ?: return@forEach
      if (!ToolCallPayloadSerializer.recordFailedPayloadClass(payload::class.java)) return@forEach
      val payloadClassName = payload::class.java.name
      val toolName = step.toolName
      val errorMsg = throwable.message ?: throwable.toString()
      val message =
        "[Internal-Only] Serialization failed for tool call payload of type " +
          "$payloadClassName for tool '$toolName'. Error: $errorMsg"
      trajectory.addStep(
        UserLogStepImpl(
          trajectory.newStepId(),
          message = message,
          severity = Severity.ERROR,
        )
      )
    }
  }

  override fun respondToUserRequest(key: UserRequestKey, response: Any?) = requestHandler.respond(key, response)

  /**
   * Most fields come from the given state, but the next step id, the visited files and the
   * delegate metadata are read live from the trajectory, file handler and delegate at the moment
   * of the call.
   */
  override fun prepareMetadata(state: ConversationState): PersistedMetadata {
    // Serialize the delegate's serializable metadata to a JSON string.
    val serializer = ConversationDelegateProvider.getMetadataSerializerForName(delegateName)
    val conversationId = state.trajectory.id
    val agentConfigAsData = agentConfiguration.asData()

    return PersistedMetadata(
      id = conversationId,
      title = state.metadata.title,
      agentConfiguration = agentConfigAsData,
      trajectoryNextId = trajectory.nextIdCounter.get(),
      creationTime = state.metadata.timestamps.creationTime,
      lastUserQueryTime = state.metadata.timestamps.lastUserQueryTime,
      lastModificationTime = state.metadata.timestamps.lastModificationTime,
      modelId = state.metadata.modelId?.toPersistedModelId(),
      visitedFiles = fileInteractionHandler.getVisitedFiles(),
      hasCustomTitle = state.metadata.hasCustomTitle,
      delegateMetadata =
        DelegateMetadataSerializer.serialize(
          delegateMetadata = (delegate.state.value as DelegateState).delegateMetadata,
          serializer = serializer,
          json = json,
        ),
      permissionMode = state.metadata.permissionMode?.id,
      plannerState = state.plannerState,
      isEphemeral = isEphemeral,
      progressUI = state.progressUI,
    )
  }

  /**
   * Pending model requests are always empty in the state built here.
   */
  @VisibleForTesting
  internal fun buildState(
    metadata: ConversationMetadata,
    trajectory: ImmutableTrajectory,
    plannerState: PlannerState,
    progressUI: ProgressUI,
    userRequests: Map<UserRequestKey, UserRequest<*>>,
    steerMessages: List<UserQueryStep> = emptyList(),
  ): ConversationState {
    return ConversationState(
      metadata = metadata,
      trajectory = trajectory,
      plannerState = plannerState,
      progressUI = progressUI,
      pendingSteerMessages = steerMessages,
      pendingUserRequests = userRequests,
      pendingModelRequests = emptyList(),
    )
  }

  /**
   * Exposes the private `saveConversation` for testing.
   */
  @VisibleForTesting
  internal suspend fun saveConversationForTest(state: ConversationState) {
    saveConversation(state)
  }

  /**
   * Returns the metadata JSON and the steps JSON as a pair, built from the current state with the
   * same serializers the saves use.
   */
  suspend override fun getExportMetadataAndSteps(): Pair<String, String> {
    checkNotDeleted()
    val state = this.state.value
    val metadata = prepareMetadata(state)

    val persistableSteps = preparePersistableStepsForExport(state.trajectory)

    return json.encodeToString(PersistedMetadata.serializer(), metadata) to
      json.encodeToString(ListSerializer(PersistableStep.serializer()), persistableSteps)
  }

  /**
   * Called only under conversationStateMutex, from submitUserQuery's running branch.
   */
  private fun queueMessageLocked(
    text: String,
    blobs: List<Blob> = emptyList(),
    payloads: List<UserQueryStep.UserQueryPayload> = emptyList(),
  ) {
    check(conversationStateMutex.isLocked) { "Must hold conversationStateMutex" }
    delegate.enqueueSteeringMessage(text = text, blobs = blobs, payloads = payloads)
  }

  /**
   * Uses the last IDE context step as a cursor; with none it asks for history from id -1 and
   * transient index 0 with no active files. A new step is returned only when something changed and
   * the resulting text is not blank, so a change in ids alone adds no step and the cursor is not
   * moved on.
   */
  private suspend fun updateIdeContext(): List<Step> {
    val connector = IdeContextConnector.getInstance(project) ?: return emptyList()

    val lastIdeContextStep = trajectory.steps.filterIsInstance<IdeContextStepImpl>().lastOrNull()
    val lastHistoryId = lastIdeContextStep?.lastHistoryId ?: -1L
    val lastTransientIndex = lastIdeContextStep?.lastTransientIndex ?: 0L
    val currentFilePaths = lastIdeContextStep?.activeFilePaths ?: emptyList()

    val documentsList = documentTracker.allChecksums.keys
    val historyResponse =
      connector.getHistory(
        lastHistoryId = lastHistoryId,
        lastTransientIndex = lastTransientIndex,
        files = documentsList,
      )
    val newFilePaths = historyResponse.activeFiles.map { it.path }
    val activeFileChanged = newFilePaths != currentFilePaths

    if (
      historyResponse.historyEvents.isNotEmpty() ||
        activeFileChanged ||
        historyResponse.latestChangeSetId != lastHistoryId ||
        historyResponse.latestTransientIndex != lastTransientIndex
    ) {
      val sb =
        StringBuilder().apply {
          if (activeFileChanged) {
            // The active document line appears only when the list of active file paths differs
            // from the one in the last IDE context step.
            append("Active document: ${newFilePaths.joinToString(", ")}").append('\n')
          }
          if (historyResponse.historyEvents.isNotEmpty()) {
            append(historyResponse.historyEvents)
          }
        }

      val text = sb.toString()
      if (text.isNotBlank()) {
        val newStep =
          IdeContextStepImpl(
            id = trajectory.newStepId(),
            text = text,
            lastHistoryId = historyResponse.latestChangeSetId,
            lastTransientIndex = historyResponse.latestTransientIndex,
            activeFilePaths = newFilePaths,
          )

        return listOf(newStep)
      }
    }

    return emptyList()
  }

  /** Inserts agents.md context into the conversation. */
  private suspend fun insertAgentsMdContext(referenceFiles: List<VirtualFile>) {
    // Results from all providers are merged by file key, a later provider replacing an earlier
    // one's entry for the same key, and the keys are turned into strings.
    val fileContentsMap = buildMap {
      agentEnvironment.agentsMdFileProviders.forEach { provider ->
        putAll(provider.getAgentsMdFiles(project, referenceFiles))
      }
    }.mapKeys { it.key.toString() }
    // Only send agents.md files that have not already been sent.
    val previouslySentFiles = agentsMdDynamicDiscoverer.getSentAgentsMdFiles()
    // Files are compared by normalized path, so one already sent under a slightly different path
    // form is not sent again.
    val newAgentsMdSet =
      fileContentsMap.filterKeys {
        !previouslySentFiles.contains(AgentDocumentTracker.normalizePath(it))
      }
    if (newAgentsMdSet.isEmpty()) {
      return
    }
    val fileToString =
      AgentsMdDynamicDiscoverer.agentFileListToString(newAgentsMdSet.toList())
    val urlSet = newAgentsMdSet.keys
    // The step is added before the files are recorded as sent, and both happen only when at least
    // one file is new.
    trajectory.addStep(
      AgentsMdContextStepImpl(trajectory.newStepId(), fileToString, urlSet)
    )
    agentsMdDynamicDiscoverer.setAgentsMdListFromUserQuery(urlSet)
  }

  /** Inserts module context into the conversation. */
  private suspend fun insertModuleContext(referenceFiles: List<VirtualFile>) {
    // The discoverer decides whether a step is needed; null means no new module context.
    val contextStep =
      moduleDynamicDiscoverer.discoverAndGetContextStep(referenceFiles, trajectory::newStepId)
    contextStep?.let { trajectory.addStep(it) }
  }

  /** Creates a trajectory updater for steering messages. */
  private fun createSteerMessageUpdater(): TrajectoryUpdater {
    return SteerMessageUpdater(this)
  }

  private fun Skill.name(): String = frontmatter.name

  private fun UserQueryStep.UserQueryPayload.Reference.isFileReference(): Boolean =
    category == UserQueryStep.UserQueryPayload.ReferenceCategory.FILES

  private fun UserQueryStep.UserQueryPayload.Reference.detailedNameOrNull(): String? =
    detailedName.ifEmpty { null }

  private fun findVirtualFile(path: String): VirtualFile? {
    val fileSystem = LocalFileSystem.getInstance()
    return fileSystem.findFileByPath(path)
  }

  companion object {
    // Shared JSON configuration for metadata and persistable steps.
    internal val json: Json =
      Json {
        isLenient = true
        ignoreUnknownKeys = true
        useAlternativeNames = true
        explicitNulls = true
        encodeDefaults = false
        classDiscriminator = "#class"
        prettyPrint = false
        serializersModule = PersistableStep.module
      }

    /**
     * Version 2 is the steps.jsonl and in_progress_steps.json layout; loadV1 stamps migrated
     * metadata with this number.
     */
    const val CURRENT_PERSISTENCE_VERSION = 2

    /** Reads the top-level metadata for a conversation if it exists. */
    suspend fun readMetadata(directory: Path): PersistedMetadata? = withContext(Dispatchers.IO) {
      // A missing file gives null, and so does metadata that fails to decode; read errors from the
      // file system are not caught.
      val metadataFile = directory.resolve("metadata.json")
      if (!Files.exists(metadataFile)) return@withContext null
      val metadataJson = metadataFile.readText()
      try {
        json.decodeFromString<PersistedMetadata>(metadataJson)
      } catch (e: SerializationException) {
        // corrupted / incompatible metadata file
        null
      }
    }

    /**
     * Loads a conversation from disk that only has v1 format steps.json.
     */
    internal fun loadV1(
      directory: Path,
      metadata: PersistedMetadata,
      payloadSerializer: ToolCallPayloadSerializer
    ): LoadResult? {
      // Null when there is no steps.json to migrate. Otherwise steps are rewritten in the new
      // layout before the metadata version is raised and steps.json deleted, so an interrupted
      // migration still finds steps.json on the next load.
      val stepsFile = directory.resolve("steps.json")
      if (!Files.exists(stepsFile)) {
        return null
      }
      val allSteps = decodeV1Steps(stepsFile, payloadSerializer)

      // Upgrade the metadata and migrate the steps to use immutable step files.
      val immutableStepsCount = writeSteps(directory, allSteps)

      val newVersionMetadata = metadata.copy(version = 2)
      val metadataFile = directory.resolve("metadata.json")
      // Written in place, unlike the temporary-file-and-move used for metadata.json in
      // writeConversation.
      metadataFile.writeText(json.encodeToString(newVersionMetadata))

      // Delete the old steps.json file.
      Files.deleteIfExists(stepsFile)
      return LoadResult(allSteps, immutableStepsCount)
    }

    /**
     * A loading result encapsulating the final state of the steps, including how many of them are in
     * canonical (running aggregate) form.
     *
     * <p> steps can be stored in an append-only form in steps.jsonl, followed by in_progress_steps.json
     * that perform state overrides on the sequence, such as updating if a step is interrupted in the
     * middle. The savedImmutableStepCount encodes how long the steps.jsonl is, so on next save, we
     * only have to re-inflate and rewrite in_progress_steps.json after processing a delta.
     */
    internal data class LoadResult(
      val steps: List<PersistableStep>,
      val savedImmutableStepCount: Int,
    )

    /**
     * Reads the immutable prefix line by line and then the in-progress tail. Unreadable lines are
     * skipped and tail steps that needed finalizing are replaced; either case rewrites both files
     * so disk and the loaded steps agree. A tail file that fails to decode throws.
     */
    internal fun loadV2(directory: Path, payloadSerializer: ToolCallPayloadSerializer): LoadResult {

      val stepsLFile = directory.resolve("steps.jsonl")
      // Steps that are not yet immutable are kept in in_progress_steps.json.
      val stepsTailFile = directory.resolve("in_progress_steps.json")
      val steps = mutableListOf<PersistableStep>()

      var savedImmutableStepCount = 0
      var forceSavingStateReset = false
      if (Files.exists(stepsLFile)) {
        Files.lines(stepsLFile).use { lines ->
          lines.forEach { line ->
            if (line.isNotBlank()) {
              try {
                val step = json.decodeFromString<PersistableStep>(line)
                steps.add(step)
                // The count grows only for lines that decode, so it matches the steps actually
                // loaded from the prefix.
                savedImmutableStepCount++
              } catch (e: Throwable) {
                thisLogger().warn("Failed to decode persistable step from jsonl. Skipping.", e)
                forceSavingStateReset = true
              }
            }
          }
        }
      }

      if (Files.exists(stepsTailFile)) {
        val tailJson = stepsTailFile.readText()
        val tailSteps = json.decodeFromString<List<PersistableStep>>(tailJson).map {
          val finalizedStep = finalizeIfNecessary(it)
          // Identity comparison works because finalizeIfNecessary returns the same instance when
          // nothing changed.
          if (finalizedStep !== it) {
            forceSavingStateReset = true
          }
          finalizedStep
        }
        steps.addAll(tailSteps)
      }

      if (forceSavingStateReset) {
        // The rewrite recomputes the immutable prefix over all loaded steps, so finalized tail
        // steps can move into steps.jsonl.
        savedImmutableStepCount = writeSteps(directory, steps)
      }

      return LoadResult(
        steps = steps,
        savedImmutableStepCount = savedImmutableStepCount,
      )
    }

    /**
     * A file that does not hold a JSON array gives no steps; each element has its inline blob data
     * moved to files before decoding, and elements that fail are logged and skipped.
     */
    private fun decodeV1Steps(stepsFile: Path, payloadSerializer: ToolCallPayloadSerializer): List<PersistableStep> {
      val jsonString = stepsFile.readText()
      val element = json.parseToJsonElement(jsonString)
      val array = element as? JsonArray ?: return emptyList()

      val blobsLocation = stepsFile.parent.resolve("blobs")

      return array
        .map { element ->
          try {
            val processedElement = preprocessLegacyBlobs(element, blobsLocation)
            json.decodeFromJsonElement<PersistableStep>(processedElement)
          } catch (e: Throwable) {
            thisLogger().warn("Failed to decode persistable step. Skipping $stepsFile", e)
            null
          }
        }
        .filterNotNull()
        .map { finalizeIfNecessary(it, FINAL_STATE_LOGIC_V1).convertFromV1FinalStateToV2() }
    }

    /**
     * Steps that the final-state rule does not accept are marked INTERRUPTED; tool calls are also
     * marked final, and their response becomes an interruption error when it has no execution
     * status. Steps of other kinds, and accepted ones, come back as the same instance.
     */
    internal fun finalizeIfNecessary(step: PersistableStep, finalStateLogic: (Step) -> Boolean = FINAL_STATE_LOGIC_V2): PersistableStep {
      // Keeps a response that has an execution status, otherwise reports the interruption.
      fun Response.validate(): Response =
        takeIf { it.executionStatus != ToolExecutionStatus.UNDEFINED_STATUS }
          ?: Response.error("Tool Call was interrupted. Result not available", ToolExecutionStatus.TOOL_EXECUTION_INTERRUPTED)

      return when(step) {
        is ImmutableToolCallStep -> {
          if (finalStateLogic(step)) {
            step
          } else {
            step.copy(
              response = step.response.validate(),
              status = StepStatus.INTERRUPTED,
              isFinal = true,
            )
          }
        }
        is ModelResponseStepImpl -> {
          if (finalStateLogic(step)) {
            step
          } else {
            step.copy(status = StepStatus.INTERRUPTED)
          }
        }
        else -> step
      }
    }

    /**
     * The whole prefix is rewritten each time rather than appended. For example, five steps whose
     * first three are immutable give three lines in steps.jsonl, two entries in
     * in_progress_steps.json and a return value of 3.
     */
    internal fun writeSteps(directory: Path, steps: List<PersistableStep>): Int {
      val immutableCount = steps.getFirstImmutableStepCount()
      val stepsLFile = directory.resolve("steps.jsonl")
      val newStepsLFile = directory.resolve("steps.jsonl.new")

      val immutableSteps = steps.subList(0, immutableCount)

      val lines = immutableSteps.toJsonl()

      // Written to a .new file and moved over steps.jsonl by moveAtomicallyTo, so steps.jsonl is
      // never written in place.
      newStepsLFile.writeText(lines)
      newStepsLFile.moveAtomicallyTo(stepsLFile)

      val tailSteps = steps.subList(immutableCount, steps.size)
      writeInProgressSteps(directory, tailSteps)

      return immutableCount
    }

    /**
     * Always rewritten, with an empty list when every step is immutable, so stale tail steps from
     * an earlier save do not stay behind.
     */
    private fun writeInProgressSteps(directory: Path, steps: List<PersistableStep>) {
      val stepsTailFile = directory.resolve("in_progress_steps.json")
      val newStepsTailFile = directory.resolve("in_progress_steps.json.new")
      newStepsTailFile.writeText(json.encodeToString(ListSerializer(PersistableStep.serializer()), steps))
      newStepsTailFile.moveAtomicallyTo(stepsTailFile)
    }


    /**
     * Marks a tool call step as final according to the V1 final state logic, so that steps
     * finalized with V1 logic can be used with V2.
     */

    internal fun PersistableStep.convertFromV1FinalStateToV2(): PersistableStep {
      // Other step kinds carry no final flag and are returned unchanged.
      return if (this is ImmutableToolCallStep) {
        copy(
          isFinal = FINAL_STATE_LOGIC_V1(this)
        )
      } else {
        this
      }
    }


    /**
     * Moves to the IO dispatcher and hands over to the five-argument persistImportedConversation,
     * which takes the metadata JSON first.
     */
    suspend fun persistImportedConversation(directory: Path, metadataJson: String, stepsJson: String, allTools: List<Tool<*>>, agentConfiguration: AgentConfiguration) {
      withContext(Dispatchers.IO) {
        persistImportedConversation(metadataJson, allTools, agentConfiguration, stepsJson, directory)
      }
    }

    /**
     * Walks the JSON tree, and for each object with data and mimeType but no blobDataLocation
     * whose data is an array of numbers, writes the bytes to a new blobs/<uuid>.blob file and adds
     * that path as blobDataLocation; the data field stays in the object. For example
     * {"data":[1,2],"mimeType":"image/png"} gets a two-byte file.
     */
    internal fun preprocessLegacyBlobs(element: JsonElement, blobsLocation: Path): JsonElement {
      return when (element) {
        is JsonObject -> {
          if (element.containsKey("data") && element.containsKey("mimeType") && !element.containsKey("blobDataLocation")) {
            val dataElement = element["data"]
            if (dataElement is JsonArray) {
              // toByte keeps the low eight bits, so 200 is stored as -56, the same bit pattern.
              val byteArray = dataElement.map { it.jsonPrimitive.int.toByte() }.toByteArray()
              val id = UUID.randomUUID().toString()
              val blobFile = blobsLocation.resolve("$id.blob")

              blobsLocation.createDirectories()
              Files.write(blobFile, byteArray)

              val newMap = element.toMutableMap()
              newMap["blobDataLocation"] = JsonPrimitive(blobFile.toString())
              // A rewritten object is returned without descending into its other fields; objects
              // whose data is not an array are recursed into like any other object.
              return JsonObject(newMap)
            }
          }
          JsonObject(element.mapValues { preprocessLegacyBlobs(it.value, blobsLocation) })
        }
        is JsonArray -> {
          JsonArray(element.map { preprocessLegacyBlobs(it, blobsLocation) })
        }
        else -> element
      }
    }
  }
}
