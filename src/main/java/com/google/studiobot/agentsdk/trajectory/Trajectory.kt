package com.google.studiobot.agentsdk.trajectory

import com.google.studiobot.agentsdk.tools.Tool
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.Clock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

interface Trajectory {
  val id: String
  val steps: List<Step>
}

/** The trajectory of a sub-agent, run inside [parentTrajectory]. */
interface SubAgentTrajectory : Trajectory {
  val parentTrajectory: Trajectory
}

interface MutableTrajectory : Trajectory {
  fun newStepId(): String

  fun addStep(step: Step)

  fun replaceStep(old: Step, new: Step)

  fun notifyStepChanged()
}

/** A snapshot of a trajectory, as published to observers and persistence. */
data class ImmutableTrajectory(override val id: String, override val steps: List<Step>) : Trajectory

/** What last happened to a trajectory, and when. */
data class TrajectoryAction(val type: Type, val time: Long) {
  enum class Type {
    CREATED,
    STEP_ADDED,
    STEP_CHANGED,
    CLEARED,
    ROLLED_BACK,
  }
}

/** The steps of the current turn: those after the model's last reply or the last stopped query, which ended a turn. */
fun MutableTrajectory.stepsAfterLastTurnEnd(): List<Step> =
  steps.drop(steps.indexOfLast { it is ModelResponseStep || (it is UserLogStep && it.userLogType == UserLogType.QUERY_CANCELLED) } + 1)

/** Turns running tool calls into immutable snapshots for observers. */
class ToolCallPayloadSnapshotter(private val tools: List<Tool<*>>) {
  fun snapshot(step: Step): Step =
    if (step is MutableToolCallStepImpl) {
      ImmutableToolCallStep(
        id = step.id,
        toolName = step.toolName,
        argsJson = step.args.toJsonMap(),
        response = step.response,
        status = step.status,
        // A finished call is kept as it is when the conversation is loaded again; one still running is interrupted.
        isFinal = step.status.isFinalState,
        payload = step.payload,
      )
    } else step
}

/** The base of the trajectories that the agent harness writes to. */
abstract class TrajectoryImpl : MutableTrajectory

/** The trajectory of a conversation: its steps, their ids, and the published snapshot. */
class DefaultTrajectory(
  override val id: String,
  private val toolCallPayloadSnapshotter: ToolCallPayloadSnapshotter,
  private val clock: Clock = Clock.System,
  lastModificationTime: Long = 0L,
  initialSteps: List<Step> = emptyList(),
) : TrajectoryImpl() {
  private val mutableSteps = CopyOnWriteArrayList(initialSteps)
  val nextIdCounter = AtomicInteger(initialSteps.size)

  /** Where the trajectory reports what happens to it; set by its conversation. */
  var eventDispatcher: (com.google.studiobot.agentsdk.conversations.ConversationEvent) -> Unit = {}

  private val _lastAction = MutableStateFlow(TrajectoryAction(TrajectoryAction.Type.CREATED, lastModificationTime))
  val lastAction: StateFlow<TrajectoryAction> = _lastAction.asStateFlow()

  private val _publishedTrajectory = MutableStateFlow(snapshot())
  val publishedTrajectory: StateFlow<ImmutableTrajectory> = _publishedTrajectory.asStateFlow()

  override val steps: List<Step>
    get() = mutableSteps.toList()

  override fun newStepId(): String = nextIdCounter.getAndIncrement().toString()

  override fun addStep(step: Step) {
    mutableSteps += step
    publish(TrajectoryAction.Type.STEP_ADDED)
  }

  fun addSteps(steps: List<Step>) {
    if (steps.isEmpty()) return
    mutableSteps += steps
    publish(TrajectoryAction.Type.STEP_ADDED)
  }

  override fun replaceStep(old: Step, new: Step) {
    val index = mutableSteps.indexOf(old)
    if (index >= 0) mutableSteps[index] = new
    publish(TrajectoryAction.Type.STEP_CHANGED)
  }

  override fun notifyStepChanged() = publish(TrajectoryAction.Type.STEP_CHANGED)

  fun clear() {
    mutableSteps.clear()
    publish(TrajectoryAction.Type.CLEARED)
    eventDispatcher(com.google.studiobot.agentsdk.conversations.ConversationEvent.TrajectoryCleared(id))
  }

  /** Removes the last turn's steps after its user query, and the query too when asked. */
  fun rollback(removeLastUserQuery: Boolean) {
    val lastQuery = mutableSteps.indexOfLast { it is UserQueryStep }
    if (lastQuery < 0) return
    val keep = if (removeLastUserQuery) lastQuery else lastQuery + 1
    while (mutableSteps.size > keep) mutableSteps.removeAt(mutableSteps.size - 1)
    publish(TrajectoryAction.Type.ROLLED_BACK)
  }

  private fun snapshot() = ImmutableTrajectory(id, mutableSteps.map(toolCallPayloadSnapshotter::snapshot))

  private fun publish(type: TrajectoryAction.Type) = synchronized(this) {
    _lastAction.value = TrajectoryAction(type, clock.now().toEpochMilliseconds())
    _publishedTrajectory.value = snapshot()
  }
}
