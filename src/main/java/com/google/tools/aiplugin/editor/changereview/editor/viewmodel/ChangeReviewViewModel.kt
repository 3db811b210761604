package com.google.tools.aiplugin.editor.changereview.editor.viewmodel

import com.android.studio.ml.ChangeReviewEvent
import com.android.studio.ml.bot.combineStateIn
import com.android.tools.idea.studiobot.FileChange
import com.google.studiobot.controller.ChatHistoryController
import com.google.studiobot.ui.TimelineItemUiState
import com.google.studiobot.ui.TimelineUiState
import com.google.studiobot.ui.api.ToolPresenterStore
import com.google.tools.aiplugin.editor.changereview.agent.ChangeReviewAgentMode
import com.google.tools.aiplugin.editor.changereview.agent.ReviewConversation
import com.google.tools.aiplugin.editor.changereview.model.ChangeReviewData
import com.google.tools.aiplugin.editor.changereview.model.Importance
import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewSession
import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewState
import com.google.tools.aiplugin.editor.changereview.session.ReviewGenerationProgress
import com.google.tools.aiplugin.editor.changereview.session.SessionMetadata
import com.google.tools.aiplugin.editor.changereview.settings.ChangeReviewModelSelector
import com.google.tools.aiplugin.editor.changereview.settings.ChangeReviewSettings
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.EditorNotifications
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import com.intellij.platform.util.coroutines.flow.mapStateIn

