/*
 * Models one review's output as immutable data: an optional analysis text, an optional summary
 * with its suggestions, and themes whose snippets are either prose or diff chunks; the mode and
 * model name record what produced it.
 */
package com.google.tools.aiplugin.editor.changereview.model

import com.android.tools.idea.studiobot.DiffChunk
import com.android.tools.idea.studiobot.FileChange
import com.google.tools.aiplugin.editor.changereview.agent.ChangeReviewAgentMode

/** What the review agents produced: the analysis, the summary with its suggestions, and the walkthrough's themes. */
data class ChangeReviewData(
  val analysis: String? = null,
  val summary: Summary? = null,
  val themes: List<Theme> = emptyList(),
  val mode: ChangeReviewAgentMode,
  val modelDisplayName: String? = null,
) {
  data class Summary(val description: String, val suggestions: List<SuggestionElement> = emptyList())

  data class Theme(val id: String, val title: String, val snippetElements: List<ThemeSnippetElement>, val importance: Importance)

  /**
   * Sealed, so the only snippet kinds are the text and code elements below, and a when over them
   * needs no else branch.
   */
  sealed interface ThemeSnippetElement {
    val id: String
  }

  data class ThemeSnippetTextElement(override val id: String, val text: String) : ThemeSnippetElement

  data class ThemeSnippetCodeElement(
    override val id: String,
    val chunk: DiffChunk,
    val path: String,
    val importance: Importance,
    val fileChange: FileChange? = null,
  ) : ThemeSnippetElement

  data class SuggestionElement(
    val id: String,
    val summary: String,
    val fixPrompt: String,
    val description: String,
    val importance: Importance,
  )
}
