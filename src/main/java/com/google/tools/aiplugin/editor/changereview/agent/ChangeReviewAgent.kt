/*
 * Drives one change review run on a session state. It fills the state through the check-changes
 * harness and then, in walkthrough mode, through the walkthrough harness. The outcome is reported
 * only through the state's generation progress. Cancellation is recorded and rethrown; any other
 * exception is logged and turned into an error progress instead of being propagated.
 */
package com.google.tools.aiplugin.editor.changereview.agent

import com.google.studiobot.datamodel.models.ModelApi
import com.google.tools.aiplugin.editor.changereview.agent.tools.CheckChangeBuilder
import com.google.tools.aiplugin.editor.changereview.agent.tools.CodeReviewBuilder
import com.google.tools.aiplugin.editor.changereview.harness.CheckChange
import com.google.tools.aiplugin.editor.changereview.harness.Walkthrough
import com.google.tools.aiplugin.editor.changereview.model.ChangeReviewData
import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewState
import com.google.tools.aiplugin.editor.changereview.session.ReviewGenerationProgress
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import java.nio.file.Path
import kotlin.coroutines.cancellation.CancellationException

/**
 * Which review the agent produces; GUIDED_WALKTHROUGH still relies on a check analysis to build
 * on.
 */
enum class ChangeReviewAgentMode {
  CHECK_CHANGES,
  GUIDED_WALKTHROUGH,
}

/**
 * Runs a review of the state's changes: the check (analysis, overview and suggestions), and for a guided walkthrough
 * then its themes, the check first when the state has no analysis yet. Progress ends COMPLETE, CANCELLED or
 * COMPLETE_WITH_ERROR.
 */
class ChangeReviewAgent(private val project: Project) {
  suspend fun runAgent(state: ChangeReviewState, targetFileContents: Map<Path, String>, model: ModelApi, mode: ChangeReviewAgentMode) {
    try {
      // The check always runs for CHECK_CHANGES, but for a walkthrough only when there is no
      // non-blank analysis yet, so a walkthrough after an earlier check reuses that analysis.
      if (mode == ChangeReviewAgentMode.CHECK_CHANGES || state.changeReviewData.value?.analysis.isNullOrBlank()) {
        // Replaces any previous review data and records CHECK_CHANGES as its mode even in
        // walkthrough runs; the walkthrough builder later switches the mode.
        state.setChangeReviewData { ChangeReviewData(mode = ChangeReviewAgentMode.CHECK_CHANGES, modelDisplayName = model.config.displayName) }
        state.generationProgress.value = ReviewGenerationProgress.INITIAL_ANALYSIS()
        val builder = CheckChangeBuilder(state, model.config.displayName)
        CheckChange(project, state.fileChanges, targetFileContents, model, builder).generateReviewReport()
        // In walkthrough mode progress is not set to COMPLETE here, so the run does not look
        // finished before the themes are built.
        if (mode == ChangeReviewAgentMode.CHECK_CHANGES) state.generationProgress.value = ReviewGenerationProgress.COMPLETE
      }
      if (mode == ChangeReviewAgentMode.GUIDED_WALKTHROUGH) {
        Walkthrough(project, state.fileChanges, model, CodeReviewBuilder(state, state.fileChanges)).generateReviewReport()
      }
    } catch (e: CancellationException) {
      // This catch must come before the Exception one, which would also match it. Rethrowing keeps
      // coroutine cancellation working after the state is marked.
      state.generationProgress.value = ReviewGenerationProgress.CANCELLED
      throw e
    } catch (e: Exception) {
      thisLogger().warn("Change review failed", e)
      // The call then returns normally, so callers learn of the failure only through the progress
      // value.
      state.generationProgress.value = ReviewGenerationProgress.COMPLETE_WITH_ERROR(e.message)
    }
  }
}
