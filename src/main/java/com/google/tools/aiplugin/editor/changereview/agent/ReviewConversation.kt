/*
 * Wraps an agent conversation so a change review can reuse an existing conversation or start an
 * ephemeral one, then show it in the agent tool window. create looks up the given id and falls
 * back to a new ephemeral conversation. showInAgentWindow reattaches ephemeral conversations, then
 * asks the notification service to display the conversation on the EDT.
 */
package com.google.tools.aiplugin.editor.changereview.agent

import com.google.aiplugin.agents.AgentNotificationService
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.conversations.Conversation
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ReviewConversation(val conversation: Conversation) :
  Conversation by conversation {

  suspend fun showInAgentWindow(project: Project) {
    // An ephemeral conversation is reattached before showing; if that fails, nothing is shown.
    if (conversation.isEphemeral) {
      val conversationManager = ConversationManager.getInstance(project)
      val reattachedConversation = conversationManager.reattach(conversation.id)
      if (reattachedConversation == null) {
        thisLogger().warn("Failed to reattach conversation ${conversation.id}")
        return
      }
    }
    try {
      withContext(Dispatchers.EDT) {
        AgentNotificationService.getInstance(project)?.showConversation(conversation.id)
      }
    } catch (e: CancellationException) {
      throw e
    } catch (t: Throwable) {
      thisLogger().warn("Failed to show conversation in tool window", t)
    }
  }

  /**
   * Equality and hashCode both follow the wrapped conversation.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ReviewConversation) return false

    return conversation == other.conversation
  }

  override fun hashCode(): Int {
    return conversation.hashCode()
  }

  companion object {
    suspend fun create(
      project: Project,
      agentConfiguration: AgentConfiguration,
      existingConversationId: String? = null,
    ): ReviewConversation {
      val conversationManager = ConversationManager.getInstance(project)
      // A null id, or one the manager does not know, yields a new ephemeral conversation.
      val existingConversation =
        existingConversationId?.let { conversationManager.getConversation(it) }
      val conversation =
        existingConversation
          ?: conversationManager.createEphemeralConversation(agentConfiguration)
      return ReviewConversation(conversation)
    }
  }
}
