package com.google.studiobot.ui.api

import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.conversations.ConversationsState
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.controller.TrajectoryController
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.ui.TrajectoryEvent
import com.intellij.openapi.components.Service
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager

/** Why a request to the chat was not sent. */
enum class FailureReason {
  NO_MODELS_AVAILABLE,
}

sealed interface ChatInToolWindowResult {
  data class RequestNotSubmitted(val reason: FailureReason) : ChatInToolWindowResult

  /** The request runs in the conversation [conversationId], shown in the chat tool window. */
  data class Success(val conversationId: String) : ChatInToolWindowResult
}

/** The plug-in's own agents, by id, that features open in the chat. */
interface AgentConfigurationProvider {
  fun getAgentConfiguration(agentId: String): AgentConfiguration?

  companion object {
    val EP_NAME = ExtensionPointName<AgentConfigurationProvider>("com.google.studiobot.agentConfigurationProvider")
  }
}

/** Lets features start an agent in the chat tool window. */
@Service(Service.Level.PROJECT)
class ChatInteractionService(private val project: Project) {
  /**
   * Starts the agent [agentId] on [initialPrompt] in a conversation titled [title], shown in the chat tool window; a
   * new conversation when [clearExistingConversation], else the agent's latest one. Null when no such agent is registered.
   */
  suspend fun runAgentInToolWindowWithLocalPanel(
    agentId: String,
    title: String,
    initialPrompt: String,
    clearExistingConversation: Boolean,
  ): ChatInToolWindowResult? {
    val configuration = AgentConfigurationProvider.EP_NAME.extensionList.firstNotNullOfOrNull { it.getAgentConfiguration(agentId) } ?: return null
    return runAgentInToolWindowWithLocalPanel(configuration, title, initialPrompt, clearExistingConversation)
  }

  /** Starts the agent [configuration] as the agent of that id above, for agents that features build themselves. */
  suspend fun runAgentInToolWindowWithLocalPanel(
    configuration: AgentConfiguration,
    title: String,
    initialPrompt: String,
    clearExistingConversation: Boolean,
  ): ChatInToolWindowResult {
    val model = ModelApiProvider.getAvailableModels().firstOrNull()
      ?: return ChatInToolWindowResult.RequestNotSubmitted(FailureReason.NO_MODELS_AVAILABLE)
    val manager = ConversationManager.getInstance(project)
    val latest = (manager.conversationsState.value as? ConversationsState.Loaded)?.conversations?.firstOrNull { it.agentConfiguration.agentId == configuration.agentId }
    val conversation =
      latest?.takeIf { !clearExistingConversation } ?: manager.createConversation(configuration).also { it.rename(title) }
    ToolWindowManager.getInstance(project).getToolWindow("Agent")?.show()
    TrajectoryController.getInstance(project).handleEvent(TrajectoryEvent.SelectConversation(conversation.id))
    conversation.configureWith(ModelId.getId(model.config), RunConfig(), GenerationConfig.defaultForAgent())
    conversation.submitUserQuery(initialPrompt, emptyList(), emptyList())
    return ChatInToolWindowResult.Success(conversation.id)
  }

  companion object {
    fun getInstance(project: Project): ChatInteractionService = project.getService(ChatInteractionService::class.java)
  }
}
