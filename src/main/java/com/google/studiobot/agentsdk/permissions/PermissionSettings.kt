package com.google.studiobot.agentsdk.permissions

import com.intellij.openapi.project.Project

/** The permission rules of a project: patterns that are always allowed or always denied. */
data class PermissionSettings(val allowed: List<String> = emptyList(), val denied: List<String> = emptyList()) {
  /** These settings with more rules on top. */
  fun withPermissions(allow: List<String>, deny: List<String>) = PermissionSettings(allowed + allow, denied + deny)

  companion object {
    fun getPermissionSettings(project: Project): PermissionSettings = PermissionSettings()
  }
}
