package com.google.tools.aiplugin.editor.changereview.editor.viewmodel

import com.google.tools.aiplugin.editor.changereview.model.ChangeReviewData
import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

private suspend fun FlowCollector<ChangeReviewData?>.emitChangeReviewData(state: ChangeReviewState) {
  val changeReviewData = state.changeReviewData
  // Forwards each value of this state's changeReviewData flow, returning only when it completes or
  // collection is cancelled.
  emitAll(changeReviewData)
}
