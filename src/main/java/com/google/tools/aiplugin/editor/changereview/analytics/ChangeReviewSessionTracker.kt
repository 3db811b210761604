package com.google.tools.aiplugin.editor.changereview.analytics

import com.google.studiobot.agentsdk.models.ModelId
import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewState
import com.google.tools.aiplugin.editor.changereview.session.SessionMetadata
import com.intellij.openapi.diagnostic.thisLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.transformWhile
import kotlinx.coroutines.launch
import kotlin.time.TimeSource

/** Logs a session's run: each progress step with the time since the start, the model and where it was started. */
class ChangeReviewSessionTracker(
  private val state: ChangeReviewState,
  private val metadata: SessionMetadata,
  private val scope: CoroutineScope,
  private val modelId: ModelId,
) {
  fun start() {
    val started = TimeSource.Monotonic.markNow()
    scope.launch {
      // Until the run ends: complete, cancelled or failed.
      state.generationProgress.transformWhile { emit(it); it.name !in setOf("COMPLETE", "CANCELLED", "COMPLETE_WITH_ERROR") }.collect {
        this@ChangeReviewSessionTracker.thisLogger().info("Change review ${metadata.sessionId} (${metadata.entryPoint}, $modelId): ${it.name} after ${started.elapsedNow()}")
      }
    }
  }
}
