package com.google.studiobot.agentsdk.trajectory.progressui

import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.conversations.ConversationStatus
import com.google.studiobot.agentsdk.conversations.ManagedConversation
import com.google.studiobot.agentsdk.trajectory.Severity
import com.google.studiobot.agentsdk.trajectory.UserLogStepImpl
import com.google.studiobot.agentsdk.trajectory.UserLogType
import com.google.studiobot.agentsdk.trajectory.progressui.domain.ProgressUI
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

@Service(Service.Level.PROJECT)
class ProgressUIServiceImpl(private val project: Project) : ProgressUIService {
  /**
   * Writes read the current UI, change it and write it back: the tool's updates and the status sync
   * run one at a time, so neither writes over the other with a UI read before the other's write.
   */
  private val writeLock = Mutex()

  /** Marks a coroutine that holds [writeLock], so the service's own nested calls don't wait for it. */
  private class LockHeld : AbstractCoroutineContextElement(LockHeld) {
    companion object Key : CoroutineContext.Key<LockHeld>
  }

  private suspend fun <T> serialized(block: suspend () -> T): T =
    if (currentCoroutineContext()[LockHeld] != null) block() else writeLock.withLock { withContext(LockHeld()) { block() } }

  /**
   * Any exception from getInstance becomes null, so callers treat an unavailable manager as "no
   * conversation": reads yield Idle and writes do nothing.
   */
  private fun getConversationManager(): ConversationManager? =
    runCatching { ConversationManager.getInstance(project) }.getOrNull()

  override suspend fun getProgressUI(sessionId: String): ProgressUI {
    val conversationManager = getConversationManager() ?: return ProgressUI.Idle
    val conversation = conversationManager.getConversation(sessionId)
    return conversation?.state?.value?.progressUI ?: ProgressUI.Idle
  }

  override suspend fun saveProgressUI(
    sessionId: String,
    progressUI: ProgressUI.Active,
    mergeStrategy: ProgressUIMergeStrategy,
    targetStepUpdate: TargetStepUpdate?,
  ): Unit = serialized {
    require(sessionId.isNotBlank()) { "Session ID cannot be blank." }

    val currentProgressUI = getProgressUI(sessionId)

    // A dismissed session does not accept appended updates.
    if (currentProgressUI is ProgressUI.Dismissed) {
      // Strategies other than APPEND fall through; because a Dismissed value is not Active, the
      // incoming UI then replaces it and the session becomes active again.
      if (mergeStrategy == ProgressUIMergeStrategy.APPEND) {
        return@serialized // Safely discard the update
      }
    }

    // Only an Active current value is merged. Idle or Dismissed is replaced whole by the incoming
    // UI.
    val mergedProgressUI =
      if (currentProgressUI is ProgressUI.Active) {
        ProgressUIMerger.merge(currentProgressUI, progressUI, mergeStrategy)
      } else {
        progressUI
      }

    val finalProgressUI =
      if (targetStepUpdate != null) {
        // Checked against the merged steps, so the id may come from either the stored or the
        // incoming UI.
        require(mergedProgressUI.steps.containsKey(targetStepUpdate.stepId)) {
          "The step id (${targetStepUpdate.stepId}) was not found in the progressUI ($sessionId)."
        }

        val updatedSteps =
          updateStepAndEnforceTimelineConsistency(
            progressUI = mergedProgressUI,
            stepId = targetStepUpdate.stepId,
            newStatus = targetStepUpdate.status,
            newMessage = targetStepUpdate.message,
          )

        mergedProgressUI.copy(steps = updatedSteps)
      } else {
        mergedProgressUI
      }

    // If the conversation no longer exists, the computed UI is dropped without error.
    getConversationManager()?.getConversation(sessionId)?.let { writeProgressUI(it, finalProgressUI) }
  }

  /** Gives [conversation] [progressUI] and waits until its state, which follows asynchronously, shows it, so the next read sees this write. */
  private suspend fun writeProgressUI(conversation: ManagedConversation, progressUI: ProgressUI) {
    conversation.updateProgressUI(progressUI)
    withTimeoutOrNull(1_000) { conversation.state.first { it.progressUI == progressUI } }
  }

