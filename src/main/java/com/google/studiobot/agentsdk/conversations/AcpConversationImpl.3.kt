package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.permissions.PermissionMode
import com.google.studiobot.agentsdk.planning.Planner
import com.google.studiobot.agentsdk.tools.getAllToolSets
import com.google.studiobot.agentsdk.trajectory.DefaultTrajectory
import com.google.studiobot.agentsdk.trajectory.ToolCallPayloadSnapshotter
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.agentsdk.trajectory.progressui.domain.ProgressUI
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import java.util.UUID
import kotlin.time.Clock
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class AcpConversationImpl(
  private val project: Project,
  private val agentEnvironment: AgentEnvironment,
  private val clock: Clock,
) : ManagedConversation, AcpConversation, Disposable {

  override val metadata: StateFlow<ConversationMetadata>

  override val state: StateFlow<ConversationState>

  private val currentProgressUI: MutableStateFlow<ProgressUI?> =
    MutableStateFlow(null)

  override fun updateProgressUI(progressUI: ProgressUI) {
    currentProgressUI.value = progressUI
  }

  private val steeringMessages = MutableStateFlow<List<UserQueryStep>>(emptyList())

  private val planner: Planner = Planner()

  private val conversationStateMutex = Mutex()

  /** The job running the current query or null if nothing is running. */
  @Volatile private var queryJob: Job? = null

  private val conversationStatus = MutableStateFlow(InternalConversationStatus.READY)

  private val _permissionMode = MutableStateFlow<PermissionMode?>(null)

  private fun createTrajectory(
    initialTrajectory: Trajectory?,
    metadata: ConversationMetadata?
  ): DefaultTrajectory {
    // A restored trajectory keeps its id and steps, and its lastModificationTime is 0 when
    // metadata has none. A new one gets a random UUID.
    val trajectory =
      if (initialTrajectory != null) {
        DefaultTrajectory(
          trajectoryId = initialTrajectory.id,
          payloadSnapshotter =
          ToolCallPayloadSnapshotter(
            getAllToolSets(agentEnvironment.toolsProviders,
                           project)
          ),
          clock = clock,
          lastModificationTime = metadata?.timestamps?.lastModificationTime ?: 0,
          initialSteps = initialTrajectory.steps
        )
      } else {
        DefaultTrajectory(
          trajectoryId = UUID.randomUUID().toString(),
          payloadSnapshotter =
          ToolCallPayloadSnapshotter(
            getAllToolSets(agentEnvironment.toolsProviders,
                           project)
          ),
          clock = clock
        )
      }

    trajectory.eventDispatcher = { event -> handleTrajectoryEvent(event) }

    return trajectory
  }

  override fun resetPlanningMode() {
    // When deleted, this returns silently instead of throwing like checkNotDeleted.
    if (isDeleted) {
      return
    }
    planner.reset()
  }

  override suspend fun stop(): List<UserQueryStep> {
    // When deleted, nothing is cancelled and no steer messages are returned.
    if (isDeleted) {
      return emptyList()
    }
    val (jobToWait, discardedSteerMessages) =
      conversationStateMutex.withLock {
        // Read queryJob before exitRunningStateLocked clears it, so the caller still gets the job
        // to cancel.
        queryJob to exitRunningStateLocked(expectedJob = null, discardSteerMessages = true)
      }
    // Cancel and join only after the lock is released, because Mutex is not reentrant and anything
    // in the job that takes it would otherwise block.
    jobToWait?.cancelAndJoin()
    return discardedSteerMessages
  }

  override suspend fun forceSendSteerMessage(stepId: String) {
    checkNotDeleted()
    val (targetMessage, jobToWait) =
      conversationStateMutex.withLock {
        if (conversationStatus.value == InternalConversationStatus.CLOSED) {
          throw IllegalStateException("Conversation is closed and cannot receive new requests")
        }
        // This returns from forceSendSteerMessage itself, so an unknown id does nothing and the
        // lock is still released.
        val targetMessage = steeringMessages.value.firstOrNull { it.id == stepId } ?: return
        val jobToWait  = queryJob
        // Keep the other queued steer messages, since only the chosen one is sent now.
        exitRunningStateLocked(expectedJob = null, discardSteerMessages = false)
        // The mutex is already held here, so the message is removed directly.
        steeringMessages.update { currentList -> currentList.filter { it.id != stepId } }
        targetMessage to jobToWait
      }

    jobToWait?.cancelAndJoin()
    // Submit only once the previous job has fully stopped.
    submitUserQuery(targetMessage.text, targetMessage.blobs, targetMessage.payloads)
  }

  override suspend fun setPermissionMode(mode: PermissionMode?) {
    checkNotDeleted()
    _permissionMode.value = mode
  }

  /**
   * Caller must hold conversationStateMutex. With a non-null expectedJob, nothing changes unless
   * that job is still the current one.
   */
  private fun exitRunningStateLocked(
    expectedJob: Job? = null,
    discardSteerMessages: Boolean = true
  ): List<UserQueryStep> {
    // isLocked only shows that some caller holds the mutex, not that this one does.
    check(conversationStateMutex.isLocked) { "Must hold conversationStateMutex" }

    if (expectedJob != null) {
      val currentJob = queryJob
      if (currentJob != expectedJob) {
        return emptyList()
      }
    }

    queryJob = null
    conversationStatus.update {
      // Only RUNNING becomes READY, so CLOSED and other states are kept.
      if (it == InternalConversationStatus.RUNNING) InternalConversationStatus.READY else it
    }
    return if (discardSteerMessages) {
      popSteeringMessages()
    } else {
      emptyList()
    }
  }

  override suspend fun removeSteerMessage(id: String) {
    checkNotDeleted()
    conversationStateMutex.withLock {
      steeringMessages.update { currentList -> currentList.filter { it.id != id } }
    }
  }

  private fun popSteeringMessages(): List<UserQueryStep> {
    check(conversationStateMutex.isLocked) { "Must hold conversationStateMutex" }

    val messages = steeringMessages.value
    steeringMessages.value = emptyList()
    return messages
  }

  override suspend fun computeJsonBundle(): String? {
    checkNotDeleted()
    return ConversationManager.getInstance(project).saveConversationBundle(this)
  }
}
