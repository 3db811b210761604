package com.google.tools.aiplugin.editor.changereview.editor.viewmodel

import com.google.tools.aiplugin.editor.changereview.model.ChangeReviewData
import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * Relays this state's review data; suspends until that flow completes or is cancelled.
 */
private suspend fun FlowCollector<ChangeReviewData>.emitChangeReviewData(state: ChangeReviewState) {
    emitAll(state.changeReviewData)
}
