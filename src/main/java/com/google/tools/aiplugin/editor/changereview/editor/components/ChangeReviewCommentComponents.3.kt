package com.google.tools.aiplugin.editor.changereview.editor.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.tools.aiplugin.editor.changereview.ChangeReviewBundle
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.CommentAction
import kotlinx.coroutines.delay
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.Text

private fun getActionTakenLabel(action: CommentAction): String = when (action) {
  CommentAction.UPDATED_CONTENT -> ChangeReviewBundle.message("change.review.comments.action.label.updated.document")
  CommentAction.ADDED_NEW_FIX -> ChangeReviewBundle.message("change.review.comments.action.label.added.fix")
  CommentAction.RESOLVED_THREAD -> ChangeReviewBundle.message("change.review.comments.action.label.resolved")
  // NONE maps to an empty label rather than a bundle message.
  CommentAction.NONE -> ""
}

/**
 * Progress indicator that shows a spinner alongside a "thinking" label with animated dots.
 */
@Composable
fun ThinkingProgressIndicator(
  modifier: Modifier = Modifier,
) {
  var dotStep by remember { mutableIntStateOf(0) }
  // The Unit key starts this loop once per entry into composition. Leaving composition cancels it
  // at the suspending delay, so the endless loop stops with the composable.
  LaunchedEffect(Unit) {
    while (true) {
      delay(300)
      // The counter wraps modulo 4, so the label cycles through zero to three dots, one step every
      // 300 ms (a full cycle takes 1.2 s).
      dotStep = (dotStep + 1) % 4
    }
  }
  val dots = ".".repeat(dotStep)

  val infoColor = JewelTheme.globalColors.text.info

  Row(
    modifier = modifier
      .fillMaxWidth()
      .background(
        infoColor.copy(alpha = 0.08f),
        RoundedCornerShape(6.dp),
      )
      .border(1.dp, infoColor.copy(alpha = 0.25f), RoundedCornerShape(6.dp))
      .padding(horizontal = 10.dp, vertical = 8.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Jewel's circular spinner
    CircularProgressIndicator(
        modifier = Modifier.size(14.dp),
    )
    Spacer(Modifier.width(8.dp))
    Text(
      text = ChangeReviewBundle.message("change.review.comments.thinking", dots),
      color = JewelTheme.globalColors.text.info,
      fontSize = 11.sp,
      fontWeight = FontWeight.Medium
    )
  }
}

/** Draws the content, then masks it with [fadeBrush] using [BlendMode.DstIn]. */
private fun ContentDrawScope.drawFadeOverlay(fadeBrush: Brush) {
  drawContent()
  // DstIn keeps the already drawn content only where the brush is opaque, scaling its alpha by the
  // brush alpha. It must follow drawContent(), or there is nothing to mask.
  drawRect(
    brush = fadeBrush,
    blendMode = BlendMode.DstIn
  )
}
