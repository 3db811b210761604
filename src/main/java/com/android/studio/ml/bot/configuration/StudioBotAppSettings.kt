package com.android.studio.ml.bot.configuration

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/** The assistant's settings. */
@Service(Service.Level.APP)
class StudioBotAppSettings {
  companion object {
    const val CONTEXT_SHARING_KEY = "studiobot.context.sharing.enabled"

    fun getInstance(): StudioBotAppSettings = service()
  }
}

/** Whether the project's code may be sent to the model as context: on unless turned off for the project. */
fun StudioBotAppSettings.isContextSharingEnabled(project: Project): Boolean =
  PropertiesComponent.getInstance(project).getBoolean(StudioBotAppSettings.CONTEXT_SHARING_KEY, true)
