package com.google.tools.aiplugin.editor.changereview.editor.viewmodel

import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * Forwards this state's in-progress theme sets; suspends until that flow completes.
 */
private suspend fun FlowCollector<Set<String>>.emitInProgressThemes(state: ChangeReviewState) {
    emitAll(state.inProgressThemes)
}
