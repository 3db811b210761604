/*
 * Renders the input region of the timeline by choosing one of five panels from the current
 * UserInputAreaUiState and cross-fading between them. Every panel reports user actions by wrapping
 * them in TrajectoryEvent values and passing them to the single onEvent callback, and each cancel
 * path ends with StopGeneration. UserInputAreaContainer draws a shared rounded background and then
 * either a focus outline or a plain border around whichever panel is shown. The query box reports
 * its focus back through onFocusChanged into local state, and that state drives the choice of
 * outline.
 */
package com.google.studiobot.ui.querybox

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi.Timeline
import com.google.studiobot.ui.ModelPickerUiState
import com.google.studiobot.ui.PermissionModeUiState
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.UserInputAreaUiState
import com.google.studiobot.ui.tools.AskUserPanel
import com.google.studiobot.ui.tools.AuthMethodSelectorPanel
import com.google.studiobot.ui.tools.ElicitationFormPanel
import com.google.studiobot.ui.trajectory.PermissionApprovalPanel
import org.jetbrains.jewel.foundation.Stroke
import org.jetbrains.jewel.ui.focusOutline

/**
 * View for taking the user's input, whether that's a query, prompt, or tool interaction.
 */
@Composable
fun UserInputArea(
  queryBoxState: QueryBoxState,
  userInputAreaUiState: UserInputAreaUiState,
  modelPickerState: ModelPickerUiState,
  permissionModeUiState: PermissionModeUiState,
  isGenerating: Boolean,
  enabled: Boolean,
  focusRequester: FocusRequester,
  onEvent: (TrajectoryEvent) -> Unit,
  changesDrawer: @Composable () -> Unit,
  modifier: Modifier = Modifier,
) {
  // Set only by the query box's onFocusChanged callback and remembered across panel switches, so
  // it holds the last focus value the query box reported.
  var isTextAreaFocused by remember { mutableStateOf(false) }

  // Request focus on the text area when the query box is introduced.
  LaunchedEffect(userInputAreaUiState) {
    // The effect is keyed on the whole state value, so it restarts whenever that value changes by
    // equality, not only when the panel type changes. Focus is requested only when the new value
    // is QueryBox, for example after an ask-user panel has been answered.
    if (userInputAreaUiState is UserInputAreaUiState.QueryBox) {
      focusRequester.requestFocus()
    }
  }

  // The four non-query panels always count as focused, so the outline shows while they wait for
  // the user. The query box gets the outline only while its text area reports focus.
  UserInputAreaContainer(
    isFocused =
      isTextAreaFocused ||
        userInputAreaUiState is UserInputAreaUiState.AskUser ||
        userInputAreaUiState is UserInputAreaUiState.Elicitation ||
        userInputAreaUiState is UserInputAreaUiState.AuthMethodSelector ||
        userInputAreaUiState is UserInputAreaUiState.PermissionRequest,
    modifier = modifier,
  ) {
    // The new panel fades in over 220 ms after a 90 ms delay, while the old one fades out in 90
    // ms, so the two barely overlap. SizeTransform with clip = false lets the container resize
    // without cutting off content mid-change. Branches read uiState rather than
    // userInputAreaUiState, so an outgoing panel keeps rendering its own data.
    AnimatedContent(
      targetState = userInputAreaUiState,
      transitionSpec = {
        fadeIn(animationSpec = tween(220, delayMillis = 90)) togetherWith
          fadeOut(animationSpec = tween(90)) using
          SizeTransform(clip = false)
      },
      label = "QueryBoxReplacementTransition",
    ) { uiState ->
      when (uiState) {
        is UserInputAreaUiState.QueryBox -> {
          // A stop action is supplied only while generating; otherwise null is passed.
          val onStop: (() -> Unit)? =
            if (isGenerating) {
              { onEvent(TrajectoryEvent.StopGeneration) }
            } else {
              null
            }

          // Paste goes through queryBoxState.performPaste, which is handed a callback that
          // forwards any resulting QueryBoxEvent wrapped as a TrajectoryEvent.
          QueryBox(
            state = queryBoxState,
            focusRequester = focusRequester,
            onSubmit = { onEvent(TrajectoryEvent.SubmitQuery()) },
            onStop = onStop,
            onAttachPhotos = { onEvent(TrajectoryEvent.QueryBox(QueryBoxEvent.Attach)) },
            onPasteContent = { queryBoxState.performPaste { onEvent(TrajectoryEvent.QueryBox(it)) } },
            modelPickerState = modelPickerState,
            onModelPickerEvent = { onEvent(TrajectoryEvent.ModelPicker(it)) },
            onCompletionPopupEvent = { onEvent(TrajectoryEvent.CompletionPopup(it)) },
            onQueryBoxEvent = { onEvent(TrajectoryEvent.QueryBox(it)) },
            onOpenImageAttachmentPreview = {
              onEvent(TrajectoryEvent.OpenImageAttachmentPreview(it))
            },
            changesDrawer = changesDrawer,
            permissionModeUiState = permissionModeUiState,
            onPermissionModeEvent = { onEvent(it) },
            onFocusChanged = { isTextAreaFocused = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
          )
        }
        is UserInputAreaUiState.AskUser -> {
          // Cancel here sends only StopGeneration, whereas the elicitation and auth panels first
          // send their own cancel event.
          AskUserPanel(
            userRequest = uiState.userRequest,
            onSubmit = { choices -> onEvent(TrajectoryEvent.AskUserSubmitted(choices)) },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            onCancel = { onEvent(TrajectoryEvent.StopGeneration) },
          )
        }
        is UserInputAreaUiState.Elicitation -> {
          // ElicitationCancelled is dispatched before StopGeneration, so handlers see the
          // cancellation ahead of the stop.
          ElicitationFormPanel(
            userRequest = uiState.userRequest,
            onSubmit = { values -> onEvent(TrajectoryEvent.ElicitationSubmitted(values)) },
            onCancel = {
              onEvent(TrajectoryEvent.ElicitationCancelled)
              onEvent(TrajectoryEvent.StopGeneration)
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
          )
        }
        is UserInputAreaUiState.AuthMethodSelector -> {
          // The agentId is read from the request held by this branch's uiState, which ties both
          // selection and cancel to the agent that made the request.
          AuthMethodSelectorPanel(
            userRequest = uiState.userRequest,
            onMethodSelected = { methodId ->
              onEvent(TrajectoryEvent.AuthMethodSelected(uiState.userRequest.agentId, methodId))
            },
            onCancel = {
              onEvent(TrajectoryEvent.AuthMethodCancelled(uiState.userRequest.agentId))
              onEvent(TrajectoryEvent.StopGeneration)
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
          )
        }
        is UserInputAreaUiState.PermissionRequest -> {
          // Approval decisions are wrapped in PermissionsApproval, and cancel only stops
          // generation.
          PermissionApprovalPanel(
            permissionsApprovalUiState = uiState.permissionsApprovalUiState,
            onEvent = { event -> onEvent(TrajectoryEvent.PermissionsApproval(event)) },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            onCancel = { onEvent(TrajectoryEvent.StopGeneration) },
          )
        }
      }
    }
  }
}

@Composable
private fun UserInputAreaContainer(
  isFocused: Boolean,
  modifier: Modifier = Modifier,
  content: @Composable () -> Unit,
) {
  // The background and both border variants share this 12 dp shape, so their corners line up.
  val borderCornerRadius = 12.dp
  val shape = RoundedCornerShape(borderCornerRadius)
  // When focused, Jewel's focusOutline is drawn with center stroke alignment; otherwise a plain
  // border uses the width and colour from the timeline theme.
  val borderModifier =
    if (isFocused) {
      Modifier.focusOutline(
        focused = true,
        shape = shape,
        alignment = Stroke.Alignment.Center,
      )
    } else {
      Modifier.border(
        width = Timeline.UserInputArea.borderWidth,
        color = Timeline.UserInputArea.borderColor,
        shape = shape,
      )
    }

  // The test tag and background go on the caller's modifier, so callers can size and place the
  // container while its look stays fixed.
  Box(
    modifier
      .testTag("trajectory.timeline.content.userInputArea.root")
      .background(Timeline.UserInputArea.background, shape = shape)
  ) {
    content()
    // The border is drawn in a sibling Box after the content, so it paints on top of the panel.
    // matchParentSize lets it take the container's size without changing how the container is
    // measured.
    Box(Modifier.matchParentSize().then(borderModifier))
  }
}
