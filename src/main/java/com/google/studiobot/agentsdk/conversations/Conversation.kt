package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.permissions.PermissionMode
import com.google.studiobot.agentsdk.trajectory.MutableTrajectory
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.agentsdk.trajectory.progressui.domain.ProgressUI
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.data.BlobFactory
import com.google.studiobot.datamodel.models.GenerationConfig
import java.nio.file.Path
import kotlinx.coroutines.flow.StateFlow

/** A conversation with an agent, as the chat and other callers drive it. */
interface Conversation {
  val id: String
  val agentConfiguration: AgentConfiguration
  val metadata: StateFlow<ConversationMetadata>
  val state: StateFlow<ConversationState>
  val isEphemeral: Boolean
  val isDeleted: Boolean
  val conversationTrajectory: MutableTrajectory
  val conversationAgentConfiguration: AgentConfiguration

  suspend fun configureWith(modelId: ModelId, runConfig: RunConfig, generationConfig: GenerationConfig)

  suspend fun submitUserQuery(text: String, blobs: List<Blob>, payloads: List<UserQueryStep.UserQueryPayload>)

  suspend fun proceedWithPlan(payloads: List<UserQueryStep.UserQueryPayload>)

  /** Stops the running query; returns the queued steering messages that were dropped. */
  suspend fun stop(): List<UserQueryStep>

  suspend fun forceSendSteerMessage(stepId: String)

  suspend fun removeSteerMessage(id: String)

  suspend fun setPermissionMode(mode: PermissionMode?)

  fun resetPlanningMode()

  fun updateProgressUI(progressUI: ProgressUI)

  suspend fun rename(newTitle: String)

  suspend fun clear()

  /** Summarises the conversation so far; the model is then sent the summary instead of it. */
  suspend fun compress()

  suspend fun rollback(removeLastUserQuery: Boolean)

  suspend fun getBlobFactory(): BlobFactory

  fun addListener(listener: ConversationListener)

  fun removeListener(listener: ConversationListener)
}

/** A conversation whose life (storage, export, deletion) a conversation manager controls. */
interface ManagedConversation : Conversation {
  suspend fun getConversationDelegate(): ConversationDelegate?

  suspend fun reattach()

  suspend fun shutdown(save: Boolean)

  suspend fun delete()

  suspend fun saveConversationTo(directory: Path)

  suspend fun computeJsonBundle(): String?

  suspend fun getExportMetadataAndSteps(): Pair<String, String>

  fun prepareMetadata(state: ConversationState): PersistedMetadata

  /** Answers the pending user request [key] of [ConversationState.pendingUserRequests] with [response]. */
  fun respondToUserRequest(key: UserRequestKey, response: Any?)
}

fun interface ConversationListener {
  fun onEvent(event: ConversationEvent)
}
