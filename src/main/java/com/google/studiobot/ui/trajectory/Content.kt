/*
 * Renders a conversation's steps as a scrolling list, once as the chat timeline and once as a
 * history preview built from timeline items. Each list scrolls back to the bottom whenever its
 * entry count or its last entry changes. Every step goes to the private StepView, which chooses a
 * look by the step's type: user queries as right-aligned bubbles, model responses as selectable
 * Markdown, tool calls through the ToolPresenterStore, and user logs in a severity colour. Context
 * steps, and any step type StepView does not match, draw nothing.
 */
package com.google.studiobot.ui.trajectory

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.timeline.messages.CustomDiffBlockRenderer
import com.google.studiobot.agentsdk.trajectory.ContextStep
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.Severity
import com.google.studiobot.agentsdk.trajectory.Step
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.agentsdk.trajectory.UserLogStep
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.ui.TimelineItemUiState
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.TrajectoryUiState
import com.google.studiobot.ui.api.ToolPresenterStore
import com.google.studiobot.ui.components.BotCircularProgressIndicator
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.markdown.rendering.MarkdownStyling
import org.jetbrains.jewel.ui.component.InfoText
import org.jetbrains.jewel.ui.component.Text

/** The timeline: the selected conversation's steps; context steps are not shown. */
@Composable
fun Content(
  state: TrajectoryUiState.Timeline,
  toolPresenterStore: ToolPresenterStore,
  onSubmit: (String) -> Unit,
  onEvent: (TrajectoryEvent) -> Unit,
  modifier: Modifier = Modifier,
) {
  // Filtering happens before the list is built, so the scroll index and the empty check count
  // visible steps only. A timeline made only of context steps shows the empty hint.
  val steps = state.timelineState.steps.filter { it !is ContextStep }
  val listState = rememberLazyListState()
  // Follows the newest step, also while its text streams in.
  LaunchedEffect(steps.size, steps.lastOrNull()) {
    // An offset of Int.MAX_VALUE asks for the far end of the last item, so a tall last step is
    // shown from its bottom rather than its top; the list scrolls only as far as its content
    // allows.
    if (steps.isNotEmpty()) listState.scrollToItem(steps.lastIndex, Int.MAX_VALUE)
  }
  Box(modifier.fillMaxWidth().testTag("trajectory.timeline.content"), contentAlignment = Alignment.TopCenter) {
    // The hint is drawn over the list in the same Box instead of replacing it, so the list and its
    // scroll state stay composed when the first step arrives.
    if (steps.isEmpty()) {
      InfoText("Ask the agent about your project.", Modifier.align(Alignment.Center))
    }
    LazyColumn(
      state = listState,
      modifier = Modifier.widthIn(max = StudioBotComposeUi.Timeline.maxWidth).fillMaxWidth(),
      contentPadding = PaddingValues(12.dp),
      verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
      // Keys are step ids, so they must be unique within the list. They let each step keep its
      // remembered state, such as a response's measured width, as the list grows.
      items(steps, key = { it.id }) { step -> StepView(step, toolPresenterStore) }
    }
  }
}

/** A conversation's timeline drawn outside the chat window (a preview): its steps, and the progress while generating. */
@Composable
fun ChatHistoryView(
  timelineItems: List<TimelineItemUiState>,
  isGenerating: Boolean,
  toolPresenterStore: ToolPresenterStore,
  onMessageFeedback: (Boolean) -> Unit,
  modifier: Modifier = Modifier,
  isChatAtBottom: Boolean = true,
) {
  val listState = rememberLazyListState()
  // This follows the bottom by the same rule as the timeline, but its indexes count every item,
  // context steps and the footer included.
  LaunchedEffect(timelineItems.size, timelineItems.lastOrNull()) {
    if (timelineItems.isNotEmpty()) listState.scrollToItem(timelineItems.lastIndex, Int.MAX_VALUE)
  }
  LazyColumn(state = listState, modifier = modifier.testTag("chat.history"), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
    // Items have no keys, so remembered state inside a step follows its position rather than its
    // identity. The footer's spinner shows if either the footer item or the isGenerating argument
    // says generation is running.
    items(timelineItems) { item ->
      when (item) {
        is TimelineItemUiState.StepItem -> if (item.step !is ContextStep) StepView(item.step, toolPresenterStore)
        is TimelineItemUiState.Footer -> if (item.isGenerating || isGenerating) BotCircularProgressIndicator(Modifier.size(16.dp))
      }
    }
  }
}

/**
 * Reads the theme's global colours once per call and shares them between the query bubble's
 * background and the log text colours.
 */
@Composable
private fun StepView(step: Step, toolPresenterStore: ToolPresenterStore) {
  val colors = JewelTheme.globalColors
  when (step) {
    is UserQueryStep ->
      Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
        Text(
          step.text,
          Modifier.testTag("trajectory.step.userQuery")
            .background(colors.panelBackground, RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 6.dp),
        )
      }
    is ModelResponseStep ->
      Column(Modifier.fillMaxWidth().testTag("trajectory.step.modelResponse")) {
        // A thought that is null, empty or only whitespace is skipped.
        step.thought?.takeIf { it.isNotBlank() }?.let { InfoText(it) }
        val text = step.text
        // The width starts at 0 and is then updated from the Markdown's measured size. The
        // renderer is given this same state object, so it sees each newly measured width without
        // being recreated.
        val width = remember { mutableIntStateOf(0) }
        // Remembered without keys, so one renderer serves the step for as long as its item stays
        // composed.
        val renderer = remember { CustomDiffBlockRenderer(false, MarkdownStyling(), width) }
        // A response with text always shows the Markdown. With no text, a spinner appears only
        // while the step is RUNNING, and a finished empty response shows just its thought, if any.
        if (!text.isNullOrEmpty()) Markdown(text, Modifier.onSizeChanged { width.intValue = it.width }, selectable = true, blockRenderer = renderer)
        else if (step.status == StepStatus.RUNNING) BotCircularProgressIndicator(Modifier.size(16.dp))
      }
    is ToolCallStep ->
      Column(Modifier.fillMaxWidth().testTag("trajectory.step.toolCall")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
          // A final status other than DONE shows the cross; a status that is not final shows the
          // small spinner instead.
          if (step.status.isFinalState) Text(if (step.status == StepStatus.DONE) "✓" else "✕")
          else BotCircularProgressIndicator(Modifier.size(12.dp))
          Spacer(Modifier.width(6.dp))
          // Titles longer than two lines are cut off.
          Text(toolPresenterStore.title(step), maxLines = 2)
        }
        // When the store has a presenter for the step, it replaces the plain details text; if
        // there is neither a presenter nor details, only the title row shows.
        val presenter = toolPresenterStore.presenter(step)
        if (presenter != null) {
          // After the composition, so the presenter's own state changes outside it.
          SideEffect { toolPresenterStore.update(step) }
          presenter.Content(Modifier.padding(start = 18.dp))
        }
        else toolPresenterStore.details(step)?.let { InfoText(it, Modifier.padding(start = 18.dp)) }
      }
    is UserLogStep ->
      Text(
        step.message,
        Modifier.testTag("trajectory.step.userLog"),
        color =
          when (step.severity) {
            // Maps log severities to the theme's error, warning and info text colours. The when is
            // used as an expression, so it must cover every Severity value.
            Severity.ERROR -> colors.text.error
            Severity.WARNING -> colors.text.warning
            Severity.INFO -> colors.text.info
          },
      )
    else -> {}
  }
}
