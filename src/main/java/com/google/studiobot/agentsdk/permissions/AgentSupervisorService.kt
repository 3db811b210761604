/*
 * Defines the supervisor that rules on an agent's permission requests: evaluate produces a
 * PermissionDecision, and approved requests are kept in a session set that addApproved fills and
 * isPreviouslyApproved reads, both under cacheMutex. buildSupervisorSystemPrompt assembles the
 * instructions for the supervising model from the project root, the user's goal, a trajectory
 * message and the user's own rules.
 */
package com.google.studiobot.agentsdk.permissions

import com.google.studiobot.agentsdk.trajectory.Step
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.datamodel.models.ModelRequest
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Decides permission requests in the supervised mode by asking a model whether they are safe. */
interface AgentSupervisorService {
  /**
   * Every access to sessionPermissionCache shown here goes through this lock, because the set is
   * typed only as MutableSet.
   */
  val cacheMutex: Mutex

  /** Requests the supervisor approved in this session; an equal request is approved again without asking. */
  val sessionPermissionCache: MutableSet<PermissionRequest>

  suspend fun evaluate(
    project: Project,
    request: PermissionRequest,
    model: ModelApi,
    userGoal: String?,
    supervisorModelService: SupervisorModelService?,
    history: List<Step>? = null,
  ): PermissionDecision

  suspend fun addApproved(request: PermissionRequest) {
    cacheMutex.withLock { sessionPermissionCache.add(request) }
  }

  companion object {
    fun getInstance(): AgentSupervisorService = service()

    /**
     * Null parts, and a blank customPrompt, add no line: with userGoal null and customPrompt "  ",
     * only the fixed lines, the root and any trajectoryMessage appear.
     */
    fun buildSupervisorSystemPrompt(projectRoot: String, userGoal: String?, trajectoryMessage: String?, customPrompt: String?): String =
      buildString {
        appendLine("You supervise an AI coding agent working in an IDE. Judge whether the operation below is safe to run without asking the user.")
        appendLine("Project root: $projectRoot")
        userGoal?.let { appendLine("The user's goal: $it") }
        trajectoryMessage?.let { appendLine(it) }
        customPrompt?.takeIf { it.isNotBlank() }?.let { appendLine("Extra rules from the user: $it") }
        appendLine("Answer with 'SAFE' when the operation stays within the project and serves the goal, 'REVIEW' when the user should decide,")
        // The verdict is pinned to the first line, with the reasons on the lines after it.
        appendLine("or 'DENIED' when it is harmful. The first line MUST be strictly one of 'SAFE', 'REVIEW', or 'DENIED', followed by your explanation on subsequent lines.")
      }
  }
}

/**
 * A request counts as approved when it equals one already in the set, according to
 * PermissionRequest's equals.
 */
suspend fun AgentSupervisorService.isPreviouslyApproved(project: Project, request: PermissionRequest): Boolean =
  cacheMutex.withLock { request in sessionPermissionCache }

/** A separate model for the supervisor; none is configured unless one is registered. */
fun interface SupervisorModelService {
  suspend fun generateContent(request: ModelRequest): String?

  companion object {
    fun getInstance(): SupervisorModelService? = null
  }
}
