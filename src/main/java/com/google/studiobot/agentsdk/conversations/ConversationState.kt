/*
 * Models a conversation's status and the snapshots observers and persistence use. A conversation
 * stores only an internal status. The public status is derived from it by
 * `computeConversationStatus`, with `WAITING_FOR_USER` added while user requests are pending.
 * `ConversationState` is the live snapshot, and `PersistedConversationState` is what a
 * conversation is restored from. Serializable counterparts cover model ids, agent metadata and
 * delegate metadata, and the delegate's state is stored together with the id of the serializer
 * that wrote it.
 */
package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.agents.AgentDescriptor
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.models.ModelProfileId
import com.google.studiobot.agentsdk.permissions.PermissionMode
import com.google.studiobot.agentsdk.tools.UserRequest
import com.google.studiobot.agentsdk.trajectory.ImmutableTrajectory
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.agentsdk.trajectory.progressui.domain.ProgressUI
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/** The status of a conversation as observers see it. */
enum class ConversationStatus {
  READY,
  RUNNING,
  WAITING_FOR_USER,
  CLOSED;

  /**
   * Both `RUNNING` and `WAITING_FOR_USER` map to `RUNNING`. Only `computeConversationStatus`
   * restores `WAITING_FOR_USER`, and only while requests are pending.
   */
  fun toInternal(): InternalConversationStatus =
    when (this) {
      RUNNING, WAITING_FOR_USER -> InternalConversationStatus.RUNNING
      CLOSED -> InternalConversationStatus.CLOSED
      else -> InternalConversationStatus.READY
    }
}

/** The status a conversation keeps itself; a pending user request turns RUNNING into WAITING_FOR_USER. */
enum class InternalConversationStatus {
  READY,
  RUNNING,
  CLOSED,
}

/**
 * Pending requests matter only when the status is `RUNNING`. For example, `RUNNING` with one
 * request gives `WAITING_FOR_USER`, `RUNNING` with none gives `RUNNING`, and `READY` with one
 * request stays `READY`.
 */
fun computeConversationStatus(internal: InternalConversationStatus, userRequests: Map<UserRequestKey, UserRequest<*>>): ConversationStatus =
  when (internal) {
    InternalConversationStatus.READY -> ConversationStatus.READY
    InternalConversationStatus.CLOSED -> ConversationStatus.CLOSED
    InternalConversationStatus.RUNNING ->
      if (userRequests.isNotEmpty()) ConversationStatus.WAITING_FOR_USER else ConversationStatus.RUNNING
  }

data class ConversationTimestamps(val creationTime: Long, val lastUserQueryTime: Long, val lastModificationTime: Long)

data class ConversationMetadata(
  val id: String,
  val title: String?,
  val status: ConversationStatus,
  val timestamps: ConversationTimestamps,
  val modelId: ModelId? = null,
  val hasCustomTitle: Boolean = false,
  val permissionMode: PermissionMode? = null,
  val descriptor: AgentDescriptor,
)

/**
 * An immutable snapshot of a conversation. The pending queues default to empty.
 */
data class ConversationState(
  val metadata: ConversationMetadata,
  val trajectory: ImmutableTrajectory,
  val plannerState: PlannerState,
  val progressUI: ProgressUI,
  val pendingSteerMessages: List<UserQueryStep> = emptyList(),
  val pendingUserRequests: Map<UserRequestKey, UserRequest<*>> = emptyMap(),
  val pendingModelRequests: List<String> = emptyList(),
  /** The models an ACP agent offers for its sessions. */
  val models: List<ModelProfileId.AcpModel> = emptyList(),
)

/** What a conversation is restored from: its metadata, steps and delegate state as loaded. */
data class PersistedConversationState(
  val metadata: ConversationMetadata? = null,
  val trajectory: Trajectory? = null,
  val plannerState: PlannerState? = null,
  val progressUI: ProgressUI = ProgressUI.Idle,
  val savedImmutableStepCount: Int = 0,
  val visitedFiles: Set<String> = emptySet(),
  val delegateName: String? = null,
  val delegateMetadata: DelegateMetadata? = null,
  val agentMetadata: PersistedAgentMetadata? = null,
)

@Serializable
sealed class PlannerState {
  @Serializable data object Idle : PlannerState()
}

@Serializable
data class PersistedModelId(val providerId: String, val modelName: String) {
  /**
   * Copies provider and model name field for field. `toPersistedModelId` is the inverse.
   */
  fun toModelId() = ModelId(providerId, modelName)
}

fun ModelId.toPersistedModelId() = PersistedModelId(providerId, modelName)

@Serializable
data class PersistedAgentMetadata(
  val id: String,
  val displayName: String,
  val description: String? = null,
  val systemPrompt: String? = null,
  val sessionId: String? = null,
) {
  // `sessionId` is not carried into the descriptor.
  fun toDescriptor() = AgentDescriptor(id = id, displayName = displayName, description = description, systemPrompt = systemPrompt)
}

/** The delegate's own state, persisted beside the conversation's. */
interface DelegateMetadata

@Serializable
data class PersistedDelegateMetadata(val serializationId: String, val serializedMetadata: JsonElement)

object DelegateMetadataSerializer {
  /**
   * Returns null when either the metadata or the serializer is missing. The result stores the
   * serializer's id next to the encoded JSON.
   */
  fun serialize(delegateMetadata: DelegateMetadata?, serializer: Pair<String, KSerializer<DelegateMetadata>>?, json: Json): PersistedDelegateMetadata? {
    if (delegateMetadata == null || serializer == null) return null
    return PersistedDelegateMetadata(serializer.first, json.encodeToJsonElement(serializer.second, delegateMetadata))
  }

  /**
   * A decoding failure yields null instead of throwing, so the delegate then starts with no
   * restored metadata.
   */
  fun deserialize(raw: JsonElement?, serializer: Pair<String, KSerializer<DelegateMetadata>>?, json: Json): DelegateMetadata? =
    if (raw == null || serializer == null) null else runCatching { json.decodeFromJsonElement(serializer.second, raw) }.getOrNull()
}

/** Identifies a pending request to the user. */
data class UserRequestKey(val trajectoryId: String, val stepId: String)
