package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.trajectory.DefaultTrajectory
import com.google.studiobot.agentsdk.trajectory.Severity
import com.google.studiobot.agentsdk.trajectory.UserLogStepImpl
import com.google.studiobot.agentsdk.utils.isInternalOrUnitTestMode
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.models.GenerationConfig
import com.intellij.openapi.diagnostic.thisLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList

internal class DefaultConversation(

  private val trajectory: DefaultTrajectory = DefaultTrajectory()
) :
  ManagedConversation {

  private val saveLock = Mutex()

  private val title = MutableStateFlow<String?>(null)

  private val conversationStatus: MutableStateFlow<InternalConversationStatus>

  private val eventDispatcher: SafeEventDispatcher<ConversationEvent>

  internal val listeners = CopyOnWriteArrayList<ConversationListener>()

  private var processingSlashCommand = false

  private var modelId: ModelId? = null

  private var runConfig: RunConfig? = null

  override val id: String
    get() = trajectory.id

  private val _modelId = MutableStateFlow<ModelId?>(null)

  @Volatile
  override var generationConfig: GenerationConfig? = null
    private set

  private suspend fun saveConversation(state: ConversationState, customDir: Path? = null) {
    try {
      // A conversation with no steps is never written.
      if (state.trajectory.steps.isEmpty()) return
      // The lock lets only one write run at a time, so concurrent saves cannot interleave on disk.
      saveLock.withLock {
        withContext(Dispatchers.IO) {
          writeConversation(customDir, state)
        }
      }
    } catch (e: Throwable) {
      // Cancellation is rethrown so the calling coroutine still stops, instead of being logged as
      // a failed save.
      if (e is CancellationException) throw e
      thisLogger().warn("Failed to save agent conversation", e)
      // Outside internal or unit-test mode, a failed save is only logged and the user sees
      // nothing.
      if (isInternalOrUnitTestMode()) {
        trajectory.addStep(
          UserLogStepImpl(
            trajectory.newStepId(),
            "[Internal-Only] Failed to auto-save conversation: ${e.message ?: e.toString()}" +
              "\nFull exception logged to idea.log",
            Severity.WARNING,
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
    if (event is ConversationEvent.TrajectoryCleared) {
      // Clearing the trajectory also resets the title.
      title.update { null }
    }
    // The flag is set before and cleared after this line, so the SlashCommandStarted and
    // SlashCommandFinished events, and everything between them, are marked as coming from a slash
    // command.
    var finalEvent = if (processingSlashCommand) event.fromSlashCommand() else event
    finalEvent = finalEvent.withConversationId(id)
    if (event is ConversationEvent.SlashCommandFinished) {
      processingSlashCommand = false
    }
    eventDispatcher.dispatch(finalEvent)
  }

  override suspend fun configureWith(
    modelId: ModelId,
    runConfig: RunConfig,
    generationConfig: GenerationConfig,
  ) {
    checkNotDeleted()
    // Configuring fails with IllegalStateException once the conversation is deleted or closed.
    check(conversationStatus.value != InternalConversationStatus.CLOSED) {
      "Conversation is closed and cannot receive new requests"
    }
    this.modelId = modelId
    this.runConfig = runConfig
    this.generationConfig = generationConfig
    _modelId.value = modelId
  }
}
