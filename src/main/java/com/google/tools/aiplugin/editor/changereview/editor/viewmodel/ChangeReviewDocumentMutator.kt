package com.google.tools.aiplugin.editor.changereview.editor.viewmodel

import com.google.tools.aiplugin.editor.changereview.model.ChangeReviewData
import com.google.tools.aiplugin.editor.changereview.model.Importance
import java.util.UUID
import kotlinx.serialization.Serializable

/** New text for the part of the review document a comment thread is on. */
@Serializable
data class DocumentSectionUpdate(val updatedContent: String)

/** A fix the comment agent proposes, added to the review's suggestions. */
@Serializable
data class DocumentSuggestionUpdate(val summary: String, val description: String, val fixPrompt: String)

/** Applies the comment agent's updates to the review data. */
object ChangeReviewDocumentMutator {
  /**
   * Replaces the text of the part [targetId] names: a theme's text element, a suggestion's description, or else (a block
   * of the overview) the summary's description. Several updates are joined as paragraphs.
   */
  fun updateDocumentSections(data: ChangeReviewData, updates: List<DocumentSectionUpdate>, targetId: String): ChangeReviewData {
    if (updates.isEmpty()) return data
    val text = updates.joinToString("\n\n") { it.updatedContent }
    val themes =
      data.themes.map { theme ->
        theme.copy(
          snippetElements =
            theme.snippetElements.map { if (it is ChangeReviewData.ThemeSnippetTextElement && it.id == targetId) it.copy(text = text) else it }
        )
      }
    if (data.themes.any { theme -> theme.snippetElements.any { it is ChangeReviewData.ThemeSnippetTextElement && it.id == targetId } }) return data.copy(themes = themes)
    val summary = data.summary ?: return data
    val suggestions = summary.suggestions.map { if (it.id == targetId) it.copy(description = text) else it }
    return if (summary.suggestions.any { it.id == targetId }) data.copy(summary = summary.copy(suggestions = suggestions))
    else data.copy(summary = summary.copy(description = text))
  }

  /** Adds the proposed fixes to the summary's suggestions. */
  fun updateDocumentSuggestions(data: ChangeReviewData, updates: List<DocumentSuggestionUpdate>): ChangeReviewData {
    if (updates.isEmpty()) return data
    val summary = data.summary ?: ChangeReviewData.Summary(description = "")
    val added = updates.map { ChangeReviewData.SuggestionElement(UUID.randomUUID().toString(), it.summary, it.fixPrompt, it.description, Importance.MODERATE) }
    return data.copy(summary = summary.copy(suggestions = summary.suggestions + added))
  }
}
