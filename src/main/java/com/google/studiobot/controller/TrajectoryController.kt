/*
 * Combines the project's conversation list, the selected id and any pending model-provider
 * onboarding into one TrajectoryUiState flow. Onboarding wins; until the conversations load the
 * state is Initializing; after that it is a timeline of the selected conversation. The timeline
 * merges every conversation's metadata, the selected one's state, the chosen model, focus
 * requests, the last failure, the ACP agents and the presented times. Each screen event runs in
 * its own coroutine in the service scope. A failed event leaves its message as an error banner
 * until the next event clears it.
 */
package com.google.studiobot.controller

import com.android.studio.ml.onboarding.common.v2.StudioModelsOnboardingController
import com.google.studiobot.agentsdk.acp.AcpProcessManager
import com.google.studiobot.agentsdk.agents.AgentDescriptor
import com.google.studiobot.agentsdk.conversations.AcpConversationManager
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.conversations.ConversationMetadata
import com.google.studiobot.agentsdk.conversations.ConversationState
import com.google.studiobot.agentsdk.conversations.ConversationStatus
import com.google.studiobot.agentsdk.conversations.ConversationsState
import com.google.studiobot.agentsdk.conversations.ManagedConversation
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelApiProviderState
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.models.ModelSlot
import com.google.studiobot.agentsdk.permissions.PermissionMode
import com.google.studiobot.agentsdk.permissions.PermissionModeSettings
import com.google.studiobot.agentsdk.tools.AskUserRequest
import com.google.studiobot.agentsdk.tools.ElicitationFormRequest
import com.google.studiobot.agentsdk.tools.ElicitationFormResult
import com.google.studiobot.agentsdk.tools.PermissionUserRequest
import com.google.studiobot.agentsdk.tools.UserRequest
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.progressui.ProgressUIService
import com.google.studiobot.agentsdk.trajectory.progressui.domain.ProgressUI
import com.google.studiobot.controller.progressui.toUiState
import com.google.studiobot.agentsdk.trajectory.Severity
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.ui.BannerUiState
import com.google.studiobot.ui.ContextUsageUiState
import com.google.studiobot.ui.ConversationListItemUiState
import com.google.studiobot.ui.ModelPickerEvent
import com.google.studiobot.ui.ModelPickerItem
import com.google.studiobot.ui.ModelPickerUiState
import com.google.studiobot.ui.OnboardingUiState
import com.google.studiobot.ui.PermissionModeUiState
import com.google.studiobot.ui.PermissionsApprovalEvent
import com.google.studiobot.ui.PermissionsApprovalUiState
import com.google.studiobot.ui.TimelineUiState
import com.google.studiobot.ui.TopBarUiState
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.TrajectoryUiState
import com.google.studiobot.ui.UserInputAreaUiState
import com.google.studiobot.ui.progressui.ProgressUIState
import com.google.studiobot.controller.querybox.handleQueryBoxEvent
import com.google.studiobot.controller.querybox.takeAttachments
import com.google.studiobot.agentsdk.utils.navigateToPath
import com.google.studiobot.ui.querybox.CompletionPopupEvent
import com.google.studiobot.ui.querybox.QueryBoxState
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import com.google.studiobot.ui.tools.AuthMethodRequest
import com.google.studiobot.ui.trajectory.onboarding.onboardingUiStateOf
import com.google.studiobot.ui.trajectory.onboarding.performOnboardingStep
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.openapi.application.EDT
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.ui.scale.JBUIScale
import com.google.aiplugin.agents.AgentNotificationService
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The chat tool window's controller: shows the selected conversation of the project's
 * [ConversationManager] as [TrajectoryUiState] and carries out the screen's [TrajectoryEvent]s.
 */
@OptIn(ExperimentalCoroutinesApi::class)
@Service(Service.Level.PROJECT)
class TrajectoryController(private val project: Project, private val scope: CoroutineScope) {
  /**
   * Looked up through the project's service registry on every access rather than stored.
   */
  private val manager: ConversationManager
    get() = ConversationManager.getInstance(project)

