package com.google.tools.aiplugin.editor.changereview.editor.viewmodel

import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * Forwards this state's reviewed-id sets; returns only when that flow completes.
 */
private suspend fun FlowCollector<Set<String>>.emitReviewedItemIds(state: ChangeReviewState) {
    emitAll(state.reviewedItemIds)
}