  override suspend fun updateStepStatus(
    sessionId: String,
    stepId: String,
    status: ProgressUI.ProgressUIStep.StepStatus,
    message: String?,
  ): Unit = serialized {
    val currentProgressUI = getProgressUI(sessionId)

    // A non-active session throws IllegalStateException; an unknown step throws
    // IllegalArgumentException.
    check(currentProgressUI is ProgressUI.Active) {
      "Failed to update step $stepId for $sessionId. The progressUI session is not active."
    }

    require(currentProgressUI.steps.containsKey(stepId)) {
      "The step id ($stepId) was not found in the progressUI ($sessionId)."
    }

    val update =
      TargetStepUpdate(stepId = stepId, status = status, message = message)

    saveProgressUI(
      sessionId = sessionId,
      progressUI = currentProgressUI,
      mergeStrategy = ProgressUIMergeStrategy.MERGE,
      targetStepUpdate = update,
    )
  }

  override suspend fun dismissProgressUI(
    sessionId: String,
    explicitStatus: ProgressUI.Dismissed.Status?,
    summaryMessage: String?,
  ) {
    // Does nothing unless the session is Active and its conversation still exists.
    val (currentProgressUI, conversation) =
      serialized {
        val active = getProgressUI(sessionId) as? ProgressUI.Active ?: return@serialized null
        val conv = getConversationManager()?.getConversation(sessionId) ?: return@serialized null

        writeProgressUI(conv, active.toDismissed(explicitStatus, summaryMessage))
        active to conv
      } ?: return

    // The dismissed state is always written first. Only an unfinished run is stopped and logged as
    // cancelled.
    if (currentProgressUI.isFinished()) return

    conversation.stop()

    // Only a ManagedConversation exposes a trajectory; other conversations are stopped without a
    // log step.
    val trajectory = (conversation as? ManagedConversation)?.conversationTrajectory
    if (trajectory != null) {
      trajectory.addStep(
        UserLogStepImpl(
          id = trajectory.newStepId(),
          message = "Task execution was stopped.",
          severity = Severity.WARNING,
          userLogType = UserLogType.QUERY_CANCELLED,
        )
      )
    }
  }

  /**
   * Ensures that the timeline of steps remains strictly logical.
   *
   * Besides updating the target step B, this fills gaps left in the timeline:
   * - all unfinished steps before B are completed.
   * - when B is set to RUNNING, all non-PENDING steps after B are set back to PENDING.
   *
   * @param progressUI the progress UI to update.
   * @param stepId the unique id of the step to update.
   * @param newStatus the new status for the step.
   * @param newMessage the new message for the step.
   * @return a new map containing the updated and fixed steps.
   */
  private fun updateStepAndEnforceTimelineConsistency(
    progressUI: ProgressUI.Active,
    stepId: String,
    newStatus: ProgressUI.ProgressUIStep.StepStatus,
    newMessage: String?,
  ): Map<String, ProgressUI.ProgressUIStep> {
    // Create an ordered list of phase steps with indexes;
    val orderedStepIds = progressUI.phases.flatMap { it.stepIds }
    // Phases [a, b] and [c] give a→0, b→1, c→2. If an id repeats, its last index wins.
    val orderedStepsWithIndices = orderedStepIds.withIndex().associate { it.value to it.index }
    val stepIndexToUpdate =
      orderedStepsWithIndices[stepId]
        ?: throw IllegalArgumentException("The step id ($stepId) was not found in the phase layout sequence.")

    val now = System.currentTimeMillis()

    return progressUI.steps.mapValues { (key, step) ->
      val currentIndex = orderedStepsWithIndices[step.id] ?: -1

      val isPriorStepNotFinished = currentIndex in 0..<stepIndexToUpdate && !step.isFinished()
      val isSubsequentStepNotPending =
        currentIndex > stepIndexToUpdate && step.status != ProgressUI.ProgressUIStep.StepStatus.PENDING

      when {
        // Target step
        key == stepId -> step.transitionTo(newStatus, newMessage, now)

        // Case 1: Older steps
        isPriorStepNotFinished -> {
          // The predecessor is read from the original map, not the updated one. The first step
          // gets null.
          val priorStep = orderedStepIds.getOrNull(currentIndex - 1)?.let { progressUI.steps[it] }
          step.completePastStep(priorStep, now)
        }

        // Case 2: Future steps
        newStatus == ProgressUI.ProgressUIStep.StepStatus.RUNNING && isSubsequentStepNotPending ->
          step.transitionTo(ProgressUI.ProgressUIStep.StepStatus.PENDING, now = now)

        // Default: Do nothing
        else -> step
      }
    }
  }