  /**
   * One query box serves the whole controller: switching conversations keeps its text and
   * attachments, and every timeline state shares this instance.
   */
  private val queryBoxState = QueryBoxState()
  /** null: a new conversation, created by the first query. */
  private val selectedId = MutableStateFlow<String?>(null)
  /**
   * A counter rather than a flag: each increment is a new value, so the StateFlow emits even for
   * repeated requests.
   */
  private val focusRequests = MutableStateFlow(0)
  /**
   * Starts from the Chat slot's model; a pick updates this value and the slot together.
   */
  private val chosenModel = MutableStateFlow(ModelSetManager.getInstance().getModelId(ModelSlot.Chat))
  /**
   * The message of the last failed event; handleEvent resets it to null before each event runs.
   */
  private val failure = MutableStateFlow<String?>(null)
  /** The ACP agents of acp.json, offered beside the built-in agent for a new conversation. */
  private val acpAgents = MutableStateFlow<List<AgentDescriptor>>(emptyList())
  /** The conversations the user has seen: each one's modification time when it was last presented. */
  private val presented = MutableStateFlow<Map<String, Long>>(emptyMap())

  private val _uiState = MutableStateFlow<TrajectoryUiState>(TrajectoryUiState.Initializing)
  val uiState: StateFlow<TrajectoryUiState> = _uiState.asStateFlow()

  init {
    scope.launch {
      // A selected id that is not in the loaded list gives a timeline with no current
      // conversation, not an error.
      combine(manager.conversationsState, selectedId, onboarding(), ::Triple)
        .flatMapLatest { (conversations, selected, onboarding) ->
          if (onboarding != null) flowOf(TrajectoryUiState.Onboarding(onboarding))
          else if (conversations !is ConversationsState.Loaded) flowOf(TrajectoryUiState.Initializing)
          else timeline(conversations.conversations, conversations.conversations.firstOrNull { it.id == selected })
        }
        .collect { _uiState.value = it }
    }
    // acp.json is read again as the conversations change, so a newly installed agent is offered.
    scope.launch {
      manager.conversationsState.collect {
        // A failure to read the agents empties the list instead of ending this collector.
        acpAgents.value = runCatching { AcpConversationManager.getInstance(project).getAvailableAgents() }.getOrDefault(emptyList())
      }
    }
    // Opens on the newest conversation once they are loaded.
    scope.launch {
      // The cast holds because first returns only a value matching its predicate; the coroutine
      // suspends until loading completes.
      val loaded = manager.conversationsState.first { it is ConversationsState.Loaded } as ConversationsState.Loaded
      // Runs only if nothing was selected meanwhile, so a choice made during loading is kept; an
      // empty list leaves the selection null.
      if (selectedId.value == null) loaded.conversations.firstOrNull()?.let { select(it.id) }
    }
  }

  /** The onboarding of the first model provider that needs it, while one does. */
  private fun onboarding(): Flow<OnboardingUiState?> =
    ModelApiProvider.EP_NAME.extensionList.map { it.state }.takeIf { it.isNotEmpty() }?.let { states ->
      // The account's licence offer takes a business onboarding on from its Cloud project to the licence.
      combine(states + StudioModelsOnboardingController.getInstance().licenseOffer) { all ->
        all.filterIsInstance<ModelApiProviderState.OnboardingRequired>().firstOrNull()?.let(::onboardingUiStateOf)
      }
    } ?: flowOf(null)

  private fun timeline(conversations: List<ManagedConversation>, current: ManagedConversation?): Flow<TrajectoryUiState> {
    // Combine over an empty list of flows completes without emitting, which would stall the outer
    // combine, so an empty list gets a single empty value instead.
    val metadata = combine(conversations.map { it.metadata }) { it.toList() }.takeIf { conversations.isNotEmpty() } ?: flowOf(emptyList())
    // While a step of the progress UI runs, the state is shown again each second so its elapsed time advances.
    val state =
      current?.state?.flatMapLatest { s ->
        val running = (s.progressUI as? ProgressUI.Active)?.orderedSteps?.any { it.status == ProgressUI.ProgressUIStep.StepStatus.RUNNING } == true
        // Each second the same state object is sent again; the view still changes because
        // buildTimeline stamps the progress UI with the current time. The loop ends only when a
        // new state arrives and flatMapLatest cancels it.
        if (running) flow { while (true) { emit(s); delay(1_000) } } else flowOf(s)
      } ?: flowOf(null)
    // The global permission mode is observed too, so a new conversation's mode control follows it.
    val modelAndMode = combine(chosenModel, PermissionModeSettings.getInstance().modeFlow) { model, _ -> model }
    // The typed combine takes at most five flows, so failure, agents and seen times travel as one
    // Triple, destructured in the lambda.
    return combine(metadata, state, modelAndMode, focusRequests, combine(failure, acpAgents, presented, ::Triple)) { all, conversationState, model, focus, (message, agents, seen) ->
      buildTimeline(all, conversationState, model, focus, message, agents, seen)
    }
  }

