package com.google.studiobot.agentsdk.tools

import com.google.studiobot.agentsdk.conversations.AgentEnvironment
import com.google.studiobot.agentsdk.conversations.ConversationEvent
import com.google.studiobot.agentsdk.conversations.UserRequestHandlerImpl
import com.google.studiobot.agentsdk.io.AgentDocumentTracker
import com.google.studiobot.agentsdk.permissions.PermissionMode
import com.google.studiobot.agentsdk.permissions.PermissionSettings
import com.google.studiobot.agentsdk.planning.Planner
import com.google.studiobot.agentsdk.trajectory.DefaultTrajectory
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.data.BlobFactory
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.ModelApi
import com.intellij.openapi.project.Project
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope

/** The context of one query of a conversation. */
class InvocationContextImpl private constructor(
  override val project: Project,
  override val conversationId: String,
  val invocationId: String,
  override val model: ModelApi,
  override val scope: CoroutineScope,
  val permissionSettings: PermissionSettings,
  val permissionMode: () -> PermissionMode,
  val planner: Planner,
  override val runConfig: RunConfig,
  override val generationConfig: GenerationConfig,
  val documentTracker: AgentDocumentTracker,
  val fileInteractionHandler: FileInteractionHandlerImpl,
  val agentEnvironment: AgentEnvironment,
  val requestHandler: UserRequestHandlerImpl,
  val trajectory: DefaultTrajectory,
  val blobFactory: BlobFactory,
  val clock: Clock,
) : InvocationContext {
  override val eventDispatcher: (ConversationEvent) -> Unit = { trajectory.eventDispatcher(it) }

  companion object {
    fun create(
      project: Project,
      conversationId: String,
      invocationId: String,
      model: ModelApi,
      sessionScope: CoroutineScope,
      permissionSettings: PermissionSettings,
      permissionMode: () -> PermissionMode,
      planner: Planner,
      runConfig: RunConfig?,
      generationConfig: GenerationConfig?,
      documentTracker: AgentDocumentTracker,
      fileInteractionHandler: FileInteractionHandlerImpl,
      agentEnvironment: AgentEnvironment,
      requestHandler: UserRequestHandlerImpl,
      trajectory: DefaultTrajectory,
      blobFactory: BlobFactory,
      clock: Clock,
    ): InvocationContext =
      InvocationContextImpl(
        project, conversationId, invocationId, model, sessionScope, permissionSettings, permissionMode, planner,
        runConfig ?: RunConfig(), generationConfig ?: GenerationConfig.defaultForAgent(), documentTracker,
        fileInteractionHandler, agentEnvironment, requestHandler, trajectory, blobFactory, clock,
      )
  }
}
