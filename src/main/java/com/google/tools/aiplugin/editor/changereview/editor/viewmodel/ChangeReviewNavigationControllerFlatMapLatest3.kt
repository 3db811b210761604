package com.google.tools.aiplugin.editor.changereview.editor.viewmodel

import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewState
import com.google.tools.aiplugin.editor.changereview.session.ReviewGenerationProgress
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * Relays this state's progress values; suspends until that flow completes or collection is
 * cancelled.
 */
private suspend fun FlowCollector<ReviewGenerationProgress>.emitGenerationProgress(state: ChangeReviewState) {
    emitAll(state.generationProgress)
}
