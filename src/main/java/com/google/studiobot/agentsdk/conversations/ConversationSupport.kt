package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.harness.TrajectoryUpdater
import com.google.studiobot.agentsdk.tools.UserRequest
import com.google.studiobot.agentsdk.trajectory.ImmutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.MutableTrajectory
import com.google.studiobot.agentsdk.trajectory.PersistableStep
import com.google.studiobot.agentsdk.trajectory.Step
import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.data.BlobFactory
import com.google.studiobot.datamodel.skills.Skill
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.builtins.serializer

/** How often a conversation checks whether it has changed and saves itself. */
const val AUTO_SAVE_INTERVAL_MS = 1_000L

/** Gives the folder conversations are stored in, where the environment moves it. */
fun interface ConversationStoragePathProvider {
  fun getStoragePath(project: Project): Path?
}

/** The conversations' storage: the provider's folder, else `conversations` in the project's data path. */
fun getConversationStorage(project: Project, provider: ConversationStoragePathProvider?): Path =
  provider?.getStoragePath(project) ?: ProjectUtil.getProjectDataPath(project, "conversations")

/** Writes each blob to its own file in [storageLocation]. */
class DefaultBlobFactory(val storageLocation: Path) : BlobFactory {
  override fun create(data: ByteArray, mimeType: String, path: String?): Blob {
    Files.createDirectories(storageLocation)
    val file = storageLocation.resolve("${UUID.randomUUID()}.blob")
    Files.write(file, data)
    return Blob(mimeType, file.toString(), path)
  }
}

/** The questions an agent is waiting on the user for, and their answers. */
class UserRequestHandlerImpl {
  private val _requests = MutableStateFlow<Map<UserRequestKey, UserRequest<*>>>(emptyMap())
  val requests: StateFlow<Map<UserRequestKey, UserRequest<*>>> = _requests
  private val answers = HashMap<UserRequestKey, CompletableDeferred<Any?>>()

  /** Records [request] until [respond] answers it. */
  @Suppress("UNCHECKED_CAST")
  fun <R> addNewRequest(key: UserRequestKey, request: UserRequest<R>): Deferred<R> {
    val answer = CompletableDeferred<Any?>()
    synchronized(answers) { answers[key] = answer }
    _requests.update { it + (key to request) }
    return answer as Deferred<R>
  }

  fun respond(key: UserRequestKey, response: Any?) {
    synchronized(answers) { answers.remove(key) }?.complete(response)
    _requests.update { it - key }
  }

  /** Drops every pending request; their waiters are cancelled. */
  fun clear() {
    synchronized(answers) { answers.values.toList().also { answers.clear() } }.forEach { it.cancel() }
    _requests.value = emptyMap()
  }
}

/** Sends the conversation's events raised by its trajectory. */
internal fun CreateTrajectoryEventDispatcher(conversation: DefaultConversation): (ConversationEvent) -> Unit = { conversation.dispatch(it) }

/** Before each model request, moves the queued steering messages into the trajectory. */
internal class SteerMessageUpdater(private val conversation: DefaultConversation) : TrajectoryUpdater {
  override suspend fun update(trajectory: MutableTrajectory) {
    conversation.getConversationDelegate().popSteeringMessages().forEach(trajectory::addStep)
  }
}

/** Until v2, a tool call was final once its status was. */
val FINAL_STATE_LOGIC_V1: (Step) -> Boolean = { it.status.isFinalState }

/** From v2, a tool call is final only once marked so; other steps when their status is final. */
val FINAL_STATE_LOGIC_V2: (Step) -> Boolean = { if (it is ImmutableToolCallStep) it.isFinal else it.status.isFinalState }

/** How many leading steps are final, so that they can be appended once and never rewritten. */
fun List<PersistableStep>.getFirstImmutableStepCount(): Int = indexOfFirst { !FINAL_STATE_LOGIC_V2(it) }.let { if (it < 0) size else it }

/** The steps as JSON lines. */
fun List<PersistableStep>.toJsonl(): String =
  joinToString("") { DefaultConversation.json.encodeToString(PersistableStep.serializer(), it) + "\n" }

/** Replaces [target] with this file in one step. */
fun Path.moveAtomicallyTo(target: Path) {
  Files.move(this, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
}

/** The skills as prompt text: each one's name, description and where its SKILL.md lies. */
fun List<Skill>.toText(): String =
  if (isEmpty()) ""
  else "You can use these skills; read a skill's SKILL.md before you follow it:\n" +
    joinToString("\n") { "- ${it.name}: ${it.frontmatter.description} (${it.path})" }

/** The planner of a conversation; guided planning keeps no state beyond idle yet. */
class GuidedPlanner(initialState: PlannerState?) : com.google.studiobot.agentsdk.planning.Planner {
  private val _state = MutableStateFlow(initialState ?: PlannerState.Idle)
  override val state: StateFlow<PlannerState> = _state

  override fun reset() {
    _state.value = PlannerState.Idle
  }
}
