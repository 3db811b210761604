/*
 * Holds a conversation's persisted metadata as a serializable record, with delegate data stored in
 * two shapes: the legacy "delegateName" and "delegateMetadata" keys and the newer
 * "delegateMetadataV2" object. The resolve methods prefer the V2 object and fall back to the
 * legacy fields, so records written in either shape can still be read.
 */
package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.agents.AgentConfigurationData
import com.google.studiobot.agentsdk.trajectory.progressui.domain.ProgressUI
import com.google.studiobot.agentsdk.trajectory.progressui.domain.ProgressUISerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * Persisted metadata of a conversation.
 */
@Serializable
@SerialName("ConversationMetadata")
data class PersistedMetadata(
  val version: Int = 2,
  val id: String,
  val agentConfiguration: AgentConfigurationData,
  val title: String? = null,
  val trajectoryNextId: Int = 0,
  val creationTime: Long = 0,
  val lastUserQueryTime: Long=0,
  val lastModificationTime: Long = 0,
  val modelId: PersistedModelId? = null,
  val visitedFiles: Set<String> = emptySet(),
  val hasCustomTitle: Boolean = false,
  @Deprecated("Use delegateMetadata instead")
  @SerialName("delegateName")
  val legacyDelegateName: String? = "Core",
  @Deprecated("Use delegateMetadata instead")
  @SerialName("delegateMetadata")
  val legacyDelegateMetadata: JsonElement? = null,
  @SerialName("delegateMetadataV2")
  val delegateMetadata: PersistedDelegateMetadata? = null,
  val agentMetadata: PersistedAgentMetadata? = null,
  val permissionMode: String? = null,
  val plannerState: PlannerState? = null,
  val isEphemeral: Boolean = false,
  @Serializable(with = ProgressUISerializer::class)
  val progressUI: ProgressUI? = null,
) {
  /**
   * When the V2 object is absent, the legacy name is returned, which defaults to "Core" if the key
   * is missing from the stored JSON.
   */
  fun resolveDelegateName(): String? = delegateMetadata?.serializationId ?: legacyDelegateName


  /**
   * Extracts the delegate metadata from either the V2 or legacy field.
   */
  fun resolveDelegateMetadata(json: Json): DelegateMetadata? {
    // The serializer is chosen by the resolved name, so the name and the payload should come from
    // the same shape.
    val serializer = ConversationDelegateProvider.getMetadataSerializerForName(resolveDelegateName())
    // The legacy JSON element is used when the V2 object is absent or its payload is null.
    val rawMetadata = delegateMetadata?.serializedMetadata ?: legacyDelegateMetadata
    return DelegateMetadataSerializer.deserialize(rawMetadata, serializer, json)
  }
}
