/*
 * Collects a model's streamed reply to a single user message, with no tools and no history, into
 * one string using the stored generation settings.
 */
package com.google.studiobot.agentsdk.models

import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.datamodel.models.ModelRequest
import com.google.studiobot.datamodel.models.UserChatMessage
import kotlinx.coroutines.flow.toList

/** Sends one query without tools to a model and returns the whole reply. */
class SimpleModelHandler(
  private val model: ModelApi,
  private val runConfig: RunConfig = RunConfig(),
  private val generationConfig: GenerationConfig = GenerationConfig(),
) {
  /**
   * Waits for the whole stream and joins the chunks' delta text in order, skipping chunks that
   * have none; for example "Hi", null, " there" gives "Hi there". An empty or all-whitespace reply
   * returns null.
   */
  suspend fun queryModel(query: String, systemInstruction: String? = null): String? =
    model
      .streamGenerateContent(ModelRequest(systemInstruction, emptyList(), listOf(UserChatMessage(query)), generationConfig))
      .toList()
      .mapNotNull { it.deltaText }
      .joinToString("")
      .ifBlank { null }
}
