/*
 * Compose status screens for a change review: not started, initial analysis running, finished with
 * an error, and cancelled. The analysis, error and cancelled views pass their values to
 * CenteredStatusLayout. That layout stacks a spinner and status row, an optional conversation
 * preview and an optional action button in a centered column on the tool-window background.
 * ConversationPreviewPanel shows the chat timeline inside a bordered box with a transparent
 * overlay on top, so hovering changes the border and clicking calls back to open the conversation
 * in the tool window. Everything is driven by parameters; the only remembered state is the code
 * highlighter and the hover interaction source.
 */
package com.google.tools.aiplugin.editor.changereview.editor.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.google.studiobot.ui.TimelineItemUiState
import com.google.studiobot.ui.api.ToolPresenterStore
import com.google.studiobot.ui.trajectory.ChatHistoryView
import com.google.tools.aiplugin.editor.changereview.ChangeReviewBundle
import com.google.tools.aiplugin.editor.changereview.session.ReviewGenerationProgress
import com.google.tools.aiplugin.editor.changereview.session.getStatusText
import com.intellij.openapi.project.Project
import org.jetbrains.jewel.bridge.code.highlighting.CodeHighlighterFactory
import org.jetbrains.jewel.foundation.code.highlighting.LocalCodeHighlighter
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.CircularProgressIndicatorBig
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.typography

/**
 * Builds the same centered box and column as CenteredStatusLayout directly instead of calling it,
 * with a fixed prompt and a button that starts a review.
 */
@Composable
fun NotStartedView(isNextReviewRunnable: Boolean, onTriggerReview: () -> Unit) {
  Box(
    modifier =
      Modifier.fillMaxSize().background(JewelTheme.globalColors.toolwindowBackground)
  ) {
    Column(
      modifier = Modifier.padding(16.dp).fillMaxSize(),
      verticalArrangement = Arrangement.Center,
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      Text(
        text = ChangeReviewBundle.message("change.review.not.started.message"),
        color = JewelTheme.globalColors.text.info,
        style = JewelTheme.typography.h2TextStyle,
      )
      Spacer(Modifier.height(16.dp))
      // The button is disabled while isNextReviewRunnable is false, so onTriggerReview cannot be
      // fired from here in that state.
      DefaultButton(
        onClick = onTriggerReview,
        enabled = isNextReviewRunnable,
      ) {
        Text(ChangeReviewBundle.message("change.review.action.review.current"))
      }
    }
  }
}

/**
 * Shows the spinner with the analysis status text and subtext, and optionally the live
 * conversation; there is no action button, so the user cannot trigger anything from this view.
 */
@Composable
fun InitialAnalysisView(
  project: Project,
  toolPresenterStore: ToolPresenterStore,
  progressStatus: ReviewGenerationProgress.INITIAL_ANALYSIS,
  isGenerating: Boolean,
  timelineItemUiStates: List<TimelineItemUiState>,
  showConversationPreview: Boolean = true,
  onOpenConversationInToolWindow: () -> Unit,
) {
  // When showConversationPreview is false, previewContent is null, so CenteredStatusLayout skips
  // both the preview and the 32dp gap above it.
  CenteredStatusLayout(
    showProgress = true,
    statusText = progressStatus.getStatusText(),
    subtext = progressStatus.subtext,
    previewContent = if (showConversationPreview) {
      {
        ConversationPreviewPanel(
          project,
          isGenerating,
          toolPresenterStore,
          timelineItemUiStates,
          onOpenConversationInToolWindow
        )
      }
    } else null,
  )
}

/**
 * Same layout as InitialAnalysisView but with the spinner off and a retry button added below the
 * preview.
 */
@Composable
fun AnalysisErrorView(
  project: Project,
  toolPresenterStore: ToolPresenterStore,
  progressStatus: ReviewGenerationProgress.COMPLETE_WITH_ERROR,
  isGenerating: Boolean,
  timelineItemUiStates: List<TimelineItemUiState>,
  isNextReviewRunnable: Boolean,
  showConversationPreview: Boolean = true,
  onTriggerReview: () -> Unit,
  onOpenConversationInToolWindow: () -> Unit,
) {
  CenteredStatusLayout(
    showProgress = false,
    statusText = progressStatus.getStatusText(),
    subtext = progressStatus.subtext,
    previewContent = if (showConversationPreview) {
      {
        ConversationPreviewPanel(
          project,
          isGenerating,
          toolPresenterStore,
          timelineItemUiStates,
          onOpenConversationInToolWindow
        )
      }
    } else null,
    actionButton =  {
      DefaultButton(
        onClick = onTriggerReview,
        enabled = isNextReviewRunnable,
      ) {
        // Retry calls the same onTriggerReview as NotStartedView and is gated by the same
        // isNextReviewRunnable flag.
        Text(ChangeReviewBundle.message("change.review.action.retry"))
      }
    },
  )
}

/**
 * Only the cancelled status text is shown: no spinner, subtext, preview or button.
 */
@Composable
fun ReviewCancelledView() {
  CenteredStatusLayout(
    showProgress = false,
    statusText = ReviewGenerationProgress.CANCELLED.getStatusText(),
  )
}

/**
 * Vertical order is status row, then preview, then button. Each spacer is emitted only together
 * with its content, so a missing part leaves no stray gap.
 */
