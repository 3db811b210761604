// Stand-in for the IDE platform's settings pages.
package com.intellij.openapi.options

import javax.swing.JComponent

interface Configurable {
  fun getDisplayName(): String

  fun createComponent(): JComponent?

  fun isModified(): Boolean

  fun apply()

  fun reset() = Unit

  fun disposeUIResource() = Unit
}

interface SearchableConfigurable : Configurable {
  fun getId(): String
}

class ConfigurationException(message: String) : Exception(message)

/** Opens the settings at the first page that [predicate] accepts: the stand-in records the request and prints it. */
class ShowSettingsUtil {
  fun <T : Configurable> showSettingsDialog(project: com.intellij.openapi.project.Project?, predicate: (T) -> Boolean, additionalConfiguration: ((T) -> Unit)?) {
    requests += predicate as (Configurable) -> Boolean
    System.err.println("SETTINGS requested for ${project?.name}")
  }

  companion object {
    /** Every page filter asked for so far. */
    val requests = java.util.concurrent.CopyOnWriteArrayList<(Configurable) -> Boolean>()

    @JvmStatic fun getInstance() = ShowSettingsUtil()
  }
}
