/*
 * Renders the trajectory tool window by choosing one screen per TrajectoryUiState variant, with
 * the timeline variant building the main chat layout. In the timeline, the progress sidebar and
 * status bar appear only when the task-progress flag is on and the progress state is Active. The
 * expanded flag and width of that progress panel are held in saveable state and change only
 * through handleExpandedChange. That helper keeps the tool window size in step by emitting a
 * ResizeToolWindow event with a signed width. handleClose reuses it to collapse the panel before
 * sending the dismiss event.
 */
package com.google.studiobot.ui.trajectory

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.LocalStudioBotFlags
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.TrajectoryUiState
import com.google.studiobot.ui.api.ToolPresenterStore
import com.google.studiobot.ui.components.BotCircularProgressIndicator
import com.google.studiobot.ui.progressui.ProgressUIState
import com.google.studiobot.ui.querybox.UserInputArea
import com.google.studiobot.ui.trajectory.progressui.ProgressUISidebarWrapper
import com.google.studiobot.ui.trajectory.progressui.ProgressUIStatusBarWrapper

/**
 * Each state variant maps to one screen, and the caller's modifier is passed through so the caller
 * controls size and placement.
 */
@Composable
fun TrajectoryUi(
  state: TrajectoryUiState,
  toolPresenterStore: ToolPresenterStore,
  onEvent: (TrajectoryEvent) -> Unit,
  changesDrawer: @Composable (conversationId: String?) -> Unit,
  modifier: Modifier = Modifier,
) {
  when (state) {
    is TrajectoryUiState.Timeline ->
      Timeline(state, toolPresenterStore, onEvent, changesDrawer, modifier)

    is TrajectoryUiState.Initializing ->
      Box(contentAlignment = Alignment.Center, modifier = modifier.fillMaxSize()) {
        // While initializing, only a spinner is shown, centred in a box that fills all available
        // space.
        BotCircularProgressIndicator()
      }

    is TrajectoryUiState.Onboarding -> OnboardingScreen(state.onboardingUiState, onEvent, modifier)

    is TrajectoryUiState.ContextApproval ->
      ContextApprovalScreen(state, onEvent, modifier = modifier)

    is TrajectoryUiState.ConversationStoreLocked -> LockedScreen(onEvent, modifier)
  }
}

