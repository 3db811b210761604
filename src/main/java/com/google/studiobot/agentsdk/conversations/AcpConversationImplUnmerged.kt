// Kept out of the build: parts of AcpConversationImpl that pieces .6, .10, .14 and .15 wrote against
// another design (an AcpClient/EventBus constructor, a JCEF login API and message flow, a recipe and
// checkpoint factory, trajectory adapters) that the merged class in AcpConversationImpl.kt does not have,
// and that nothing calls. establishSession repeats createOrResumeSessionWithAuth, which the class uses.
package com.google.studiobot.agentsdk.conversations

// From AcpConversationImpl.6.kt
class AcpConversationImpl @VisibleForTesting constructor(
    private val acpClient: AcpClient,
    private val sessionId: SessionId,
    override val parentConversation: AcpConversation?,
    private val manager: AcpConversationManager,
    private val persistenceAdapter: AgentEnvironmentConversationPersistenceAdapter,
    private val initialState: DefaultConversationState,
    private val agentEnvironment: AgentEnvironment,
    private val bus: EventBus,
    private val logger: Logger,
    private val scope: CoroutineScope,
    private val clock: Clock,
    private val trajectory: DefaultTrajectory,
) : ManagedConversation, AcpConversation, Disposable {

    /**
     * These per-conversation settings start unset or empty and are filled in after construction;
     * the init block below does not read them.
     */
    private var modelId: ModelId? = null
    private var runConfig: RunConfig? = null
    private val filesRecentlyRead = mutableListOf<String>()
    private var conversationName: String? = null
    private var environmentInfo: EnvironmentInfo? = null
    /**
     * Each conversation builds its own schedule controller, with no state shared with other
     * conversations.
     */
    private val scheduleController = ConversationScheduleControllerImpl()
    private var usernameOverride: String? = null

    // This mutex protects all interactions with the conversation state.
    internal val conversationStateMutex = Mutex()

    /**
     * Volatile, so a thread that reads the running query job sees the latest assignment even
     * without holding the state mutex.
     */
    @Volatile
    private var queryJob: Job? = null
    /**
     * Starts at 0 until a query time is stored; as a StateFlow it hands its current value to every
     * new collector.
     */
    private val lastUserQueryTime = MutableStateFlow(0L)
    /**
     * A new conversation starts IDLE; collectors see each later status change as the flow's value.
     */
    private val conversationStatus = MutableStateFlow<InternalConversationStatus>(InternalConversationStatus.IDLE)
    /**
     * Starts as the constructor's session id and, being a var, can be replaced when the
     * conversation moves to another session.
     */
    private var _activeSessionId: SessionId = sessionId

    /**
     * The init block runs after the property initializers above it, so when the client can first
     * call back through this listener, those fields are already set.
     */
    init {
        acpClient.setListener(this)
    }
}

