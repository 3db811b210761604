package com.google.tools.aiplugin.editor.changereview.session

import com.android.studio.ml.ChangeReviewEvent
import com.android.tools.idea.studiobot.FileChange
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.conversations.ConversationsState
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.datamodel.models.ModelApi
import com.google.tools.aiplugin.editor.changereview.agent.ChangeReviewAgent
import com.google.tools.aiplugin.editor.changereview.agent.ChangeReviewAgentMode
import com.google.tools.aiplugin.editor.changereview.analytics.ChangeReviewSessionTracker
import com.intellij.openapi.application.backgroundWriteAction
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.readText
import com.intellij.openapi.vfs.writeText
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.SerializationException
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Implementation of [ChangeReviewSession] that manages its own [ChangeReviewState] state, and
 * the agent that populates it, and saves it to a virtual file.
 */
internal class ChangeReviewSessionImpl(
  initialState: ChangeReviewState,
  override val metadata: SessionMetadata,
  private val virtualFile: VirtualFile,
  private val targetFileContents: Map<Path, String>,
  private val project: Project,
  private val coroutineScope: CoroutineScope,
  private val ioDispatcher: CoroutineContext = Dispatchers.IO,
) : ChangeReviewSession {
  private val _state = MutableStateFlow(initialState)
  override val state: StateFlow<ChangeReviewState> = _state.asStateFlow()

  @Volatile private var agentJob: Job? = null
  private val agentMutex = Mutex()

  init {
    // Persist on state changes in a single observer owned by this session
    coroutineScope.launch {
      // flatMapLatest drops the previous state's flows whenever _state is replaced, so only the
      // current state is observed. A state with no review data, no file changes and no fix prompts
      // never triggers a save here.
      state
        .flatMapLatest { state ->
          if (
            state.changeReviewData.value != null ||
              state.fileChanges.isNotEmpty() ||
              state.fixPrompts.value.isNotEmpty()
          ) {
            // The save key holds everything the file keeps that can change: the review data,
            // the progress, the fix states and prompts, the fix conversation, the comment threads,
            // the reviewed items and the in-progress themes; a change of any of them saves the file.
            combine(
                state.changeReviewData,
                state.fixPrompts,
                state.generationProgress,
                state.fixConversationId,
                state.editedFixPrompts,
              ) { reviewData, fixStates, progress, fixConversationId, editedFixPrompts ->
                listOf<Any?>(
                  metadata.entryPoint,
                  metadata.modelId ?: "null",
                  metadata.sourceConversationId ?: "null",
                  reviewData == null,
                  reviewData?.themes,
                  reviewData?.summary,
                  progress,
                  fixStates,
                  fixConversationId,
                  editedFixPrompts,
                )
              }
              .combine(state.commentThreads) { key, threads -> key + listOf(threads) }
              .combine(state.reviewedItemIds) { key, reviewed -> key + listOf(reviewed) }
              .combine(state.inProgressThemes) { key, themes -> key + listOf(themes) }
              .distinctUntilChanged()
              .drop(1) // skip the current value; the initial state is saved separately
          } else {
            emptyFlow()
          }
        }
        .collect {
          // This writes the latest _state.value rather than the emitted key, so the file gets
          // whatever state is current when the collector runs.
          saveToFile(persistedData())
        }
    }
  }

  internal suspend fun saveInitialStateToFile() {
    saveToFile(persistedData())
  }

  /** Everything of the current state and the metadata that the file keeps. */
  private fun persistedData() =
    _state.value.let { state ->
      PersistedData(
        fileChanges = state.fileChanges,
        changeReviewData = state.changeReviewData.value,
        suggestionFixStates = state.fixPrompts.value,
        generationProgress = state.generationProgress.value,
        inProgressThemes = state.inProgressThemes.value,
        reviewedItemIds = state.reviewedItemIds.value,
        editedFixPrompts = state.editedFixPrompts.value,
        commentThreads = state.commentThreads.value,
        sessionId = metadata.sessionId,
        entryPoint = metadata.entryPoint,
        sourceConversationId = metadata.sourceConversationId,
        modelId = metadata.modelId,
        fixConversationId = state.fixConversationId.value,
      )
    }

  private suspend fun saveToFile(data: PersistedData) {
    // Serializing first lets an unchanged file skip the write action.
    val json = Json.Default.encodeToString(PersistedData.toJson(data))
    withContext(ioDispatcher) {
      // An identical file is not rewritten, which avoids a write action and a VFS change event.
      if (json != virtualFile.readText()) {
        // VirtualFile.writeText must run inside a write action.
        backgroundWriteAction { virtualFile.writeText(json) }
      }
    }
  }

  private suspend fun runAgent(
    changeReviewState: ChangeReviewState,
    mode: ChangeReviewAgentMode,
    model: ModelApi,
  ) {
    // Nothing to do if a complete review for this mode already exists
    val currentData = changeReviewState.changeReviewData.value
    // A CHECK_CHANGES review counts as done only if it also has a summary.
    if (
      mode == ChangeReviewAgentMode.CHECK_CHANGES &&
        currentData?.mode == mode &&
        currentData.summary != null &&
        changeReviewState.generationProgress.value == ReviewGenerationProgress.COMPLETE
    ) {
      return
    }
    // A guided walkthrough counts as done once it is COMPLETE in this mode, even without a
    // summary.
    if (
      mode == ChangeReviewAgentMode.GUIDED_WALKTHROUGH &&
        currentData?.mode == mode &&
        changeReviewState.generationProgress.value == ReviewGenerationProgress.COMPLETE
    ) {
      return
    }

    // Wait until the conversations have loaded before running the agent
    val conversationsState = ConversationManager.getInstance(project).conversationsState
    // first suspends until a Loaded value is seen. Checking the current value first skips that
    // wait when loading has already finished.
    if (conversationsState.value !is ConversationsState.Loaded) {
      conversationsState.first { it is ConversationsState.Loaded }
    }
    val tracker =
      ChangeReviewSessionTracker(
        changeReviewState,
        metadata,
        coroutineScope,
        ModelId.getId(model.config),
      )
    // The tracker starts before the agent so it sees the state from the beginning of the run.
    tracker.start()

    val agent = ChangeReviewAgent(project)
    agent.runAgent(changeReviewState, targetFileContents, model, mode)
  }

  override fun launchAgent(mode: ChangeReviewAgentMode, model: ModelApi) {
    launchAgentImpl(mode, _state.value, model)
  }

  /**
   * Cancels any running agent and waits for it to finish, then replaces the current review state
   * with [fileChanges] and launches the agent on it.
   */
  override fun launchAgentWithNewChanges(
    mode: ChangeReviewAgentMode,
    fileChanges: List<FileChange>,
    model: ModelApi,
  ) {
    (coroutineScope + SupervisorJob()).launch {
      // This waits for the cancelled run to finish before its state is replaced.
      agentJob?.cancel("Agent stopped due to new changes.")
      agentJob?.join()
      // The run's holder releases the mutex after its child ends; wait for that release too.
      agentMutex.withLock {}
      val changeReviewState =
        ChangeReviewState(
          fileChanges = fileChanges,
          fixConversationId =
            _state.value.fixConversationId.value ?: metadata.sourceConversationId,
        )
      // Replacing _state restarts the persistence observer on the new state.
      _state.value = changeReviewState
      launchAgentImpl(mode, changeReviewState, model)
    }
  }

  /**
   * A SupervisorJob keeps a failed run from cancelling coroutineScope. While another run holds the
   * mutex, tryLock fails and this request is dropped, not queued.
   */
  private fun launchAgentImpl(
    mode: ChangeReviewAgentMode,
    changeReviewState: ChangeReviewState,
    model: ModelApi,
  ) {
    (coroutineScope + SupervisorJob()).launch {
      // Only allow one agent run per session at a time
      if (!agentMutex.tryLock()) return@launch
      try {
        // The agent runs in a child job so stopAgent can cancel it without touching this
        // coroutine, which still reaches finally.
        val job = launch { runAgent(changeReviewState, mode, model) }
        agentJob = job
        job.join()
      } finally {
        // agentJob is cleared before unlock, so stopAgent after a run ends does nothing.
        agentJob = null
        agentMutex.unlock()
      }
    }
  }

  override fun stopAgent(reason: String) {
    agentJob?.cancel(reason)
  }

  companion object {
    /**
     * Restores a session from its persisted backing [virtualFile]. A file that can't be read or
     * parsed yields a session in the error state. Session metadata missing from the file is
     * filled in with a new session id and the restored entry point.
     */
    internal suspend fun loadFromFile(
      virtualFile: VirtualFile,
      project: Project,
      coroutineScope: CoroutineScope,
      ioDispatcher: CoroutineContext = Dispatchers.IO,
    ): ChangeReviewSessionImpl {
      val data = loadPersistedData(virtualFile, ioDispatcher)
      // A file that cannot be loaded restores as an empty session marked COMPLETE_WITH_ERROR.
      val state =
        data?.let { ChangeReviewState.from(it) }
          ?: ChangeReviewState(
            fileChanges = emptyList(),
            generationProgress = ReviewGenerationProgress.COMPLETE_WITH_ERROR(),
          )
      val sessionId = data?.sessionId ?: UUID.randomUUID().toString()
      val entryPoint = data?.entryPoint ?: ChangeReviewEvent.EntryPoint.RESTORED
      val metadata =
        SessionMetadata(
          sessionId,
          entryPoint,
          data?.modelId,
          null,
          data?.sourceConversationId,
        )
      // Changes without newContent get no target contents entry.
      val targetFileContents =
        state.fileChanges
          .mapNotNull { fileChange -> fileChange.newContent?.let { fileChange.path to it } }
          .toMap()
      return ChangeReviewSessionImpl(
        state,
        metadata,
        virtualFile,
        targetFileContents,
        project,
        coroutineScope,
        ioDispatcher,
      )
    }

    // null for any failure; errors are logged
    private suspend fun loadPersistedData(
      virtualFile: VirtualFile,
      ioDispatcher: CoroutineContext,
    ): PersistedData? {
      val text =
        try {
          withContext(ioDispatcher) { virtualFile.readText() }
        } catch (e: CancellationException) {
          throw e
        } catch (e: Exception) {
          thisLogger().error("Unable to read file ${virtualFile.path}", e)
          return null
        }
      val json =
        try {
          Json.Default.parseToJsonElement(text)
        } catch (e: SerializationException) {
          thisLogger().error("Unable to parse JSON in ${virtualFile.path}", e)
          return null
        }
      // fromJson runs under a read lock. A null result is the third failure path.
      val data = readAction { PersistedData.fromJson(json) }
      if (data == null) {
        thisLogger().error("Unable to parse change review in ${virtualFile.path}")
      }
      return data
    }
  }
}