  private fun buildTimeline(
    all: List<ConversationMetadata>,
    state: ConversationState?,
    chosen: ModelId?,
    focusRequestCount: Int,
    message: String?,
    agents: List<AgentDescriptor> = emptyList(),
    seen: Map<String, Long> = emptyMap(),
  ): TrajectoryUiState.Timeline {
    val current = state?.metadata
    // Models are read again each time the state is built, so the picker follows providers as their
    // models change.
    val models = ModelApiProvider.getAvailableModels().map { ModelPickerItem(ModelId.getId(it.config), it.config.displayName) }
    // The conversation's own model wins; the picker's choice applies only when that is absent or
    // nothing is selected.
    val modelId = current?.modelId ?: chosen
    val status = current?.status
    // Only the first pending permission request is shown; the others are not shown while it is
    // pending.
    val approval =
      state?.pendingUserRequests?.values?.filterIsInstance<PermissionUserRequest>()?.firstOrNull()
        ?.let { PermissionsApprovalUiState.AwaitingApproval(it) } ?: PermissionsApprovalUiState.NothingToApprove
    // Another question of the agent takes the query box's place while it waits for its answer.
    val asked =
      when (val request = state?.pendingUserRequests?.values?.firstOrNull { it !is PermissionUserRequest }) {
        is AskUserRequest -> UserInputAreaUiState.AskUser(request)
        is ElicitationFormRequest -> UserInputAreaUiState.Elicitation(request)
        is AuthMethodRequest -> UserInputAreaUiState.AuthMethodSelector(request)
        else -> UserInputAreaUiState.QueryBox
      }
    // Two independent banners, one for no available model and one for the last failure; either,
    // both or neither may show.
    val banners =
      listOfNotNull(
        BannerUiState("No model is available.", Severity.ERROR).takeIf { models.isEmpty() },
        message?.let { BannerUiState(it, Severity.ERROR) },
      )
    // A seen conversation that another one's run has answered since, while it was not shown.
    val unread = all.filter { it.id != current?.id && it.status != ConversationStatus.RUNNING && (seen[it.id] ?: Long.MAX_VALUE) < it.timestamps.lastModificationTime }
    // Example of the unread rule: a conversation presented at modification time 100, now modified
    // at 250, not running and not current, is unread. One never presented takes the MAX_VALUE
    // default and is never unread. isGenerating also covers WAITING_FOR_USER. A pending permission
    // request takes the input area ahead of any other question.
    return TrajectoryUiState.Timeline(
      topBarState =
        TopBarUiState(
          title = current?.title,
          conversations = all.map { ConversationListItemUiState(it.id, it.title ?: "New conversation", it.status, it.id == current?.id, it in unread) },
          attentionStatus = status,
          hasUnreadResponses = unread.isNotEmpty(),
          acpAgents = agents,
        ),
      timelineState =
        TimelineUiState(
          selectedConversationId = current?.id,
          steps = state?.trajectory?.steps.orEmpty(),
          focusRequestCount = focusRequestCount,
          isGenerating = status == ConversationStatus.RUNNING || status == ConversationStatus.WAITING_FOR_USER,
        ),
      banners = banners,
      contextUsageState = ContextUsageUiState(state?.trajectory?.steps?.filterIsInstance<ModelResponseStep>()?.lastOrNull()?.modelUsage?.totalTokens),
      modelPickerState = ModelPickerUiState(models.firstOrNull { it.id == modelId } ?: models.firstOrNull(), models, models.isNotEmpty()),
      queryBoxState = queryBoxState,
      permissionModeUiState =
        PermissionModeUiState(current?.permissionMode ?: PermissionModeSettings.getInstance().modeFlow.value, isVisible = true, isEnabled = true),
      permissionsApprovalState = approval,
      progressUiState = (state?.progressUI as? ProgressUI.Active)?.let { ProgressUIState.Active(it.toUiState(), System.currentTimeMillis()) } ?: ProgressUIState.NotAvailable,
      userInputAreaUiState = if (approval is PermissionsApprovalUiState.AwaitingApproval) UserInputAreaUiState.PermissionRequest(approval) else asked,
    )
  }