// From AcpConversationImpl.10.kt
class AcpConversationImpl @AnyThread internal constructor(
  private val project: Project,
  override val agentDescriptor: AgentDescriptor,
  override val trajectory: DefaultTrajectory,
  private val isSubAgent: Boolean = false,
  private val isBackgroundAgent: Boolean = false,
  override val isAutonomous: Boolean = false,
  private val armingService: ArmingService? = null,
) : ManagedConversation, AcpConversation, Disposable {
  /**
   * Each instance gets its own logger reference for this class's category.
   */
  internal val LOG: Logger = Logger.getInstance(AcpConversationImpl::class.java)
  /**
   * SupervisorJob keeps one failed child coroutine from cancelling the scope or its other
   * children; work runs on the Default dispatcher.
   */
  private val coroutineScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
  /**
   * The getter resolves the project service on every access instead of caching it in a field.
   */
  internal val mcpToolServerManager: McpToolServerService get() = project.service<McpToolServerService>()
  private val conversationMutex = Mutex()
  /**
   * Built from the backend protocol id and the descriptor id, e.g. protocol "p" and id "a" give
   * "jetbrains-studio-p-a".
   */
  override val agentId: String = "jetbrains-studio-${agentDescriptor.backend.protocol.id}-${agentDescriptor.id}"
  /**
   * An application-level service, so the process manager is shared by every conversation, not
   * owned by this one.
   */
  private val processManager = service<AcpProcessManager>()
  /**
   * The auth controller runs its work in this conversation's scope and asks the descriptor,
   * through a function reference, whether the agent is known to sign in via login.
   */
  private val authController = AcpAuthController(project, agentId, agentDescriptor.displayName, agentDescriptor::isKnownToAuthenticateViaLogin, coroutineScope)
  private val authMutex = Mutex()

  /**
   * Delegates to the auth controller, which holds the current auth-required flag.
   */
  override fun isAuthRequired(): Boolean = authController.isAuthRequired

  /**
   * The client connection is established first, because the controller's login needs both the
   * process manager and that connection.
   */
  override suspend fun login(jcefBrowser: JCefBrowser?, jcefLoginClient: JCefBrowser.JCefLoginClient?, allowBrowserFallback: Boolean): Result<Unit> {
    val conn = establishClient()
    return authController.login(processManager, conn, jcefBrowser, jcefLoginClient, allowBrowserFallback)
  }

  /**
   * Cancelling is left to the auth controller, which owns the login in progress.
   */
  override fun cancelLogin() = authController.cancelLogin()

  /**
   * The chosen auth method is passed straight to the controller.
   */
  override suspend fun submitAuthMethod(value: String) = authController.submitAuthMethod(value)

  /**
   * New collectors get up to the last 100 messages replayed; DROP_OLDEST means emitting never
   * suspends, and the oldest buffered message is dropped once the replay and 64 extra slots are
   * full.
   */
  private val _messages = MutableSharedFlow<AcpMessage>(replay = 100, extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)
  /**
   * Collectors get a read-only view, so only this class can emit messages.
   */
  override val messagesFlow: Flow<AcpMessage> = _messages.asSharedFlow()

  /**
   * Null until a caller assigns dispatch parameters.
   */
  override var dispatchParameters: DispatchParameters? = null

  /**
   * Volatile, because the token can be written on one thread and read through authToken on
   * another.
   */
  @Volatile
  internal var mcpAuthToken: String? = null
  @Volatile
  private var sessionCreationParams: SessionCreationParameters? = null

  /**
   * Returns the token as last stored, or null before one is set.
   */
  internal fun authToken(): String? = mcpAuthToken

  /**
   * Volatile; establishSession sets it on each path that succeeds, so other threads see the
   * current session.
   */
  @Volatile
  internal var activeSession: ClientSession? = null
  private var cachedDialect: AcpDialect? = null

  /**
   * Resumes the requested session when the agent reports loadSession support, otherwise opens a
   * new one; on success either way the agent is marked authenticated and the result becomes
   * activeSession.
   */
  @VisibleForTesting
  internal suspend fun establishSession(conn: AgentConnection, params: SessionCreationParameters, sessionId: String? = null): ClientSession {
    // Fast path: try to resume an existing ACP session if one was requested and the agent supports it.
    if (sessionId != null && conn.agentInfo?.capabilities?.loadSession == true) {
      try {
        val session = conn.client.loadSession(SessionId(sessionId), params, ClientOperationsFactory { _, _ -> getClientOperations() })
        // A session the agent accepted shows its connection is signed in, so the process manager
        // records that for this agent id.
        processManager.markAuthenticated(conn.agentId, true)
        this@AcpConversationImpl.activeSession = session
        return session
      } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops, rather than being treated as a failed
        // resume and falling back to a new session.
        throw e
      } catch (e: Throwable) {
        // Any other failure to resume is only logged; control falls through and the requested
        // session id is replaced by a new one.
        LOG.warn("Failed to resume ACP session $sessionId on agent ${conn.agentId}, falling back to new session", e)
        // Fall through to create a fresh session.
      }
    }

    // Reached when no id was given, when the agent lacks loadSession, or when the resume failed.
    val session = conn.client.newSession(params, ClientOperationsFactory { _, _ -> getClientOperations() })
    processManager.markAuthenticated(conn.agentId, true)
    activeSession = session
    return session
  }
}

