package com.google.studiobot.agentsdk.conversations

import com.google.aiplugin.acp.config.LocalAcpServerRegistry
import com.google.studiobot.agentsdk.acp.AcpProcessManager
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.agents.AgentDescriptor
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

/**
 * The project's conversations with external ACP agents. They stand in [ConversationManager]'s list
 * beside the built-in agent's, so the chat lists, saves and deletes them alike.
 */
@Service(Service.Level.PROJECT)
class AcpConversationManager(private val project: Project, private val scope: CoroutineScope) {
  /** The enabled agents of acp.json, to start a conversation with. */
  suspend fun getAvailableAgents(): List<AgentDescriptor> =
    LocalAcpServerRegistry.getInstance().readConfig().agentServers.filter { it.value.enabled }.keys.map(AcpProcessManager::createAgentDescriptor)

  suspend fun createConversation(descriptor: AgentDescriptor): AcpConversationImpl =
    ConversationManager.getInstance(project).adopt { environment ->
      AcpConversationImpl(AgentConfigurations.DEFAULT, project, environment, scope, agentDescriptor = descriptor)
    }

  fun getAcpConversation(id: String): AcpConversation? =
    (ConversationManager.getInstance(project).getConversation(id) as? AcpConversation)?.takeUnless { (it as ManagedConversation).isDeleted }

  companion object {
    fun getInstance(project: Project): AcpConversationManager = project.getService(AcpConversationManager::class.java)
  }
}
