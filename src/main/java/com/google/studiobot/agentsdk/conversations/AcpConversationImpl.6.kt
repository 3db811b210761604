package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.trajectory.DefaultTrajectory
import com.google.studiobot.agentsdk.trajectory.Severity
import com.google.studiobot.agentsdk.trajectory.UserLogStepImpl
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.ModelApi
import com.intellij.openapi.Disposable
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.jetbrains.annotations.VisibleForTesting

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

    private var modelId: ModelId? = null
    private var runConfig: RunConfig? = null
    private val filesRecentlyRead = mutableListOf<String>()
    private var conversationName: String? = null
    private var environmentInfo: EnvironmentInfo? = null
    private val scheduleController = ConversationScheduleControllerImpl()
    private var usernameOverride: String? = null

    // This mutex protects all interactions with the conversation state.
    internal val conversationStateMutex = Mutex()

    @Volatile
    private var queryJob: Job? = null
    /**
     * Epoch milliseconds, 0 until the first query starts. Queued messages do not update it.
     */
    private val lastUserQueryTime = MutableStateFlow(0L)
    private val conversationStatus = MutableStateFlow<InternalConversationStatus>(InternalConversationStatus.IDLE)
    private var _activeSessionId: SessionId = sessionId

    init {
        acpClient.setListener(this)
    }

    override suspend fun submitUserQuery(
        text: String,
        blobs: List<Blob>,
        payloads: List<UserQueryStep.UserQueryPayload>,
    ) {
        // These precondition checks run before the mutex is taken. Missing configuration throws
        // right away.
        checkNotDeleted()

        val modelIdLocal = modelId
            ?: throw IllegalStateException("ModelId is null in submitUserQuery - Call configureWith() before submitting a user query")

        val model = ModelApiProvider.findModel(modelIdLocal, agentEnvironment.modelApiProviders)
        // If the model id cannot be resolved, the failure is written to the trajectory and the
        // call returns without throwing and without changing the status.
        if (model == null) {
            trajectory.addStep(
                UserLogStepImpl(
                    trajectory.newStepId(),
                    "Unable to resolve model id '$modelIdLocal'",
                    Severity.ERROR,
                ),
            )
            return
        }

        val runConfigLocal = runConfig ?: throw IllegalStateException("runConfig is null in submitUserQuery - Call configureWith() before submitting a user query")
        val generationConfigLocal = generationConfig ?: throw IllegalStateException("generationConfig is null in submitUserQuery - Call configureWith() before submitting a user query")

        conversationStateMutex.withLock {
            if (conversationStatus.value == InternalConversationStatus.CLOSED) {
                throw IllegalStateException("Conversation is closed and cannot receive new requests")
            }
            // While a query runs, ordinary text is queued for later. Slash commands handled
            // locally are dropped with an error step instead of being queued.
            if (conversationStatus.value == InternalConversationStatus.RUNNING) {
                if (SlashCommandProvider.isLocallyHandledSlashCommand(text)) {
                    trajectory.addStep(
                        UserLogStepImpl(
                            trajectory.newStepId(),
                            "Slash commands cannot be queued and are ignored while another query is running.\nCommand was: '${text}'",
                            Severity.ERROR,
                        ),
                    )
                    return
                }
                queueMessageLocked(text, blobs, payloads)
                return
            }
            // Status turns RUNNING while the lock is still held, before the launch. A second
            // submit that arrives before the job starts therefore sees RUNNING and queues instead
            // of starting a parallel query.
            lastUserQueryTime.value = clock.now().toEpochMilliseconds()
            conversationStatus.value = InternalConversationStatus.RUNNING
            // The launched query leaves the running state when it ends, whether it completed or failed.
            queryJob = scope.launch {
                try {
                    executeQuery(text, blobs, payloads, model, runConfigLocal, generationConfigLocal)
                } finally {
                    // The finally block takes the mutex again because the launched coroutine runs
                    // after the outer lock is released. It passes this coroutine's own Job so the
                    // exit step knows which query is ending.
                    conversationStateMutex.withLock {
                        exitRunningStateLocked(coroutineContext[Job])
                    }
                }
            }
        }
    }

    override suspend fun proceedWithPlan(payloads: List<UserQueryStep.UserQueryPayload>) {
        // The event is dispatched before submitting, so it fires even if the text is then queued
        // or rejected.
        dispatch(ConversationEvent.PlanModeProceedClicked(trajectory.id))
        submitUserQuery("Proceed with the approved implementation plan.", emptyList(), payloads)
    }
}
