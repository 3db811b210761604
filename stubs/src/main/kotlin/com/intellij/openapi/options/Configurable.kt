// Stand-in for the IDE platform's settings pages.
package com.intellij.openapi.options

import javax.swing.JComponent

interface Configurable {
  fun getDisplayName(): String

  fun createComponent(): JComponent?

  fun isModified(): Boolean

  fun apply()

  fun reset() = Unit

  fun disposeUIResources() = Unit
}

interface SearchableConfigurable : Configurable {
  fun getId(): String
}

/**
 * Here it holds only a message; the platform's exception also accepts a title.
 */
class ConfigurationException(message: String) : Exception(message)
