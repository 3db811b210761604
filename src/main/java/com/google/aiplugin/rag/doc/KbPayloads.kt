/*
 * Holds the payloads and UI presenters of two knowledge-base tools: one searches by query, the
 * other looks up a single article by id. Each presenter casts the step's payload to its own
 * payload type. When the cast fails, the heading falls back to the tool name and the result list
 * is empty.
 */
package com.google.aiplugin.rag.doc

import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.ui.api.KnowledgeResult
import com.google.studiobot.ui.api.KnowledgeResultsToolPayloadPresenter
import kotlinx.coroutines.flow.StateFlow

data class KbSearchArgs(val query: String)

/** A knowledge-base search: the query and the articles found. */
data class KbSearchPayload(override val args: KbSearchArgs, val results: List<KnowledgeResult> = emptyList()) : ToolCallPayload<KbSearchArgs> {
  /**
   * For example, query "room" with 3 results gives: Searched the knowledge base for "room": 3
   * articles.
   */
  override val summary: String
    get() = "Searched the knowledge base for \"${args.query}\": ${results.size} articles"
}

data class KbArticleLookupArgs(val articleId: String)

/** A knowledge-base article looked up by id (null while not found). */
data class KbArticleLookupPayload(override val args: KbArticleLookupArgs, val article: KnowledgeResult? = null) : ToolCallPayload<KbArticleLookupArgs> {
  /**
   * With no article, id "abc" gives "Article abc not found".
   */
  override val summary: String
    get() = article?.let { "Read \"${it.title}\"" } ?: "Article ${args.articleId} not found"
}

class KbSearchToolPayloadPresenter(stepFlow: StateFlow<ToolCallStep>) : KnowledgeResultsToolPayloadPresenter(stepFlow) {
  override fun heading(step: ToolCallStep) = (step.payload as? KbSearchPayload)?.summary ?: step.toolName

  override fun results(step: ToolCallStep) = (step.payload as? KbSearchPayload)?.results.orEmpty()
}

class KbArticleLookupToolPayloadPresenter(stepFlow: StateFlow<ToolCallStep>) : KnowledgeResultsToolPayloadPresenter(stepFlow) {
  override fun heading(step: ToolCallStep) = (step.payload as? KbArticleLookupPayload)?.summary ?: step.toolName

  /**
   * A lookup shows at most one result, and none while the article is null.
   */
  override fun results(step: ToolCallStep) = listOfNotNull((step.payload as? KbArticleLookupPayload)?.article)
}
