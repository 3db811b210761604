/*
 * Hosts a Compose change-review screen inside a Swing panel and chooses its body from the view
 * model's review generation progress. ChangeReviewComponent places a ComposePanel themed with
 * SwingBridgeTheme in its centre, and that panel renders ChangeReview. ChangeReview collects the
 * view model's state flows and stacks a toolbar, a divider, a body that depends on progress, and
 * an optional "generated by" footer. The summary, theme and complete states share MainReviewView.
 * That view shows the navigation pane and a draggable divider only in guided walkthrough mode, and
 * the content pane fills the remaining width.
 */
package com.google.tools.aiplugin.editor.changereview.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposePanel
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.android.studio.ml.bot.ui.compose.components.LocalProject
import com.google.tools.aiplugin.editor.changereview.ChangeReviewBundle
import com.google.tools.aiplugin.editor.changereview.agent.ChangeReviewAgentMode
import com.google.tools.aiplugin.editor.changereview.editor.components.ContentPane
import com.google.tools.aiplugin.editor.changereview.editor.components.NavigationPane
import com.google.tools.aiplugin.editor.changereview.editor.components.PaneDivider
import com.google.tools.aiplugin.editor.changereview.editor.components.AnalysisErrorView
import com.google.tools.aiplugin.editor.changereview.editor.components.InitialAnalysisView
import com.google.tools.aiplugin.editor.changereview.editor.components.NotStartedView
import com.google.tools.aiplugin.editor.changereview.editor.components.ReviewCancelledView
import com.google.tools.aiplugin.editor.changereview.editor.components.ChangeReviewTopToolbar
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.ChangeReviewViewModel
import com.google.tools.aiplugin.editor.changereview.session.ReviewGenerationProgress

import java.awt.BorderLayout
import javax.swing.JPanel
import org.jetbrains.jewel.bridge.theme.SwingBridgeTheme
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.Text

/** The editor's Swing component: [ChangeReview] in a Compose panel. */
class ChangeReviewComponent(viewModel: ChangeReviewViewModel) : JPanel(BorderLayout()) {
  init {
    // The panel fills the BorderLayout centre, so it resizes with the editor component that owns
    // it.
    add(ComposePanel().apply { setContent { SwingBridgeTheme { ChangeReview(viewModel) } } }, BorderLayout.CENTER)
  }
}

@Composable
fun ChangeReview(
  viewModel: ChangeReviewViewModel
) {
  // Descendants that read LocalProject receive the view model's project without passing it through
  // every call.
  CompositionLocalProvider(
    LocalProject provides viewModel.project
  ) {
    Box(
      modifier = Modifier.fillMaxSize().background(JewelTheme.globalColors.toolwindowBackground)
    ) {
      // Each collectAsState recomposes this scope whenever its flow emits, so the body switches
      // views as progress advances.
      val reviewGenerationProgress by viewModel.generationProgress.collectAsState()
      val nextReviewRunnable by viewModel.isNextReviewRunnable.collectAsState()
      val isConversationGenerating by viewModel.isConversationGenerating.collectAsState()
      val timelineUiItems by viewModel.timelineUiItems.collectAsState()
      val isConversationPreviewShown by viewModel.isConversationPreviewShown.collectAsState()
      val modelDisplayName by viewModel.modelDisplayName.collectAsState()
      Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
      ) {
        ChangeReviewTopToolbar(viewModel = viewModel)
        Divider(Orientation.Horizontal, Modifier.fillMaxWidth())
        // weight(1f) gives the body all the height left after the toolbar, the divider and the
        // optional footer.
        Box(
          modifier = Modifier.weight(1f).fillMaxWidth()
        ) {
          // Binding progress to a local val lets the smart cast pass the typed INITIAL_ANALYSIS or
          // COMPLETE_WITH_ERROR value to its view. Both retry callbacks read
          // updatedOriginatingChanges at click time, not at composition.
          when (val progress = reviewGenerationProgress) {
            is ReviewGenerationProgress.NOT_STARTED -> NotStartedView(
              nextReviewRunnable,
              { viewModel.triggerReview(fileChanges = viewModel.updatedOriginatingChanges.value) }
            )

            is ReviewGenerationProgress.GENERATING_SUMMARY,
            is ReviewGenerationProgress.GENERATING_THEMES,
            is ReviewGenerationProgress.GENERATING_THEME,
            is ReviewGenerationProgress.COMPLETE -> MainReviewView(viewModel)

            is ReviewGenerationProgress.CANCELLED -> ReviewCancelledView()

            is ReviewGenerationProgress.INITIAL_ANALYSIS -> InitialAnalysisView(
              viewModel.project,
              viewModel.toolPresenterStore,
              progress,
              isConversationGenerating,
              timelineUiItems,
              isConversationPreviewShown,
              viewModel::reattachActiveConversation
            )

            is ReviewGenerationProgress.COMPLETE_WITH_ERROR -> AnalysisErrorView(
              viewModel.project,
              viewModel.toolPresenterStore,
              progress,
              isConversationGenerating,
              timelineUiItems,
              nextReviewRunnable,
              isConversationPreviewShown,
              { viewModel.triggerReview(fileChanges = viewModel.updatedOriginatingChanges.value) },
              viewModel::reattachActiveConversation
            )
          }
        }
        // "Generated by" text right justified under the main body on the bottom.
        modelDisplayName?.let { modelName ->
          Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
          ) {
            // The footer appears only when modelDisplayName is non-null. Its text is taken from
            // the bundle with the model name as the argument.
            Text(
              text = ChangeReviewBundle.message("change.review.model.generated.by", modelName),
              color = JewelTheme.contentColor.copy(alpha = 0.6f),
              fontSize = 11.sp
            )
          }
        }
      }
    }
  }
}

