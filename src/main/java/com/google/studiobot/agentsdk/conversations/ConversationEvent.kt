/*
 * Defines the events a conversation reports, and the dispatcher that delivers them to a single
 * sink. Each event carries the id of the trajectory it came from, plus its own payload. Before
 * dispatch, a conversation can tag an event with its own id and with whether a slash command was
 * running. Both tagging methods change the event itself and return that same object.
 * `SafeEventDispatcher` runs the sink either on one background daemon thread or inline on the
 * caller, and stops any sink failure from reaching the caller.
 */
package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.datamodel.skills.Skill

/** What happens in a conversation, for listeners and telemetry. */
sealed class ConversationEvent {
  /**
   * When no conversation id has been tagged, `isForConversation` matches on this id instead.
   */
  abstract val trajectoryId: String

  /** The conversation that dispatched the event, once it has tagged it. */
  var conversationId: String? = null
    private set

  /** Whether the event happened while a slash command ran. */
  var isFromSlashCommand: Boolean = false
    private set

  /**
   * `also` mutates this event and returns the same instance, not a copy. Because these flags are
   * declared in the base class body rather than in a data class constructor, they are left out of
   * `equals`, `hashCode` and `copy()`. A copied event therefore loses its tags.
   */
  fun fromSlashCommand(): ConversationEvent = also { isFromSlashCommand = true }

  fun withConversationId(id: String): ConversationEvent = also { conversationId = id }

  /**
   * An untagged event with trajectory id "t1" matches "t1". Once it is tagged with "c1", it
   * matches only "c1" and no longer matches "t1".
   */
  fun isForConversation(id: String): Boolean = (conversationId ?: trajectoryId) == id

  data class ToolLoadingStarted(override val trajectoryId: String) : ConversationEvent()

  data class ToolLoadingFinished(override val trajectoryId: String, val toolNames: List<String>) : ConversationEvent()

  data class SkillLoadingStarted(override val trajectoryId: String) : ConversationEvent()

  data class SkillLoadingFinished(override val trajectoryId: String, val skills: List<Skill>) : ConversationEvent()

  data class SlashCommandStarted(override val trajectoryId: String) : ConversationEvent()

  data class SlashCommandInvoked(override val trajectoryId: String, val command: AbstractSlashCommand) : ConversationEvent()

  data class SlashCommandFinished(override val trajectoryId: String) : ConversationEvent()

  data class TrajectoryCleared(override val trajectoryId: String) : ConversationEvent()

  data class PlanModeProceedClicked(override val trajectoryId: String) : ConversationEvent()

  data class UserQueryStarted(
    override val trajectoryId: String,
    val slashCommand: String?,
    val commentsCount: Int,
    val isSteering: Boolean,
  ) : ConversationEvent()

  data class UserQueryFinished(override val trajectoryId: String, val exception: Throwable?) : ConversationEvent()

  data class ModelRequestStarted(override val trajectoryId: String) : ConversationEvent()

  data class ModelRequestFailed(override val trajectoryId: String, val exception: Throwable) : ConversationEvent()

  data class ToolCallStarted(override val trajectoryId: String, val toolName: String) : ConversationEvent()

  data class ToolCallStatusChanged(override val trajectoryId: String, val toolName: String, val newStatus: StepStatus) :
    ConversationEvent()

  /** A permission request was decided: by whom, how, and for what kind of operation. */
  data class PermissionEvaluated(
    override val trajectoryId: String,
    val permissionMode: PermissionMode,
    val decisionSource: DecisionSource,
    val auditorDecision: AuditorDecision?,
    val outcome: DecisionOutcome?,
    val permissionType: PermissionType,
  ) : ConversationEvent() {
    enum class PermissionMode { STRICT, SUPERVISED, YOLO }

    enum class DecisionSource { USER_MANUAL, LLM_AUDITOR }

    enum class AuditorDecision { SAFE, REVIEW }

    enum class DecisionOutcome { APPROVED, DENIED }

    enum class PermissionType { FILE, EXECUTE, URL, MCP, OTHER }
  }
}

/** Hands events to [sink], on a background thread unless [disableAsync]; events are delivered in order. */
class SafeEventDispatcher<T>(private val disableAsync: Boolean = false, private val sink: (T) -> Unit = {}) {
  // A single thread runs tasks in the order they were submitted, so the sink sees events in
  // dispatch order. The daemon flag keeps this thread from holding the JVM open. The executor is
  // null when `disableAsync` is set.
  private val executor = if (disableAsync) null else java.util.concurrent.Executors.newSingleThreadExecutor { Thread(it, "ConversationEvents").apply { isDaemon = true } }

  fun dispatch(event: T) {
    // `runCatching` prints a failure from the sink instead of throwing it. A failing listener
    // therefore neither stops the caller nor drops the events queued after it.
    val deliver = { runCatching { sink(event) }.onFailure { it.printStackTrace() } }
    // Without an executor, the sink runs on the caller's thread and finishes before `dispatch`
    // returns.
    if (executor == null) deliver() else executor.execute { deliver() }
  }

  fun shutdown() {
    // Events already queued still run after shutdown. The executor rejects any `execute` call made
    // after it, so `dispatch` must not follow `shutdown`.
    executor?.shutdown()
  }
}
