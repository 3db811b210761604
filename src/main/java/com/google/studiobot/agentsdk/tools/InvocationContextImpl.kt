/*
 * Carries one query's project, model, scope, configs and trackers to the tools it runs, and
 * decides their permission requests. A request is checked in a fixed order, where the first step
 * to reach a result ends the check: the .aiexclude block, FULL_YOLO mode, the stored rules,
 * automatic approval, the supervisor (only in AGENT_SUPERVISION mode), and finally the user.
 * Questions to the user go through the shared UserRequestHandlerImpl, keyed by trajectory id and
 * step id. While a question is pending, the step's status is WAITING_FOR_USER, and it goes back to
 * RUNNING once the question is answered.
 */
package com.google.studiobot.agentsdk.tools

import com.google.studiobot.agentsdk.conversations.AgentEnvironment
import com.google.studiobot.agentsdk.conversations.ConversationEvent
import com.google.studiobot.agentsdk.conversations.UserRequestHandlerImpl
import com.google.studiobot.agentsdk.io.AgentDocumentTracker
import com.google.studiobot.agentsdk.conversations.UserRequestKey
import com.google.studiobot.agentsdk.permissions.AbstractPermissionRequest
import com.google.studiobot.agentsdk.permissions.AgentSupervisorService
import com.google.studiobot.agentsdk.permissions.FilePermissionRequest
import com.google.studiobot.agentsdk.permissions.PermissionChecker
import com.google.studiobot.agentsdk.permissions.PermissionDecision
import com.google.studiobot.agentsdk.permissions.PermissionMode
import com.google.studiobot.agentsdk.permissions.SupervisorModelService
import com.google.studiobot.agentsdk.permissions.isAutoApproved
import com.google.studiobot.agentsdk.permissions.isBlocked
import com.google.studiobot.agentsdk.permissions.isPreviouslyApproved
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStepImpl
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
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
  override val documentTracker: AgentDocumentTracker,
  override val fileInteractionHandler: FileInteractionHandlerImpl,
  val agentEnvironment: AgentEnvironment,
  val requestHandler: UserRequestHandlerImpl,
  val trajectory: DefaultTrajectory,
  val blobFactory: BlobFactory,
  val clock: Clock,
) : InvocationContext {
  /**
   * The lambda reads trajectory.eventDispatcher on every call instead of capturing it once.
   */
  override val eventDispatcher: (ConversationEvent) -> Unit = { trajectory.eventDispatcher(it) }

  val trajectoryId: String
    get() = trajectory.id

  /**
   * Built once per context from permissionSettings; decide uses it for the .aiexclude check, the
   * rule lookup and the approval options.
   */
  override val permissionChecker = PermissionChecker(project, permissionSettings)

  override suspend fun isPermissionApproved(step: MutableToolCallStep, request: AbstractPermissionRequest): Boolean {
    val decision = decide(step, request)
    if (decision is PermissionDecision.Approved) return true
    // For example, Denied with rationale "x" gives "Permission denied: x"; a null decision, an
    // Ask, or a denial with no rationale gives just "Permission denied".
    val reason = (decision as? PermissionDecision.Denied)?.rationale?.let { ": $it" }.orEmpty()
    // Only an Approved decision passes, so any other outcome, null included, writes this error
    // into the step before returning false.
    step.setResponse(Response.error("Permission denied$reason", ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL))
    return false
  }

  private suspend fun decide(step: MutableToolCallStep, request: AbstractPermissionRequest): PermissionDecision? {
    // An excluded file is refused whatever the mode and the stored rules say.
    if (request is FilePermissionRequest && request.getAiExclusionStatus().isBlocked(permissionChecker)) {
      return PermissionDecision.Denied("${request.normalizedPath} is excluded from AI access by .aiexclude")
    }
    val mode = permissionMode()
    // Approved decisions made here and below are marked transient.
    if (mode == PermissionMode.FULL_YOLO) return PermissionDecision.Approved(isTransient = true)
    val checkerContext = PermissionChecker.Context(project, permissionChecker)
    val ruled = permissionChecker.getDecision(checkerContext, request)
    // Any result other than Ask, approval or denial, ends the check before the mode-specific
    // steps.
    if (ruled != PermissionDecision.Ask) return ruled
    // Reading a file of the project that no rule decides is allowed in every mode, as strict mode allows it.
    if (request.isAutoApproved(project, mode)) return PermissionDecision.Approved(isTransient = true)
    if (mode == PermissionMode.AGENT_SUPERVISION) {
      val supervisor = AgentSupervisorService.getInstance()
      if (supervisor.isPreviouslyApproved(project, request)) return PermissionDecision.Approved(isTransient = true)
      // The goal is the text of the most recent user query step, or null if the trajectory has
      // none.
      val userGoal = trajectory.steps.filterIsInstance<UserQueryStep>().lastOrNull()?.text
      val verdict =
        automaticAuditorDecision(
          mode.toEvaluatedMode(),
          request.getPermissionType(),
          supervisor.evaluate(project, request, model, userGoal, SupervisorModelService.getInstance(), trajectory.steps),
        )
      // Only approvals are handed to the supervisor's addApproved.
      if (verdict is PermissionDecision.Approved) supervisor.addApproved(request)
      // A verdict of Ask falls through to asking the user.
      if (verdict != PermissionDecision.Ask) return verdict
    }
    val userRequest = PermissionUserRequest(request.getApprovalOptions(checkerContext, brief = false))
    val choice = requestUserInput(step, userRequest)
    // If the user picks no option, or the option's approve gives null, DENIED is passed on
    // instead.
    return automaticSupervisedDecision(request, mode.toEvaluatedMode(), request.getPermissionType(), choice?.approve?.invoke(null) ?: PermissionDecision.DENIED)
  }

  override suspend fun <R> requestUserInput(step: MutableToolCallStep, request: UserRequest<R>): R {
    // A step can have only one pending question under this key.
    val key = UserRequestKey(trajectory.id, step.id)
    // Lets respond, called from the UI, reach the handler under the same key as the pending
    // request.
    if (request is PermissionUserRequest) request.onResponse = { requestHandler.respond(key, it) }
    setStatus(step, StepStatus.WAITING_FOR_USER)
    try {
      return requestHandler.addNewRequest(key, request).await()
    } finally {
      // Runs even when the await throws, for example on cancellation, so the step never stays
      // WAITING_FOR_USER.
      setStatus(step, StepStatus.RUNNING)
    }
  }

  /**
   * Only a MutableToolCallStepImpl has its status set, which also fires its update callback; any
   * other step kind only gets the event.
   */
  private fun setStatus(step: MutableToolCallStep, status: StepStatus) {
    (step as? MutableToolCallStepImpl)?.status = status
    eventDispatcher(ConversationEvent.ToolCallStatusChanged(trajectory.id, step.toolName, status))
  }

  companion object {
    /**
     * A null runConfig becomes RunConfig() and a null generationConfig becomes the agent default;
     * sessionScope becomes the context's scope.
     */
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
