/*
 * Holds the assistant's application-wide settings as a single application service, fetched through
 * getInstance.
 */
package com.google.studiobot.controller.settings

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

/** The assistant's application settings. */
@Service(Service.Level.APP)
class StudioBotSettings {
  companion object {
    fun getInstance(): StudioBotSettings = service()
  }
}
