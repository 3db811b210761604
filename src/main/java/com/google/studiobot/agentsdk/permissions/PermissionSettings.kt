package com.google.studiobot.agentsdk.permissions

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The permission rules of a project: permission ids always allowed or always denied, and each permission's stored
 * rules ([states]). The stored rules persist in the project's data folder.
 */
@Serializable
data class PermissionSettings(
  val allowed: List<String> = emptyList(),
  val denied: List<String> = emptyList(),
  val states: Map<String, PermissionState> = emptyMap(),
) {
  /** These settings with more rules on top. */
  fun withPermissions(allow: List<String>, deny: List<String>) = copy(allowed = allowed + allow, denied = denied + deny)

  fun withState(permissionId: String, state: PermissionState) = copy(states = states + (permissionId to state))

  operator fun get(permission: Permission): PermissionState? = states[permission.id]

  companion object {
    private val json = Json { ignoreUnknownKeys = true; prettyPrint = true }

    private fun file(project: Project): Path = ProjectUtil.getProjectDataPath(project, "permissions").resolve("settings.json")

    /** The stored settings: none when there is no file, null when the file can't be read. */
    private fun read(file: Path): PermissionSettings? =
      if (!Files.exists(file)) PermissionSettings()
      else runCatching { json.decodeFromString(serializer(), Files.readString(file)) }.getOrNull()

    fun getPermissionSettings(project: Project): PermissionSettings = synchronized(this) { read(file(project)) ?: PermissionSettings() }

    /** Stores one permission's rules, keeping the rest of the stored settings. */
    fun saveState(project: Project, permissionId: String, state: PermissionState) =
      synchronized(this) {
        val file = file(project)
        Files.createDirectories(file.parent)
        // An unreadable file is left as it is rather than overwritten with this one rule, which then holds in memory only.
        val current = read(file) ?: return@synchronized
        Files.writeString(file, json.encodeToString(serializer(), current.withState(permissionId, state)))
      }
  }
}
