// Stand-in for the IDE platform's ShowSettingsUtil: the request to open a settings page is printed.
package com.intellij.openapi.options

import com.intellij.openapi.project.Project

open class ShowSettingsUtil {
  open fun showSettingsDialog(project: Project?, configurableId: String) = System.err.println("SETTINGS $configurableId")

  companion object {
    private val instance = ShowSettingsUtil()

    @JvmStatic fun getInstance(): ShowSettingsUtil = instance
  }
}
