package com.google.aiplugin.acp.config

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project

/** Opens the ACP settings page on one agent, where the IDE registers a navigator; else callers open the page by its id. */
interface AcpSettingsNavigator {
  fun show(project: Project, agentId: String, focusAuth: Boolean)

  companion object {
    fun getInstance(): AcpSettingsNavigator? =
      runCatching { ApplicationManager.getApplication()?.getService(AcpSettingsNavigator::class.java) }.getOrNull()
  }
}