@Composable
private fun MainReviewView(viewModel: ChangeReviewViewModel) {
  // BoxWithConstraints exposes constraints.maxWidth in pixels, and the split calculation below
  // depends on that value.
  BoxWithConstraints(
    modifier = Modifier
      .fillMaxSize()
      .background(JewelTheme.globalColors.toolwindowBackground)
      .focusable()
  ) {
    val density = LocalDensity.current
    // Each pane keeps at least 150dp, converted to pixels with the current density. At density 1
    // this is 150px.
    val minPaneWidthPx = with(density) { 150.dp.toPx() }
    // With maxWidth 1000 the maximum left width is 850. With maxWidth 200, 200 - 150 = 50 is
    // raised to 150, so the left pane is pinned at 150.
    val maxPaneWidthPx = (constraints.maxWidth - minPaneWidthPx).coerceAtLeast(minPaneWidthPx) // Keeps the range valid for coerceIn
    // Only the ratio is stored, so the split keeps its proportion when the window is resized.
    val splitPaneRatio = remember { mutableFloatStateOf(0.25f) } // Initial 25% ratio
    // This is recomputed whenever the width or the ratio changes. At maxWidth 1000 with ratio 0.25
    // it gives 250px, which lies inside [150, 850].
    val leftPaneWidthPx = remember(constraints.maxWidth, splitPaneRatio.floatValue) {
      (constraints.maxWidth * splitPaneRatio.floatValue).coerceIn(minPaneWidthPx, maxPaneWidthPx)
    }

    // Observe ViewModel state to conditionally render panes
    val currentMode by viewModel.mode.collectAsState()

    // When the mode is not guided walkthrough, only ContentPane is emitted, and it takes the full
    // row width.
    Row(
      modifier = Modifier.fillMaxSize(),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.Top
    ) {
      // === Left Side: Navigation Pane (Conditional) ===
      if (currentMode == ChangeReviewAgentMode.GUIDED_WALKTHROUGH) {
        // Navigation Pane
        NavigationPane(
          viewModel = viewModel,
          leftPaneWidthPx = leftPaneWidthPx,
        )

        // Pane Divider
        PaneDivider(onDividerDrag = { deltaPx ->
          val totalWidthPx = this@BoxWithConstraints.constraints.maxWidth
          if (totalWidthPx > 0) {
            // The drag delta in pixels is converted to a ratio change. The totalWidthPx > 0 guard
            // above prevents a division by zero before layout has a width.
            val deltaRatio = deltaPx / totalWidthPx
            // The pixel bounds are turned into ratio bounds so the stored ratio cannot drift past
            // what leftPaneWidthPx could display.
            val minRatio = minPaneWidthPx / totalWidthPx
            val maxRatio = maxPaneWidthPx / totalWidthPx
            // Worked example: at width 1000, dragging +50px gives a ratio change of 0.05, so 0.25
            // becomes 0.30 and the left pane becomes 300px. A drag past 850px holds the ratio at
            // 0.85.
            splitPaneRatio.floatValue =
              (splitPaneRatio.floatValue + deltaRatio).coerceIn(minRatio, maxRatio)
          }
        })
      }

      // === Right Side: Content Pane ===
      // This pane takes the remaining space in the Row.
      ContentPane(
        viewModel = viewModel,
        // Modifier for the Content Pane: take rest of weight
        modifier = Modifier.weight(1f).fillMaxHeight()
      )
    }
  }
}