// From AcpConversationImpl.14.kt
internal class AcpConversationImpl private constructor(
    private val project : Project,
    override val trajectory: DefaultTrajectory,
    override val documentTracker: AgentDocumentTrackerImpl,
    private val persistedState: PersistedConversationState,
    private val agentEnvironment: AgentEnvironment,
    plantState: PlannerState,
    /** The ID of the recipe used to create the agent environment. */
    override val recipeId: AgentTemplateId?,
    progressUI: ProgressUI,
    lastActiveTime: Long,
    creationTime: Long,
    title: String?,
    modelId: ModelId?,
    permissionMode: PermissionMode?,
    hasCustomTitle: Boolean,
    private val agentId: String,
    private val agentDescriptor: AgentDescriptor,
    private var currentSessionId: String? = null,
    override val checkpointManager: CheckpointManager,
    override val isEphemeral: Boolean,
) : ManagedConversation, AcpConversation, Disposable {
    /**
     * The initial state takes a null title as "New Chat" and a null permission mode as READ_ONLY,
     * and always starts with no user requests.
     */
    private var _state: MutableStateFlow<ConversationState> = MutableStateFlow(
        buildState(
            metadata = buildMetadataState(
                title = title ?: "New Chat",
                // Always start from INPUT_READY rather than a restored planning state.
                internalStatus = InternalConversationStatus.INPUT_READY,
                lastUserQueryTime = lastActiveTime,
                trajectoryState = trajectory.trajectoryState.value,
                userRequests = emptyMap(),
                modelId = modelId,
                hasCustomTitle = hasCustomTitle,
                permissionMode = permissionMode ?: PermissionMode.READ_ONLY
            ),
            trajectory = trajectory.immutableTrajectory(),
            plannerState = plantState,
            progressUI = progressUI,
            userRequests = emptyMap(),
        )
    )

    /**
     * Exposed as a read-only StateFlow, so only this class can change the state.
     */
    override val state: StateFlow<ConversationState> = _state

    companion object {
        /**
         * encodeDefaults writes properties that still hold their default value; each Step subclass
         * must be registered here to be serialized and read back by its concrete type.
         */
        private val json = Json {
            encodeDefaults = true
            serializersModule = SerializersModule {
                polymorphic(Step::class) {
                    subclass(UserQueryStepImpl::class, UserQueryStepImpl.serializer())
                    subclass(TextThoughtStepImpl::class, TextThoughtStepImpl.serializer())
                    subclass(EnvironmentStepImpl::class, EnvironmentStepImpl.serializer())
                    subclass(ImmutableToolCallStep::class, ImmutableToolCallStep.serializer())
                    subclass(NotifyUserStepImpl::class, NotifyUserStepImpl.serializer())
                    subclass(SummaryStepImpl::class, SummaryStepImpl.serializer())
                    subclass(IdeContextStepImpl::class, IdeContextStepImpl.serializer())
                    subclass(KnowledgeStep::class, KnowledgeStep.serializer())
                    subclass(SubagentStepImpl::class, SubagentStepImpl.serializer())
                    subclass(UserLogStepImpl::class, UserLogStepImpl.serializer())
                    subclass(CompactionStepImpl::class, CompactionStepImpl.serializer())
                    subclass(MemoryStepImpl::class, MemoryStepImpl.serializer())
                }
            }
        }

        /**
         * Factory method to create a AcpConversationImpl instance that suspends until initialization is
         * complete.
         */
        suspend fun create(
            project: Project,
            agentEnvironment: AgentEnvironment,
            trajectory: DefaultTrajectory,
            documentTracker: AgentDocumentTrackerImpl,
            persistedState: PersistedConversationState,
            planingState: PlannerState,
            recipeId: AgentTemplateId?,
            progressUI: ProgressUI,
            checkpointManager: CheckpointManager,
            serviceCoroutineScope: CoroutineScope,
            lastActiveTime: Long,
            creationTime: Long,
            title: String?,
            modelId: ModelId?,
            permissionMode: PermissionMode?,
            hasCustomTitle: Boolean,
            agentId: String,
            agentDescriptor: AgentDescriptor? = null,
            initialSessionId: String? = null,
            isEphemeral: Boolean,
            startingState: AcpProcessStartingState? = null,
        ): ManagedConversation? {
            // Without a given descriptor, one is rebuilt from the persisted agent metadata, and
            // the display name falls back to the agent id.
            val resolvedAgentDescriptor = agentDescriptor ?: AgentDescriptor(
                id = agentId,
                displayName = persistedState.agentMetadata?.displayName ?: agentId,
                description = persistedState.agentMetadata?.description,
                systemPrompt = persistedState.agentMetadata?.systemPrompt,
            )

            val conversation = AcpConversationImpl(
                agentEnvironment = agentEnvironment,
                project = project,
                trajectory = trajectory,
                documentTracker = documentTracker,
                persistedState = persistedState,
                plantState = planingState,
                recipeId = recipeId,
                progressUI = progressUI,
                checkpointManager = checkpointManager,
                lastActiveTime = lastActiveTime,
                creationTime = creationTime,
                title = title,
                modelId = modelId,
                permissionMode = permissionMode,
                hasCustomTitle = hasCustomTitle,
                agentId = agentId,
                agentDescriptor = resolvedAgentDescriptor,
                currentSessionId = initialSessionId,
                isEphemeral = isEphemeral,
            )

            // Start and await initialization using the CoroutineScope
            conversation.start(serviceCoroutineScope, persistedState, startingState)
            // create returns only after initialization finishes, so callers never get a
            // half-started conversation.
            conversation.awaitInitialization()
            // A conversation deleted while it was initializing yields null instead of an instance.
            if (conversation.isDeleted) return null
            return conversation
        }
    }
}