@Composable
private fun CenteredStatusLayout(
  showProgress: Boolean = false,
  statusText: String,
  subtext: String? = null,
  previewContent: @Composable (() -> Unit)? = null,
  actionButton: @Composable (() -> Unit)? = null,
) {
  Box(
    modifier =
      Modifier.fillMaxSize().background(JewelTheme.globalColors.toolwindowBackground)
  ) {
    Column(
      modifier = Modifier.padding(16.dp).fillMaxSize(),
      verticalArrangement = Arrangement.Center,
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      // showText is derived from the string. For example, an empty statusText with showProgress
      // false makes the row render nothing at all.
      SpinnerStatusSubtextLayout(showProgress, statusText.isNotEmpty(), statusText, subtext)

      if (previewContent != null) {
        Spacer(Modifier.height(32.dp))
        previewContent()
      }

      if (actionButton != null) {
        Spacer(Modifier.height(16.dp))
        actionButton()
      }
    }
  }
}

/**
 * Lays out an optional spinner to the left of a title and optional subtext, or renders nothing
 * when neither the spinner nor the text is shown.
 */
@Composable
private fun SpinnerStatusSubtextLayout(
  showProgress: Boolean,
  showText: Boolean,
  statusText: String,
  subtext: String?,
) {
  if (!showText && !showProgress) return
  Row(
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.Start,
  ) {
    if (showProgress) CircularProgressIndicatorBig()
    // The 8dp gap is added only when both the spinner and the text are present. With a single
    // element, there is no offset.
    if (showProgress && showText) Spacer(Modifier.width(8.dp))
    if (showText) {
      // The text is left-aligned when it sits beside the spinner and centered when it stands
      // alone.
      Column(
        horizontalAlignment = if (showProgress) Alignment.Start else Alignment.CenterHorizontally,
      ) {
        Text(
          text = statusText,
          color = JewelTheme.globalColors.text.info,
          style = JewelTheme.typography.h2TextStyle,
        )
        // Subtext appears only when it is non-null and non-empty, with a 4dp gap under the title.
        if (!subtext.isNullOrEmpty()) {
          Spacer(Modifier.height(4.dp))
          Text(
            text = subtext,
            color = JewelTheme.globalColors.text.info,
            style = JewelTheme.typography.regular,
          )
        }
      }
    }
  }
}

/**
 * Embeds ChatHistoryView as a preview whose whole area acts as one button that opens the
 * conversation in the tool window.
 */
@Composable
private fun ConversationPreviewPanel(
  project: Project,
  isGenerating: Boolean,
  toolPresenterStore: ToolPresenterStore,
  timelineItemUiStates: List<TimelineItemUiState>,
  onOpenConversationInToolWindow: () -> Unit,
) {
  // The highlighter is created once per project and rebuilt only if the project changes. It is
  // provided to ChatHistoryView through LocalCodeHighlighter below.
  val codeHighlighter = remember(project) {
    CodeHighlighterFactory.getInstance(project).createHighlighter()
  }

  // One interaction source is shared by hoverable and clickable on the overlay, so isHovered
  // follows the pointer over the overlay rather than over the chat itself.
  val interactionSource = remember { MutableInteractionSource() }
  val isHovered by interactionSource.collectIsHoveredAsState()

  // The border uses the focused outline color at full strength on hover and at 0.5 alpha
  // otherwise.
  val borderColor = if (isHovered) {
    JewelTheme.globalColors.outlines.focused
  } else {
    JewelTheme.globalColors.outlines.focused.copy(alpha = 0.5f)
  }
  val tooltipText = ChangeReviewBundle.message("change.review.conversation.move.to.tool.window")
  Tooltip(tooltip = { Text(tooltipText) }) {
    // The box takes 70% of the available width and height but is never smaller than 380 by 160 dp.
    // The border and clip use the same 6dp radius so the background does not bleed past the
    // rounded corners.
    Box(
      modifier = Modifier
        .fillMaxSize(fraction = 0.7f)
        .widthIn(min = 380.dp)
        .heightIn(min = 160.dp)
        .border(width = 1.dp, color = borderColor, shape = RoundedCornerShape(6.dp))
        .clip(RoundedCornerShape(6.dp))
        .background(JewelTheme.globalColors.panelBackground)
        .testTag("ConversationPreviewPanel")
    ) {
      CompositionLocalProvider(LocalCodeHighlighter provides codeHighlighter) {
        // The preview passes an empty feedback callback, so message feedback from here is ignored.
        ChatHistoryView(
          timelineItems = timelineItemUiStates,
          isGenerating = isGenerating,
          toolPresenterStore = toolPresenterStore,
          onMessageFeedback = {},
          modifier = Modifier.fillMaxSize(),
          isChatAtBottom = false,
        )
      }

      // Overlay on top of the preview that tracks hover and opens the conversation on click
      Box(
        modifier = Modifier
          .fillMaxSize()
          .hoverable(interactionSource)
          .pointerHoverIcon(PointerIcon.Hand)
          .clickable(
            interactionSource = interactionSource,
            indication = null,
          ) {
            // The overlay is the later child of the Box, so it draws above the chat and receives
            // the pointer first. With indication null, the border change is the only hover and
            // press feedback.
            onOpenConversationInToolWindow()
          }
      )
    }
  }
}
