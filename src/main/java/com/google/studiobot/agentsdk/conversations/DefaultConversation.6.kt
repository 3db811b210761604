package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.trajectory.DefaultTrajectory
import com.google.studiobot.agentsdk.trajectory.Severity
import com.google.studiobot.agentsdk.trajectory.UserLogStepImpl
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.data.Blob
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DefaultConversation(
  initialState: ConversationState?,
  private val agentEnvironment: AgentEnvironment,
  private val clock: Clock,
) : ManagedConversation {

  // Currently configured model ID. When restoring a serialized conversation, this is
  // initialized to the model used in that conversation. For new conversations, this is null.
  private var modelId: ModelId? = initialState?.modelId

  // Currently configured run config.
  private var runConfig: RunConfig? = initialState?.runConfig

  // The delegate name that was active when this conversation was first used.
  // Used to guard against harness changes mid-conversation.
  private var delegateName: String? = initialState?.delegateName

  // Main conversation containing the trajectory of the whole conversation.
  // If there's an initial trajectory serialized, we reuse that; otherwise we create a new one.
  private val trajectory: DefaultTrajectory =
    if (initialState?.trajectory != null) {
      @Suppress("UNCHECKED_CAST")
      DefaultTrajectory.fromSerializedTrajectory(
        initialState.trajectory as SerializedTrajectory<*, *>,
        agentEnvironment.getTrajectorySerializerRegistry(),
      )
    } else {
      DefaultTrajectory()
    }

  // Scope for running conversation tasks within.
  private val scope: CoroutineScope = CoroutineScope(SupervisorJob())

  // State variables
  internal val conversationStateMutex = Mutex()

  // Reference to the background job executing the current turn
  @Volatile private var queryJob: Job? = null
  /**
   * This holds epoch milliseconds and stays 0 until the first turn starts.
   */
  private val lastUserQueryTime: MutableStateFlow<Long> = MutableStateFlow(0L)

  private val conversationStatus: MutableStateFlow<InternalConversationStatus> =
    MutableStateFlow(InternalConversationStatus.IDLE)

  override suspend fun submitUserQuery(
    text: String,
    blobs: List<Blob>,
    payloads: List<UserQueryStep.UserQueryPayload>,
  ) {
    checkNotDeleted()

    // Revalidate delegate name to guard against harness changes mid-conversation.
    val currentDelegateName = ConversationDelegateProvider.getDelegateName()
    // The first query fixes the delegate name, and any later query under a different delegate
    // throws.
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
      ModelApiProvider.findModel(modelId, agentEnvironment.getModelApiProviders())
    // An unresolved model is reported as an error step in the trajectory. The status stays
    // unchanged and no job starts.
    if (model == null) {
      trajectory.addStep(
        UserLogStepImpl(trajectory.newStepId(), "Unable to resolve model id '$modelId'", Severity.ERROR)
      )
      return
    }

    // Missing configuration throws here, before the lock is taken and before any status change.
    val runConfig = checkNotNull(runConfig) { "runConfig is null in submitUserQuery - Call configureWith() before submitting a user query" }
    val generationConfig = checkNotNull(generationConfig) { "generationConfig is null in submitUserQuery - Call configureWith() before submitting a user query" }

    // Checking the status and moving it to RUNNING under one lock means two concurrent submissions
    // cannot both start a job; the second one sees RUNNING and is queued instead.
    conversationStateMutex.withLock {
      if (conversationStatus.value == InternalConversationStatus.CLOSED) {
        throw IllegalStateException("Conversation is closed and cannot receive new requests")
      }

      if (conversationStatus.value == InternalConversationStatus.RUNNING) {
        // While a turn is running, slash commands are dropped with an error step, while ordinary
        // queries are queued for later.
        if (SlashCommandProvider.isLocallyHandledSlashCommand(text, payloads)) {
          // Slash commands must not be enqueued — discard and inform the user.
          trajectory.addStep(
            UserLogStepImpl(
              stepId = trajectory.newStepId(),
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
      conversationStatus.value = InternalConversationStatus.RUNNING

      queryJob =
        scope.launch {
          try {
            executeQuery(text, blobs, payloads, model, runConfig, generationConfig)
          } finally {
            // This cleanup will happen regardless of exception or successful completion.
            conversationStateMutex.withLock {
              // This runs after success, failure or cancellation. It takes the lock again because
              // the outer withLock was released once the job was launched, and it passes this
              // coroutine's own Job.
              exitRunningStateLocked(coroutineContext[Job])
            }
          }
        }
    }
  }

  override suspend fun proceedWithPlan(
    payloads: List<UserQueryStep.UserQueryPayload>
  ) {
    // The event is dispatched even if the following submission gets queued or throws.
    dispatch(ConversationEvent.PlanModeProceedClicked(trajectory.id))
    submitUserQuery(
      text = "Proceed with the approved implementation plan.",
      blobs = emptyList(),
      payloads = payloads,
    )
  }
}
