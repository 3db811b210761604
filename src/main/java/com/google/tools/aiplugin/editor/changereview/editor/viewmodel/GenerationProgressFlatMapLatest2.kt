package com.google.tools.aiplugin.editor.changereview.editor.viewmodel

import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewState
import com.google.tools.aiplugin.editor.changereview.session.ReviewGenerationProgress
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

private suspend fun FlowCollector<ReviewGenerationProgress?>.emitGenerationProgress(state: ChangeReviewState) {
  val generationProgress = state.generationProgress
  // Forwards each generationProgress value of this state, returning only when that flow completes
  // or collection is cancelled.
  emitAll(generationProgress)
}
