package com.google.tools.aiplugin.editor.changereview.editor.viewmodel

import com.google.tools.aiplugin.editor.changereview.agent.ReviewConversation
import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

private suspend fun FlowCollector<ReviewConversation?>.emitActiveConversation(state: ChangeReviewState) {
  val activeConversation = state.activeConversation
  // Forwards each activeConversation value of this state, returning only when that flow completes
  // or collection is cancelled.
  emitAll(activeConversation)
}