  override fun observeProgressUI(sessionId: String): Flow<ProgressUI> =
    flow {
      // The conversation is resolved once, when collection starts. If it is missing, the flow
      // emits a single Idle and completes.
      val conversation = getConversationManager()?.getConversation(sessionId)
      if (conversation != null) {
        emitAll(conversation.state.map { it.progressUI ?: ProgressUI.Idle })
      } else {
        emit(ProgressUI.Idle)
      }
    }
    .distinctUntilChanged()

  /**
   * Syncs the status of the active or upcoming step with the conversation status.
   */
  override suspend fun onConversationStatusChanged(sessionId: String, status: ConversationStatus): Unit = serialized {
    val progressUI = getProgressUI(sessionId) as? ProgressUI.Active ?: return@serialized
    // Returns early when every step is finished.
    val activeStep = findActiveOrUpcomingStep(progressUI) ?: return@serialized

    val nextStatus = computeNextStepStatus(status, activeStep.status)

    // An invalid transition returns the current status, so it also ends here without a write.
    if (nextStatus == activeStep.status) return@serialized

    updateStepStatus(sessionId, activeStep.id, nextStatus)
  }

  private fun computeNextStepStatus(
    conversationStatus: ConversationStatus,
    currentStepStatus: ProgressUI.ProgressUIStep.StepStatus,
  ): ProgressUI.ProgressUIStep.StepStatus {

    // Intent mapping
    val targetStatus =
      when (conversationStatus) {
        ConversationStatus.RUNNING -> ProgressUI.ProgressUIStep.StepStatus.RUNNING
        ConversationStatus.WAITING_FOR_USER -> ProgressUI.ProgressUIStep.StepStatus.WAITING_FOR_USER
        // READY keeps a step that waits for the user in that state instead of pausing it.
        ConversationStatus.READY -> {
          if (currentStepStatus == ProgressUI.ProgressUIStep.StepStatus.WAITING_FOR_USER) {
            ProgressUI.ProgressUIStep.StepStatus.WAITING_FOR_USER
          } else {
            ProgressUI.ProgressUIStep.StepStatus.PAUSED
          }
        }
        ConversationStatus.CLOSED -> ProgressUI.ProgressUIStep.StepStatus.PAUSED
      }

    // Transition validity mapping
    val isValidTransition =
      when (targetStatus) {
        ProgressUI.ProgressUIStep.StepStatus.RUNNING -> true
        ProgressUI.ProgressUIStep.StepStatus.WAITING_FOR_USER -> !currentStepStatus.isFinished
        ProgressUI.ProgressUIStep.StepStatus.PAUSED -> currentStepStatus.isActive()
        else -> false
      }

    return if (isValidTransition) targetStatus else currentStepStatus
  }

  private fun findActiveOrUpcomingStep(progressUI: ProgressUI.Active): ProgressUI.ProgressUIStep? {
    // PAUSED counts as upcoming, so a paused step can be picked up and resumed to RUNNING.
    return progressUI.orderedSteps.firstOrNull { step -> step.status.isActive() || step.status.isUpcoming() }
  }

  private fun ProgressUI.ProgressUIStep.StepStatus.isUpcoming(): Boolean {
    return this == ProgressUI.ProgressUIStep.StepStatus.PENDING ||
      this == ProgressUI.ProgressUIStep.StepStatus.PAUSED
  }
}