/**
 * ViewModel for the Change Review Editor.
 * Acts as a central coordinator, managing the presentation state and delegating complex
 * interactions to specialized sub-controllers. This class focuses on orchestrating
 * the state flow between the Session (Domain) and the UI Sections.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class ChangeReviewViewModel(
  val project: Project,
  private val virtualFile: VirtualFile,
  private val session: ChangeReviewSession,
  val parentDisposable: Disposable,
  val scope: CoroutineScope,
) : Disposable.Default {

  // ===========================================================================
  // Core State & Data
  // ===========================================================================

  private val state: StateFlow<ChangeReviewState> = session.state
  private val metadata: SessionMetadata = session.metadata
  val entryPoint: ChangeReviewEvent.EntryPoint = metadata.entryPoint

  // ===========================================================================
  // UI State Flows
  // ===========================================================================

  /**
   * Tracks the source files changed. Emits true if any source file has out of band changes.
   */
  private val _showOutOfDateBanner = MutableStateFlow(false)
  val showOutOfDateBanner: StateFlow<Boolean> = _showOutOfDateBanner.asStateFlow()

  /**
   * Tracks the current set of out of band changes for the originating source files.
   */
  private val _originatingChanges =
    session.metadata.originatingChangesFlow?.stateIn(
      scope = scope,
      started = SharingStarted.Eagerly,
      initialValue = null,
    ) ?: MutableStateFlow(null)
  /**
   * Non-null only when the originating files now differ from the reviewed set.
   */
  val updatedOriginatingChanges: StateFlow<List<FileChange>?> =
    scope.combineStateIn(state, _originatingChanges) { currentState, originatingChanges ->
      val updatedChanges = originatingChanges?.fileChanges
      // Both lists are compared as sets, so order and duplicates are ignored. Reviewed [A, B]
      // against originating [B, A] gives null, while [A, B, C] is passed through. Null therefore
      // means no differing out-of-band change set.
      updatedChanges?.takeIf { it.toSet() != currentState.fileChanges.toSet() }
    }

  /** The list of file changes being reviewed. */
  val fileChanges: StateFlow<List<FileChange>> = state.mapStateIn(scope) { it.fileChanges }

  /**
   * Pending out-of-band changes take precedence over the reviewed set. An empty differing list
   * therefore makes the next review not runnable, even if the current state still holds changes.
   */
  val isNextReviewRunnable: StateFlow<Boolean> =
    scope.combineStateIn(updatedOriginatingChanges, state) { updatedChanges, currentState ->
      val fileChanges = updatedChanges ?: currentState.fileChanges
      fileChanges.isNotEmpty()
    }

  /**
   * Represents whether the state includes the results of the initial analysis (issues, review
   * suggestions, and description).
   */
  val hasAnalysis: StateFlow<Boolean> =
    state
      .flatMapLatest {
        // Combine waits until all three flows have emitted at least once. flatMapLatest drops the
        // previous state's flows when a new state arrives.
        combine(
          it.issuesState.flow,
          it.reviewSuggestionsState.flow,
          it.descriptionState.flow,
        ) { issues, suggestions, description -> listOf(issues, suggestions, description) }
      }
      .map { results -> results.all { it != null } }
      .stateIn(scope, SharingStarted.Eagerly, false)

  /**
   * The current phase of the analysis.
   */
  val generationProgress: StateFlow<ReviewGenerationProgress> =
    state
      .flatMapLatest { it.generationProgress }
      .stateIn(scope, SharingStarted.Eagerly, state.value.generationProgress.value)

  /** Whether a guided walkthrough can be performed. */
  val isGuidedWalkthroughRunnable: StateFlow<Boolean> =
    scope.combineStateIn(
      isNextReviewRunnable,
      updatedOriginatingChanges,
      hasAnalysis,
      generationProgress,
    ) {
      // A walkthrough is blocked while differing out-of-band changes exist. It is also blocked
      // until analysis results are present and generation reached COMPLETE.
      isNextReviewRunnable,
      updatedOriginatingChanges,
      hasAnalysis,
      generationProgress ->
      isNextReviewRunnable &&
        updatedOriginatingChanges == null &&
        hasAnalysis &&
        generationProgress == ReviewGenerationProgress.COMPLETE
    }

  /** The review's results so far (the check's summary and suggestions, the walkthrough's themes). */
  val changeReviewData: StateFlow<ChangeReviewData?> =
    state
      .flatMapLatest { it.changeReviewData }
      .stateIn(scope, SharingStarted.Eagerly, state.value.changeReviewData.value)

  /**
   * The overall description of the review.
   */
  val reviewDescription: StateFlow<String?> =
    state
      .flatMapLatest { it.descriptionState.flow }
      .map { descState -> descState?.description }
      .stateIn(scope, SharingStarted.Eagerly, null)

  /** The display name of the selected model. */
  val modelDisplayName: StateFlow<String?> =
    state
      .flatMapLatest { _ -> flowOf(metadata.modelId) }
      .map { modelId -> ChangeReviewModelSelector.getInstance(project).getModelDisplayName(modelId) }
      .stateIn(scope, SharingStarted.Eagerly, null)

  /**
   * The active conversation with the agent to modify this session's review.
   */
  val activeConversation: StateFlow<ReviewConversation?> =
    state
      .flatMapLatest { it.activeConversation }
      .stateIn(scope, SharingStarted.Eagerly, state.value.activeConversation.value)

  /**
   * Tracks whether the user has explicitly moved the conversation (moved to tab).
   */
  private val _hasConversationBeenMoved = MutableStateFlow(false)

  /**
   * Whether the conversation preview box (inline editor UI) should be shown.
   * Derived from the overall generation progress being at the INITIAL_ANALYSIS or
   * COMPLETE_WITH_ERROR phase and the conversation has not been moved yet
   */
  val isConversationPreviewShown: StateFlow<Boolean> =
    scope.combineStateIn(generationProgress, _hasConversationBeenMoved) { progress, moved ->
      (progress is ReviewGenerationProgress.INITIAL_ANALYSIS ||
        progress is ReviewGenerationProgress.COMPLETE_WITH_ERROR) && !moved
    }

  // ===========================================================================
  // Delegates & Controllers
  // ===========================================================================

  /**
   * Shared timeline infrastructure for the ask agent UI.
   */
  private val conversationTimelineController =
    ChatHistoryController(project, parentDisposable)

  /**
   * The map of custom tool presenters for rendering agent tool calls.
   */
  val toolPresenterStore: ToolPresenterStore = conversationTimelineController.toolPresenterStore
  /**
   * The full UI state of the conversation timeline, including loading state and items.
   * Null means loading.
   */
  private val timelineUiState: StateFlow<TimelineUiState?> =
    conversationTimelineController.createTimelineUiStateFlow(
      scope = scope,
      activeConversation = activeConversation,
    )

  /**
   * The filtered list of items to be rendered in the conversation preview.
   * Filters out footers that are not actively generating.
   */
  val timelineUiItems: StateFlow<List<TimelineItemUiState>> =
    timelineUiState.mapStateIn(scope) { timeline ->
      val items = timeline?.items ?: emptyList()
      // Footers are kept only while generating, and then without actions. All other item types
      // pass through unchanged.
      items.mapNotNull { item ->
        if (item is TimelineItemUiState.Footer) {
          // Show footer only while generating, and remove all buttons/actions.
          if (item.isGenerating) {
            item.copy(actions = emptyList())
          } else {
            null
          }
        } else {
          item
        }
      }
    }

  /**
   * Whether the ask agent is currently generating a response in the conversation.
   */
  val isConversationGenerating: StateFlow<Boolean> =
    timelineUiState.mapStateIn(scope) { it?.isGenerating ?: false }

  /** Handles file navigation and tab selection events. */
  val navigationController = ChangeReviewNavigationController(state, scope)

  /** The threshold for auto-collapsing diff chunks, loaded from settings. */
  val autoCollapseDiffChunksThreshold: StateFlow<Importance> =
    ChangeReviewSettings.getInstance().autoCollapseDiffChunksThreshold

  /**
   * Handles fix generation workflow and file content synchronization.
   */
  val fixController = ChangeReviewFixController(project, state, metadata, scope)

  /** Handles code change regeneration and diff review submission. */
  val commentController =
    ChangeReviewCommentController(project, state, metadata, scope, updatedOriginatingChanges)

  init {
    // This view model is disposed with its parent, and the navigation and comment controllers are
    // disposed with it.
    Disposer.register(parentDisposable, this)
    Disposer.register(this, navigationController)
    Disposer.register(this, commentController)

    // Setup all coroutine-based listeners and bridges
    scope.launch { trackChangesForBanner() }
    // The state collector also runs on the StateFlow's current value. That means navigation,
    // comment tracking and the banner are reset once at start, and then for each distinct new
    // state.
    scope.launch { resetInternalStateForNewChanges() }
  }

  // Active review mode.
  val mode: StateFlow<ChangeReviewAgentMode> =
    state
      .flatMapLatest { it.mode.flow }
      .map { it ?: ChangeReviewAgentMode.CHECK_CHANGES }
      .stateIn(scope, SharingStarted.Eagerly, ChangeReviewAgentMode.CHECK_CHANGES)

  fun reattachActiveConversation() {
    // This does nothing without an active conversation. The moved flag is set before launching, so
    // the inline preview hides immediately rather than after reattaching.
    activeConversation.value
      ?.let { conversation ->
        _hasConversationBeenMoved.value = true

        scope.launch {
          reattachActiveConversation(conversation)
        }
      }
  }

  fun dismissBanner() {
    _showOutOfDateBanner.value = false
    // Editor notification panels are recomputed only when updateNotifications is called, so every
    // visibility change must be followed by a notify.
    notifyEditorNotifications()
  }

  /**
   * Triggers a new agent review with the given [newMode] (and optional [fileChanges]).
   * [fileChanges] is a parameter if the originating files have changed out of band.
   */
  fun triggerReview(newMode: ChangeReviewAgentMode? = null, fileChanges: List<FileChange>? = null) {
    // If a mode isn't passed in, use the current mode for the next review.
    val usedMode = newMode ?: this.mode.value

    // The mode is resolved before launching, so a mode change while the model is being selected
    // does not affect this review.
    scope.launch {
      val modelApi =
        ChangeReviewModelSelector.getInstance(project)
          .getModelWithNotification(metadata.modelId, metadata.sourceConversationId)

      // Without a model nothing is launched. The call only logs, and session state is left
      // unchanged.
      if (modelApi == null) {
        Logger.getInstance(CoroutineScope::class.java).warn(
          "Model selection returned null for change review",
        )
        return@launch
      }
      // A non-null list starts the agent on the new changes. Otherwise the review reruns on the
      // session's current changes.
      if (fileChanges != null) {
        session.launchAgentWithNewChanges(mode = usedMode, fileChanges, modelApi)
      } else {
        session.launchAgent(usedMode, modelApi)
      }
    }
  }

  // ===========================================================================
  // Internal Setup Methods
  // ===========================================================================

  private suspend fun trackChangesForBanner() {
    // This emits only after both sources have emitted. The banner shows when originating files
    // changed or a fix was applied to the editor. With null changes and no applied fixes, the
    // result is false.
    combine(
      updatedOriginatingChanges,
      fixController.suggestionFixStates) { changes, states ->
      // 1. Check for out of date originating files
      val anyChanged = changes?.isNotEmpty() ?: false

      // 2. Check for applied fixes. No fix state is "applied in the editor" here: fixes go to the agent, whose edits
      // reach the originating changes (1).
      val anyApplied = states.values.any { false }

      anyChanged || anyApplied
    }
      .collect { needsBanner ->
        if (_showOutOfDateBanner.value != needsBanner) {
          // Editor notifications are refreshed only on a real visibility change, not on every
          // upstream emission.
          _showOutOfDateBanner.value = needsBanner
          notifyEditorNotifications()
        }
      }
  }

  private suspend fun resetInternalStateForNewChanges() {
    // A StateFlow skips values equal to the current one, so an equal state does not trigger a
    // reset.
    state.collect {
      // This is read before the reset, so editor notifications refresh only when a visible banner
      // is actually hidden.
      val oldShowOutOfDateBanner = _showOutOfDateBanner.value

      // A new review has started; reset navigation.
      navigationController.reset()

      // Reset previous files changed (dismiss banner)
      _showOutOfDateBanner.value = false

      // Notify if banner visibility changed
      if (oldShowOutOfDateBanner) {
        notifyEditorNotifications()
      }

      // Un-move conversation box
      _hasConversationBeenMoved.value = false

      // Reset active comment tracking
      commentController.reset()
    }
  }

  /**
   * Only this editor file's notifications are refreshed.
   */
  private fun notifyEditorNotifications() {
    EditorNotifications.getInstance(project).updateNotifications(virtualFile)
  }

}
