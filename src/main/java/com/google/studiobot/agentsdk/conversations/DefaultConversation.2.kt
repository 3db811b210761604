package com.google.studiobot.agentsdk.conversations

import androidx.annotation.VisibleForTesting
import com.google.studiobot.agentsdk.permissions.PermissionMode
import com.google.studiobot.agentsdk.planning.Planner
import com.google.studiobot.agentsdk.tools.getAllToolSets
import com.google.studiobot.agentsdk.trajectory.DefaultTrajectory
import com.google.studiobot.agentsdk.trajectory.ToolCallPayloadSnapshotter
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.agentsdk.trajectory.progressui.domain.ProgressUI
import com.intellij.openapi.project.Project
import java.util.UUID
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class DefaultConversation(
  initialTrajectory: Trajectory?,
  private val agentEnvironment: AgentEnvironment,
  private val project: Project,
  private val clock: Clock,
  initialMetadata: ConversationMetadata? = null,
  appContext: AppContext,
  private val pendingSubmissions: Flow<PendingSubmissionEntity> = emptyFlow(),
  private val onClose: (Conversation) -> Unit,
  private val scope: CoroutineScope,
) : ManagedConversation {

  /** The internal mechanism for managing the core conversation logic. */
  val delegate: ConversationDelegate =
    DefaultConversationDelegate(
      agentEnvironment = agentEnvironment,
      project = project,
      appContext = appContext,
      onClose = ::close,
    )

  @VisibleForTesting internal val planner = Planner(agentEnvironment.planGenerator, delegate)

  // Mutex to synchronize operations that check/modify the conversation state (query running state)
  // and queryJob.
  internal val conversationStateMutex = Mutex()

  // Job that tracks the current running query, if any.
  @Volatile
  private var queryJob: Job? = null

  @VisibleForTesting internal val conversationStatus: MutableStateFlow<InternalConversationStatus>

  @VisibleForTesting internal val requestHandler = UserRequestHandlerImpl()

  /** Current permission mode for this conversation. Null if not overridden. */
  private val _permissionMode = MutableStateFlow<PermissionMode?>(null)

  override val metadata: StateFlow<ConversationMetadata>

  override val state: StateFlow<ConversationState>

  override val id: String

  /** Current progress UI state. */
  private val currentProgressUI = MutableStateFlow<ProgressUI>(HiddenProgressUI)

  override fun updateProgressUI(progressUI: ProgressUI) {
    currentProgressUI.value = progressUI
  }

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
    if (isDeleted()) return
    planner.reset()
  }

  override suspend fun stop(): List<UserQueryStep> {
    // A deleted conversation has no query to stop and no steering messages to return.
    if (isDeleted()) return emptyList()
    // The job is read in the same locked section that clears it, so the job that is cancelled is
    // the one that was running.
    val (jobToWait, discardedSteeringMessages) = conversationStateMutex.withLock {
      val job = queryJob
      val discarded = exitRunningStateLocked()
      Pair(job, discarded)
    }

    jobToWait?.cancelAndJoin()
    return discardedSteeringMessages
  }

  override suspend fun forceSendSteerMessage(stepId: String) {
    checkNotDeleted()
    // We remove the message from the delegate state and submit it as a regular query.
    val (targetMessage, queryJobToWait) = conversationStateMutex.withLock {
      if (conversationStatus.value == InternalConversationStatus.CLOSED) {
        error("Conversation is closed and cannot receive new requests")
      }

      // No steering message with this id makes the whole function return; the inline withLock
      // still releases the mutex.
      val target = delegate.state.value.steeringMessages.firstOrNull { it.id == stepId } ?: return@forceSendSteerMessage

      val job = queryJob
      // Keeps the other queued steering messages; only the target is removed below.
      exitRunningStateLocked(discardSteerMessages = false)
      delegate.removeSteerMessage(stepId)

      return@withLock Pair(target, job)
    }
    // Joined after the mutex is released, so the lock is not held while the cancelled query winds
    // down.
    queryJobToWait?.cancelAndJoin()
    // Resubmitted only once the previous query has finished.
    this.submitUserQuery(targetMessage.text, targetMessage.blobs, targetMessage.payloads)
  }

  override suspend fun setPermissionMode(mode: PermissionMode?) {
    checkNotDeleted()
    _permissionMode.value = mode
  }

  /**
   * Caller must hold conversationStateMutex. When a job is given and it is no longer the current
   * queryJob, nothing changes, so a finishing stale job cannot reset a newer query. Returns the
   * popped steering messages only when discardSteerMessages is true.
   */
  private fun exitRunningStateLocked(job: Job? = null, discardSteerMessages: Boolean = true): List<UserQueryStep> {
    check(conversationStateMutex.isLocked) { "Must hold conversationStateMutex" }
    if (job != null && queryJob != job) return emptyList()

    queryJob = null
    conversationStatus.update {
      // Only RUNNING drops back to READY; any other status, such as CLOSED, is kept.
      when (it == InternalConversationStatus.RUNNING) {
        true -> InternalConversationStatus.READY
        false -> it
      }
    }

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
}
