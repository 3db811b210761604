/*
 * Turns review tool calls into updates of a shared ChangeReviewState. CheckChangeBuilder gives the
 * check step one receiver that adds overview text and suggestions to the review summary. It also
 * has setters for progress, the active conversation and the final analysis. CodeReviewBuilder
 * keeps one ThemeBuilder per theme. It republishes all themes and the set of unfinished theme ids
 * whenever a theme is added or a ThemeBuilder calls back.
 */
package com.google.tools.aiplugin.editor.changereview.agent.tools

import com.android.tools.idea.studiobot.FileChange
import com.google.tools.aiplugin.editor.changereview.agent.ChangeReviewAgentMode
import com.google.tools.aiplugin.editor.changereview.agent.ReviewConversation
import com.google.tools.aiplugin.editor.changereview.model.ChangeReviewData
import com.google.tools.aiplugin.editor.changereview.model.Importance
import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewState
import com.google.tools.aiplugin.editor.changereview.session.ReviewGenerationProgress
import java.util.UUID

/** Writes what the check-changes step produces into [state]: the overview text, the suggestions and the analysis. */
class CheckChangeBuilder(private val state: ChangeReviewState, private val modelDisplayName: String?) {
  val dataReceiver: ChangeReviewToolReceiver =
    object : ChangeReviewTextToolHandler.DataReceiver, ChangeReviewSuggestionToolHandler.DataReceiver {
      // Paragraphs are joined by a blank line, and filtering empties keeps the text from starting
      // with one: '' then 'A' gives 'A', and then 'B' gives 'A\n\nB'.
      override fun receiveText(text: String) = updateSummary { it.copy(description = listOf(it.description, text).filter(String::isNotEmpty).joinToString("\n\n")) }

      // Each suggestion gets a random UUID as its id; SuggestionElement takes fixPrompt before
      // description.
      override fun receiveSuggestion(summary: String, description: String, fixPrompt: String, importance: Importance) =
        updateSummary { it.copy(suggestions = it.suggestions + ChangeReviewData.SuggestionElement(UUID.randomUUID().toString(), summary, fixPrompt, description, importance)) }
    }

  /**
   * Creates data and summary on demand: missing data becomes an empty CHECK_CHANGES record, and a
   * missing summary starts with an empty description.
   */
  private fun updateSummary(change: (ChangeReviewData.Summary) -> ChangeReviewData.Summary) =
    state.setChangeReviewData { data -> (data ?: empty()).let { it.copy(summary = change(it.summary ?: ChangeReviewData.Summary(""))) } }

  private fun empty() = ChangeReviewData(mode = ChangeReviewAgentMode.CHECK_CHANGES, modelDisplayName = modelDisplayName)

  fun setProgress(progress: ReviewGenerationProgress) {
    state.generationProgress.value = progress
  }

  fun setActiveConversation(conversation: ReviewConversation) {
    state.activeConversation.value = conversation
  }

  /** Drops what an attempt recorded, before the next one. */
  fun reset() = state.setChangeReviewData { empty() }

  /**
   * Replaces only the analysis; the summary and its suggestions are kept.
   */
  fun setAnalysis(analysis: String) = state.setChangeReviewData { (it ?: empty()).copy(analysis = analysis) }
}

/** Builds the guided walkthrough in [state]: one [ThemeBuilder] per theme, published as the data's themes. */
class CodeReviewBuilder(private val state: ChangeReviewState, private val fileChanges: List<FileChange>) {
  /**
   * Copy-on-write, so publish and themeBuilders iterate a stable snapshot while themes are being
   * added.
   */
  private val builders = java.util.concurrent.CopyOnWriteArrayList<ThemeBuilder>()

  val themeBuilders: List<ThemeBuilder>
    get() = builders

  /** The check-changes analysis the walkthrough builds on. */
  val analysis: String
    get() = state.changeReviewData.value?.analysis.orEmpty()

  var activeConversation: ReviewConversation?
    get() = state.activeConversation.value
    set(value) {
      state.activeConversation.value = value
    }

  fun addTheme(title: String, importance: Importance) {
    // The ThemeBuilder gets publish as its callback, so its own changes refresh the state as well.
    builders += ThemeBuilder(title, importance, ::publish, fileChanges = fileChanges)
    publish()
  }

  fun setProgress(progress: ReviewGenerationProgress) {
    // Reaching COMPLETE marks every theme complete before the progress value changes.
    if (progress == ReviewGenerationProgress.COMPLETE) builders.forEach { it.markComplete() }
    state.generationProgress.value = progress
  }

  private fun publish() {
    // The ids of themes not yet complete; the set is empty once all themes are complete.
    state.inProgressThemes.value = builders.filterNot { it.isComplete }.map { it.themeId }.toSet()
    // The mode is forced to GUIDED_WALKTHROUGH even on existing check data, and the copy keeps
    // that data's analysis and summary.
    state.setChangeReviewData { data ->
      (data ?: ChangeReviewData(mode = ChangeReviewAgentMode.GUIDED_WALKTHROUGH))
        .copy(themes = builders.map { it.toChangeReviewTheme() }, mode = ChangeReviewAgentMode.GUIDED_WALKTHROUGH)
    }
  }
}