  /**
   * Null when nothing is selected or the manager no longer knows the id.
   */
  private fun current(): ManagedConversation? = selectedId.value?.let { manager.getConversation(it) }

  /**
   * Returns at once; events run concurrently, so they may finish in a different order from the one
   * they were sent in.
   */
  fun handleEvent(event: TrajectoryEvent) {
    scope.launch {
      try {
        failure.value = null
        handle(event)
      } catch (e: Exception) {
        // Cancellation is rethrown so that a cancelled scope stops the coroutine instead of
        // showing a banner.
        if (e is kotlinx.coroutines.CancellationException) throw e
        this@TrajectoryController.thisLogger().warn("Chat event $event failed", e)
        failure.value = e.message ?: e.toString()
      }
    }
  }

  private suspend fun handle(event: TrajectoryEvent) {
    when (event) {
      is TrajectoryEvent.SubmitQuery -> submit(event.query)
      // This and the other current() calls do nothing when no conversation is selected.
      TrajectoryEvent.StopGeneration -> current()?.stop()
      is TrajectoryEvent.ModelPicker ->
        when (val pick = event.event) {
          is ModelPickerEvent.SelectModel -> {
            // The pick goes to three places: this controller's choice, the application-wide Chat
            // slot, and the selected conversation, if any, with a default run and generation
            // config.
            chosenModel.value = pick.id
            ModelSetManager.getInstance().setModelId(ModelSlot.Chat, pick.id)
            current()?.configureWith(pick.id, RunConfig(), GenerationConfig.defaultForAgent())
          }
        }
      is TrajectoryEvent.PermissionModeSelected -> setPermissionMode(event.mode)
      is TrajectoryEvent.PermissionsApproval ->
        when (val approval = event.event) {
          is PermissionsApprovalEvent.OptionSelected -> approval.request.respond(approval.option)
        }
      TrajectoryEvent.DismissProgressUI -> current()?.let { ProgressUIService.getInstance(project).dismissProgressUI(it.id) }
      is TrajectoryEvent.QueryBox -> handleQueryBoxEvent(project, queryBoxState, event.event)
      TrajectoryEvent.NewConversation -> select(manager.createConversation().id)
      is TrajectoryEvent.NewAcpConversation ->
        select(AcpConversationManager.getInstance(project).createConversation(AcpProcessManager.createAgentDescriptor(event.agentId)).id)
      is TrajectoryEvent.SelectConversation -> select(event.conversationId)
      is TrajectoryEvent.RenameConversation -> manager.getConversation(event.conversationId)?.rename(event.title)
      is TrajectoryEvent.DeleteConversation -> {
        manager.deleteConversation(event.conversationId)
        // If the deleted conversation was shown, the first loaded one is selected; with none left
        // the selection becomes null, which means a new conversation.
        if (selectedId.value == event.conversationId) select(manager.loadedConversations().firstOrNull()?.id)
      }
      is TrajectoryEvent.ExportConversation -> {
        // A missing conversation or a bundle the manager does not produce ends the export without
        // writing a file.
        val conversation = manager.getConversation(event.conversationId) ?: return
        val bundle = manager.saveConversationBundle(conversation) ?: return
        // The write runs on the IO dispatcher; if it throws, handleEvent shows the message as a
        // banner.
        withContext(Dispatchers.IO) { Files.writeString(event.target, bundle) }
      }
      is TrajectoryEvent.ImportConversation -> {
        val bundle = withContext(Dispatchers.IO) { Files.readString(event.source) }
        // Unlike export, a failed import raises an error, so the banner names the source file.
        manager.importConversationBundle(bundle)?.let { select(it.id) } ?: error("Cannot import ${event.source}")
      }
      is TrajectoryEvent.AskUserSubmitted -> answer<AskUserRequest>(event.choices)
      is TrajectoryEvent.ElicitationSubmitted -> answer<ElicitationFormRequest>(ElicitationFormResult.Submitted(event.values))
      TrajectoryEvent.ElicitationCancelled -> answer<ElicitationFormRequest>(ElicitationFormResult.Cancelled)
      is TrajectoryEvent.AuthMethodSelected -> answer<AuthMethodRequest>(event.methodId) { it.agentId == event.agentId }
      // A blank method is no choice: the sign-in is cancelled.
      is TrajectoryEvent.AuthMethodCancelled -> answer<AuthMethodRequest>("") { it.agentId == event.agentId }
      is TrajectoryEvent.OpenImageAttachmentPreview -> navigateToPath(project, event.path.toString())
      is TrajectoryEvent.OnboardingStepDone -> performOnboardingStep(event)
      // The task-progress sidebar opens beside the timeline: the tool window grows by its width, and shrinks back.
      is TrajectoryEvent.ResizeToolWindow ->
        withContext(Dispatchers.EDT) {
          (ToolWindowManager.getInstance(project).getToolWindow(AgentNotificationService.TOOL_WINDOW_ID) as? ToolWindowEx)
            ?.stretchWidth(JBUIScale.scale(event.widthDeltaDp))
        }
      // The conversation's responses so far are seen.
      is TrajectoryEvent.ConversationPresented ->
        manager.getConversation(event.conversationId)?.let { c -> presented.update { it + (c.id to c.metadata.value.timestamps.lastModificationTime) } }
      is TrajectoryEvent.OnboardingPresented -> thisLogger().info("Onboarding of ${event.providerId} presented: ${event.state}")
      is TrajectoryEvent.CompletionPopup ->
        when (val picked = event.event) {
          is CompletionPopupEvent.SlashCommandSelected -> {
            // The slash command replaces any typed text and leaves a trailing space for arguments;
            // the focus counter returns the caret to the box.
            queryBoxState.textFieldState.setTextAndPlaceCursorAtEnd("/${picked.name} ")
            focusRequests.value++
          }
        }
      TrajectoryEvent.Compress -> current()?.compress()
    }
  }

