package com.google.studiobot.agentsdk.models

/** Names a model a conversation may run on. */
sealed interface ModelProfileId {
  /** A model an ACP agent offers for its sessions. */
  data class AcpModel(val id: String, val displayName: String) : ModelProfileId
}
