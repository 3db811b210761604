package com.google.studiobot.agentsdk.tools

import com.google.studiobot.agentsdk.conversations.ConversationEvent
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.ModelApi
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

/** What one run of an agent query hands to its tools and slash commands. */
interface InvocationContext {
  val project: Project
  val conversationId: String
  val model: ModelApi
  val scope: CoroutineScope
  val runConfig: RunConfig
  val generationConfig: GenerationConfig
  val eventDispatcher: (ConversationEvent) -> Unit
}
