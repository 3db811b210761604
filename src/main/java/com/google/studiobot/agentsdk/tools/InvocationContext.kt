package com.google.studiobot.agentsdk.tools

import com.google.studiobot.agentsdk.conversations.ConversationEvent
import com.google.studiobot.agentsdk.io.AgentDocumentTracker
import com.google.studiobot.agentsdk.permissions.AbstractPermissionRequest
import com.google.studiobot.agentsdk.permissions.PermissionChecker
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.ModelApi
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

/** What one run of an agent query hands to its tools and slash commands. */
interface InvocationContext {
  val project: Project
  val conversationId: String
  val model: ModelApi
  val scope: CoroutineScope
  val runConfig: RunConfig
  val generationConfig: GenerationConfig
  val eventDispatcher: (ConversationEvent) -> Unit
  val permissionChecker: PermissionChecker
  val documentTracker: AgentDocumentTracker
  val fileInteractionHandler: FileInteractionHandlerImpl

  /** Decides [request] by the rules, the permission mode, the supervisor or the user; on a denial sets the step's response. */
  suspend fun isPermissionApproved(step: MutableToolCallStep, request: AbstractPermissionRequest): Boolean

  /** Puts [request] before the user, the step waiting for the user until it is answered. */
  suspend fun <R> requestUserInput(step: MutableToolCallStep, request: UserRequest<R>): R
}