// From AcpConversationImpl.15.kt
object AcpConversationImplShallowLoad {
    /**
     * Builds a conversation with an empty trajectory and immutable index 0, on the IO dispatcher.
     */
    suspend fun shallowLoad(
      project: Project,
      environment: AgentEnvironment,
      scope: CoroutineScope,
      clock: Clock = Clock.System,
      persistedMetadata: PersistedMetadata,
    ): AcpConversationImpl =
      withContext(Dispatchers.IO) {
        val trajectory = DefaultTrajectory(steps = emptyList(), scope = scope)
        AcpConversationImpl(project, environment, trajectory, 0, clock)
      }

    suspend fun load(
      directory: Path,
      project: Project,
      environment: AgentEnvironment,
      scope: CoroutineScope,
      clock: Clock = Clock.System,
      persistedMetadata: PersistedMetadata? = null,
    ): AcpConversationImpl? =
      withContext(Dispatchers.IO) {
        // A missing directory yields null instead of an exception.
        if (!directory.exists()) {
          return@withContext null
        }

        val adapter = createTrajectoryAdapter(project, environment)
        // Metadata passed in is used as is; otherwise it is read from the directory, and null when
        // neither gives any.
        val actualMetadata =
          persistedMetadata ?: readMetadata(directory) ?: return@withContext null

        // Version 1 goes through loadV1 and PERSISTED_VERSION through loadContent; any other
        // version, or a loader returning null, makes load return null.
        val (loadedSteps, normalizedImmutableIndex) =
          when (actualMetadata.version) {
            1 ->
              loadV1(directory, actualMetadata, adapter.toolInputSerializer())
                ?: return@withContext null
            PERSISTED_VERSION ->
              loadContent(directory, actualMetadata, adapter.toolInputSerializer())
                ?: return@withContext null
            else -> return@withContext null
          }

        // The loaded steps seed the trajectory, and the normalized immutable index the loader
        // returned goes to the constructor with it.
        val trajectory = DefaultTrajectory(steps = loadedSteps, scope = scope)
        AcpConversationImpl(
          project,
          environment,
          trajectory,
          normalizedImmutableIndex,
          clock,
        )
      }
}
