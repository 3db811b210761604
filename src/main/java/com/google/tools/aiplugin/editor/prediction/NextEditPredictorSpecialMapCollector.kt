/*
 * Adapts a collector of predictions so it can collect prediction events, unwrapping each success
 * event into its prediction before passing it on.
 */
package com.google.tools.aiplugin.editor.prediction

import kotlinx.coroutines.flow.FlowCollector

class NextEditPredictorSpecialMapCollector<T>(
  @PublishedApi
  internal val unsafeFlow: FlowCollector<Prediction?>
) : FlowCollector<PredictionEvent?> {
  // Non-success events are forwarded as null
  override suspend fun emit(value: PredictionEvent?) {
    unsafeFlow.emit((value as? PredictionEvent.Success)?.prediction)
  }
}