@Composable
private fun Timeline(
  state: TrajectoryUiState.Timeline,
  toolPresenterStore: ToolPresenterStore,
  onEvent: (TrajectoryEvent) -> Unit,
  changesDrawer: @Composable (conversationId: String?) -> Unit,
  modifier: Modifier = Modifier,
) {
  // The same FocusRequester survives recomposition and is handed to UserInputArea, so the effect
  // below can move focus into the query box.
  val focusRequester = remember { FocusRequester() }
  // Keyed on both values, so focus is requested again when the selected conversation changes or
  // when focusRequestCount is bumped, even if the same conversation stays selected.
  LaunchedEffect(
    state.timelineState.selectedConversationId,
    state.timelineState.focusRequestCount,
  ) {
    focusRequester.requestFocus()
  }

  // Signal conversation presented when a conversation is selected or generation stops
  val conversationId = state.timelineState.selectedConversationId
  val isGenerating = state.timelineState.isGenerating
  if (conversationId != null) {
    // Keyed on the id and isGenerating, so it fires on each new selection and again whenever
    // generation flips from true to false; while generating, nothing is sent.
    LaunchedEffect(conversationId, isGenerating) {
      if (!isGenerating) {
        onEvent(TrajectoryEvent.ConversationPresented(conversationId))
      }
    }
  }

  // rememberSaveable keeps the panel collapsed by default at 300 dp and restores both values after
  // the composable is recreated.
  val isProgressUIExpanded = rememberSaveable { mutableStateOf(false) }
  val progressUIWidth = rememberSaveable { mutableStateOf(300.dp) }
  // Collapse when the progress UI is no longer active
  LaunchedEffect(state.progressUiState) {
    // Any non-Active state collapses the panel; if it is already collapsed, handleExpandedChange
    // does nothing, so no resize event is sent.
    if (state.progressUiState !is ProgressUIState.Active) {
      handleExpandedChange(isProgressUIExpanded, progressUIWidth, onEvent, false)
    }
  }

  Column(modifier = modifier.fillMaxSize().testTag("trajectory.timeline")) {
    TopBar(state.topBarState, onEvent)
    Spacer(modifier = Modifier.height(8.dp))
    Row(modifier = Modifier.widthIn(min = 300.dp).fillMaxHeight()) {
      val isProgressUIEnabled = LocalStudioBotFlags.current.isTaskProgressUIEnabled
      // The safe cast gives null for every non-Active state, which hides both the sidebar and the
      // status bar below.
      val progressUIState = state.progressUiState as? ProgressUIState.Active
      if (isProgressUIEnabled && progressUIState != null) {
        ProgressUISidebarWrapper(
          uiState = progressUIState.summary,
          progressUICurrentTime = progressUIState.currentTimeMillis,
          isExpanded = isProgressUIExpanded.value,
          onExpandedChange = { handleExpandedChange(isProgressUIExpanded, progressUIWidth, onEvent, it) },
          progressUIWidth = progressUIWidth.value,
          onProgressUIWidthChange = { progressUIWidth.value = it },
        )
      }
      // weight(1f) gives this column the width left over after the sidebar, and Content's own
      // weight(1f) takes the height left after the banners, input area and footer.
      Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
        Content(
          state,
          toolPresenterStore,
          { onEvent(TrajectoryEvent.SubmitQuery(it)) },
          onEvent,
          modifier = Modifier.weight(1f),
        )
        state.banners.forEach { banner ->
          Banner(
            banner = banner,
            onEvent = onEvent,
            modifier =
              Modifier.widthIn(max = StudioBotComposeUi.Timeline.maxWidth)
                .fillMaxWidth()
                .align(Alignment.CenterHorizontally)
                .padding(StudioBotComposeUi.Timeline.QueryBox.padding),
          )
        }
        if (isProgressUIEnabled && progressUIState != null) {
          ProgressUIStatusBarWrapper(
            uiState = progressUIState.summary,
            progressUICurrentTime = progressUIState.currentTimeMillis,
            isExpanded = isProgressUIExpanded.value,
            onExpandedChange = { handleExpandedChange(isProgressUIExpanded, progressUIWidth, onEvent, it) },
            onClose = { handleClose(isProgressUIExpanded, onEvent, progressUIWidth) },
            modifier =
              Modifier.widthIn(max = StudioBotComposeUi.Timeline.maxWidth)
                .fillMaxWidth()
                .align(Alignment.CenterHorizontally)
                .padding(StudioBotComposeUi.Timeline.QueryBox.padding),
          )
        }
        UserInputArea(
          state.queryBoxState,
          state.userInputAreaUiState,
          state.modelPickerState,
          state.permissionModeUiState,
          isGenerating = state.timelineState.isGenerating,
          enabled = state.isEnabled,
          focusRequester,
          onEvent,
          { state.timelineState.selectedConversationId?.let { changesDrawer(it) } },
          modifier =
            Modifier.widthIn(max = StudioBotComposeUi.Timeline.maxWidth)
              .align(Alignment.CenterHorizontally)
              .padding(StudioBotComposeUi.Timeline.QueryBox.padding),
        )
        Row(
          modifier =
            Modifier
              .widthIn(max = StudioBotComposeUi.Timeline.maxWidth)
              .align(Alignment.CenterHorizontally)
              .heightIn(min = 18.dp)
              .padding(horizontal = 12.dp),
          horizontalArrangement = Arrangement.SpaceBetween,
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            TierBadgeTooltip(state.tierBadgeUiState, onEvent)
          }
          ContextUsageDisplayContainer(
            state = state.contextUsageState,
            onClick = { onEvent(TrajectoryEvent.Compress) },
          )
        }
        Spacer(modifier = Modifier.height(8.dp))
      }
    }
  }
}

/**
 * Acts only when the requested state differs from the current one, so repeated calls send at most
 * one resize event. When expanding, it sends the panel width as a positive number; when
 * collapsing, it sends that width as a negative number. For example, at 300 dp, expanding sends
 * 300 and collapsing sends -300.
 */
private fun handleExpandedChange(
  isProgressUIExpanded: MutableState<Boolean>,
  progressUIWidth: MutableState<Dp>,
  onEvent: (TrajectoryEvent) -> Unit,
  expanded: Boolean,
) {
  if (isProgressUIExpanded.value != expanded) {
    isProgressUIExpanded.value = expanded
    // The width in dp is a float, and toInt truncates it, so 250.7 dp becomes 250.
    val width = progressUIWidth.value.value.toInt()
    onEvent(
      TrajectoryEvent.ResizeToolWindow(
        if (expanded) width else -width
      )
    )
  }
}

/**
 * Collapses first, so the shrink event is sent before the panel is dismissed. DismissProgressUI is
 * sent whether or not the panel was expanded.
 */
private fun handleClose(
  isProgressUIExpanded: MutableState<Boolean>,
  onEvent: (TrajectoryEvent) -> Unit,
  progressUIWidth: MutableState<Dp>,
) {
  val isExpanded = isProgressUIExpanded.value
  if (isExpanded) {
    handleExpandedChange(isProgressUIExpanded, progressUIWidth, onEvent, false)
  }
  onEvent(TrajectoryEvent.DismissProgressUI)
}
