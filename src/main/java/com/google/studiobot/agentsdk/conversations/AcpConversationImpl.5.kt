package com.google.studiobot.agentsdk.conversations

import com.agentclientprotocol.client.ClientSession
import com.google.studiobot.agentsdk.acp.AcpAuthController
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.trajectory.DefaultTrajectory
import com.google.studiobot.agentsdk.trajectory.Severity
import com.google.studiobot.agentsdk.trajectory.UserLogStepImpl
import com.google.studiobot.agentsdk.utils.isInternalOrUnitTestMode
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.models.GenerationConfig
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.thisLogger
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AcpConversationImpl(
    private val scope: CoroutineScope,
    private val trajectory: DefaultTrajectory,
    private val authController: AcpAuthController,
): ManagedConversation, AcpConversation, Disposable {
  private val saveLock = Mutex()

  @Volatile private var activeSession: ClientSession? = null

  private val title: MutableStateFlow<String?> = MutableStateFlow(null)
  private val conversationStatus = MutableStateFlow(InternalConversationStatus.ACTIVE)

  // Copy-on-write: adding or removing a listener copies the backing array, so the list
  // can be modified while it is being iterated.
  internal val listeners = CopyOnWriteArrayList<ConversationListener>()
  private val eventDispatcher = SafeEventDispatcher<ConversationEvent>(
    compositeChildName = "Conversation"
  )
  private val _modelId = MutableStateFlow<ModelId?>(value = null)
  private var processingSlashCommand = false
  private var modelId: ModelId? = null
  private var runConfig: RunConfig? = null
  @Volatile
  override var generationConfig: GenerationConfig? = null

  override fun dispose() {
    authController.cancelPendingAuth()
    // Read before clearSessionState so the coroutine launched below still cancels the session that
    // was active when dispose began.
    val sessionToCancel = activeSession
    clearSessionState()
    scope.launch {
      sessionToCancel?.cancel()
    }
  }

  private suspend fun saveConversation(state: ConversationState, customDir: Path? = null) {
    try {
      // A conversation with no trajectory steps is never written.
      if (state.trajectory.steps.isEmpty()) return

      // Saves are serialized, so two concurrent saves of this conversation never write at the same
      // time.
      saveLock.withLock {
        withContext(Dispatchers.IO) {
          val store = ConversationStore()
          store.saveConversation(
              id = id,
              title = state.title,
              updatedAt = state.updatedAt,
              state = state,
              customDir = customDir
          )
        }
      }
    } catch (t: Throwable) {
      // Cancellation is rethrown so that a cancelled save stops the caller instead of being logged
      // and reported as a failed save.
      if (t is CancellationException) throw t
      thisLogger().warn("Failed to save agent conversation", t)
      if (isInternalOrUnitTestMode()) {
        trajectory.addStep(
            UserLogStepImpl(
                stepId = trajectory.newStepId(),
                message = "[Internal-Only] Failed to auto-save conversation: ${t.message ?: t.toString()}\nFull exception logged to idea.log",
                severity = Severity.WARNING
            )
        )
      }
    }
  }

  override fun addListener(listener: ConversationListener) {
    listeners.add(listener)
  }

  override fun removeListener(listener: ConversationListener) {
    listeners.remove(listener)
  }

  internal fun dispatch(event: ConversationEvent) {
    if (event is ConversationEvent.SlashCommandStarted) {
      processingSlashCommand = true
    }

    // Clearing the trajectory also resets the title to null.
    if (event is ConversationEvent.TrajectoryCleared) {
      title.update { null }
    }

    // The flag is set before tagging and cleared after it, so the SlashCommandStarted and
    // SlashCommandFinished events are themselves marked as coming from the slash command, as is
    // every event dispatched between them.
    var effectiveEvent = event
    if (processingSlashCommand) {
      effectiveEvent = effectiveEvent.fromSlashCommand()
    }
    effectiveEvent = effectiveEvent.withConversationId(id)

    if (event is ConversationEvent.SlashCommandFinished) {
      processingSlashCommand = false
    }

    eventDispatcher.dispatch(effectiveEvent)
  }

  override val id: String
    get() = trajectory.id

  override suspend fun configureWith(
      modelId: ModelId,
      runConfig: RunConfig,
      generationConfig: GenerationConfig
  ) {
    checkNotDeleted()
    // Both deleted and closed conversations reject new configuration before any field is changed.
    if (conversationStatus.value == InternalConversationStatus.CLOSED) {
      throw IllegalStateException("Conversation is closed and cannot receive new requests")
    }
    this.modelId = modelId
    this.runConfig = runConfig
    this.generationConfig = generationConfig
    // The model flow is updated last, after the other settings have been stored.
    _modelId.value = modelId
  }
}
