package com.google.studiobot.agentsdk.permissions

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.flow.MutableStateFlow

/** How tool calls that need permission are decided. */
enum class PermissionMode(val id: String) {
  /** Ask the user for each call that no rule allows. */
  STRICT("strict"),
  /** A supervising model approves safe calls; the user is asked for the rest. */
  AGENT_SUPERVISION("agent_supervision"),
  /** Allow every call. */
  FULL_YOLO("full_yolo");

  companion object {
    fun fromId(id: String?): PermissionMode? = entries.firstOrNull { it.id == id }
  }
}

/** The permission mode new conversations start in. */
@Service(Service.Level.APP)
class PermissionModeSettings {
  val modeFlow = MutableStateFlow(PermissionMode.STRICT)

  /** The user's extra rules for the supervising model. */
  val supervisorPromptFlow = MutableStateFlow<String?>(null)

  companion object {
    fun getInstance(): PermissionModeSettings = service()
  }
}
