package com.google.studiobot.agentsdk.trajectory.progressui.domain

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** The task-progress UI of a conversation. */
@Serializable
sealed class ProgressUI {
  /** No task progress is shown. */
  @Serializable data object Idle : ProgressUI()

  /** A task's plan: its [phases] of step ids and its [steps] by id. */
  @Serializable
  data class Active(val taskName: String, val phases: List<Phase>, val steps: Map<String, ProgressUIStep>) : ProgressUI() {
    val name: String
      get() = taskName

    /** The steps in the order of the phases. */
    val orderedSteps: List<ProgressUIStep>
      get() = phases.flatMap { it.stepIds }.distinct().mapNotNull { steps[it] }

    fun isFinished(): Boolean = orderedSteps.isNotEmpty() && orderedSteps.all { it.isFinished() }

    /** The closed form of this plan: [explicitStatus], else COMPLETED when every step finished and none failed. */
    fun toDismissed(explicitStatus: Dismissed.Status?, summaryMessage: String?): Dismissed {
      val status =
        explicitStatus
          ?: when {
            orderedSteps.any { it.status == ProgressUIStep.StepStatus.FAILED } -> Dismissed.Status.FAILED
            isFinished() -> Dismissed.Status.COMPLETED
            else -> Dismissed.Status.ABANDONED
          }
      return Dismissed(taskName, status, summaryMessage)
    }
  }

  /** A plan that was closed: by the agent (abandoned) or by the user. */
  @Serializable
  data class Dismissed(val taskName: String, val status: Status, val message: String? = null) : ProgressUI() {
    enum class Status {
      COMPLETED,
      FAILED,
      ABANDONED,
    }
  }

  @Serializable data class Phase(val name: String, val stepIds: List<String>)

  /** The time a step was active: what has accumulated, and since when it runs again (null while not running). */
  @Serializable
  data class StepDuration(val accumulatedActiveDurationMillis: Long = 0, val lastResumeTimeMillis: Long? = null) {
    fun getActiveDurationInMillis(now: Long): Long = accumulatedActiveDurationMillis + (lastResumeTimeMillis?.let { (now - it).coerceAtLeast(0) } ?: 0)
  }

  @Serializable
  data class ProgressUIStep(
    val id: String,
    val name: String,
    val status: StepStatus = StepStatus.PENDING,
    val message: String? = null,
    val stepDuration: StepDuration = StepDuration(),
  ) {
    enum class StepStatus {
      PENDING,
      RUNNING,
      WAITING_FOR_USER,
      PAUSED,
      COMPLETED,
      FAILED,
      SKIPPED;

      val isFinished: Boolean
        get() = this == COMPLETED || this == FAILED || this == SKIPPED

      fun isActive(): Boolean = this == RUNNING || this == WAITING_FOR_USER
    }

    fun isFinished(): Boolean = status.isFinished

    /** This step in [newStatus]: time runs only while it is RUNNING; a null [message] keeps the old one. */
    fun transitionTo(newStatus: StepStatus, message: String? = null, now: Long): ProgressUIStep {
      val wasRunning = status == StepStatus.RUNNING
      val running = newStatus == StepStatus.RUNNING
      val duration =
        when {
          wasRunning && !running -> StepDuration(stepDuration.getActiveDurationInMillis(now), null)
          !wasRunning && running -> stepDuration.copy(lastResumeTimeMillis = now)
          else -> stepDuration
        }
      return copy(status = newStatus, message = message ?: this.message, stepDuration = duration)
    }

    /** This earlier step completed because a later one moved on; a step never started takes over the time since [prior] ended. */
    fun completePastStep(prior: ProgressUIStep?, now: Long): ProgressUIStep = transitionTo(StepStatus.COMPLETED, now = now)
  }
}

/** Persists [ProgressUI]; a stored state that no longer reads back is treated as [ProgressUI.Idle]. */
object ProgressUISerializer : KSerializer<ProgressUI> {
  private val delegate = ProgressUI.serializer()
  override val descriptor: SerialDescriptor = delegate.descriptor

  override fun serialize(encoder: Encoder, value: ProgressUI) = delegate.serialize(encoder, value)

  override fun deserialize(decoder: Decoder): ProgressUI = runCatching { delegate.deserialize(decoder) }.getOrDefault(ProgressUI.Idle)
}
