package com.google.aiplugin.agents

import com.google.studiobot.controller.TrajectoryController
import com.google.studiobot.ui.TrajectoryEvent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager

/** Brings a conversation to the user: the agent tool window, shown on it. */
@Service(Service.Level.PROJECT)
class AgentNotificationService(private val project: Project) {
  /** The conversation the agent window was last asked to show. */
  @Volatile var shownConversationId: String? = null
    private set

  fun showConversation(conversationId: String) {
    shownConversationId = conversationId
    TrajectoryController.getInstance(project).handleEvent(TrajectoryEvent.SelectConversation(conversationId))
    ToolWindowManager.getInstance(project).getToolWindow(TOOL_WINDOW_ID)?.show()
  }

  companion object {
    const val TOOL_WINDOW_ID = "Agent"

    fun getInstance(project: Project): AgentNotificationService? = project.service()
  }
}