  private suspend fun submit(query: String?) {
    // A null query means the text comes from the query box, which is then cleared; an explicit
    // query leaves the box untouched.
    val text = query ?: queryBoxState.text
    // An empty query is not sent.
    if (text.isBlank()) return
    if (query == null) queryBoxState.clear()
    // Without a selection, a conversation is created and selected before the query is sent.
    val conversation = current() ?: manager.createConversation().also { select(it.id) }
    // The model is taken from the conversation first, then this controller's choice, then the Chat
    // slot, which falls back to the first available model; with none, the error becomes the
    // banner.
    val modelId = conversation.metadata.value.modelId ?: chosenModel.value ?: ModelSetManager.getInstance().getModelId(ModelSlot.Chat) ?: error("No model is available.")
    // Configured before every query, so the conversation uses the resolved model each time.
    conversation.configureWith(modelId, RunConfig(), GenerationConfig.defaultForAgent())
    val (blobs, payloads) = queryBoxState.takeAttachments(conversation)
    conversation.submitUserQuery(text, blobs, payloads)
  }

  /** Answers the selected conversation's pending request of type [R] that [which] picks. */
  private inline fun <reified R : UserRequest<*>> answer(response: Any?, which: (R) -> Boolean = { true }) {
    val conversation = current() ?: return
    // Nothing happens if nothing is selected or no pending request matches; only the first match
    // in the map's iteration order is answered.
    val key = conversation.state.value.pendingUserRequests.entries.firstOrNull { (_, r) -> r is R && which(r) }?.key ?: return
    conversation.respondToUserRequest(key, response)
  }

  private suspend fun setPermissionMode(mode: PermissionMode) {
    val conversation = current()
    // With nothing selected, the global default changes, and the timeline's mode control follows
    // it through the observed mode flow.
    if (conversation != null) conversation.setPermissionMode(mode) else PermissionModeSettings.getInstance().modeFlow.value = mode
  }

  private fun select(id: String?) {
    // Every selection, even of the same id, bumps focus; only a changed id reaches the combine in
    // init.
    selectedId.value = id
    focusRequests.value++
  }

  /**
   * Empty while the conversations are still loading.
   */
  private fun ConversationManager.loadedConversations(): List<ManagedConversation> =
    (conversationsState.value as? ConversationsState.Loaded)?.conversations.orEmpty()

  companion object {
    fun getInstance(project: Project): TrajectoryController = project.getService(TrajectoryController::class.java)
  }
}
