// Stand-in for the IDE platform's ShowSettingsUtil: the request to open a settings page is recorded and printed.
package com.intellij.openapi.options

import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

open class ShowSettingsUtil {
  open fun showSettingsDialog(project: Project?, configurableId: String?) {
    opened += configurableId
    System.err.println("SETTINGS $configurableId")
  }

  /** Opens the settings at the first page that [predicate] accepts. */
  @Suppress("UNCHECKED_CAST")
  fun <T : Configurable> showSettingsDialog(project: Project?, predicate: (T) -> Boolean, additionalConfiguration: ((T) -> Unit)?) {
    requests += predicate as (Configurable) -> Boolean
    System.err.println("SETTINGS requested for ${project?.name}")
  }

  companion object {
    private val instance = ShowSettingsUtil()

    /** Every page filter asked for so far. */
    val requests = CopyOnWriteArrayList<(Configurable) -> Boolean>()

    /** Every page asked for by its id or name so far. */
    val opened = CopyOnWriteArrayList<String?>()

    @JvmStatic fun getInstance(): ShowSettingsUtil = instance
  }
}
