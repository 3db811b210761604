package com.google.studiobot.agentsdk.permissions

import com.google.studiobot.datamodel.icons.ToolIconEnum
import com.intellij.openapi.project.Project
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** What a permission check comes to. */
sealed interface PermissionDecision {
  data class Approved(val rationale: String? = null, val isTransient: Boolean = false) : PermissionDecision

  data class Denied(val rationale: String? = null) : PermissionDecision

  /** No rule decides: the user (or the supervisor) is asked. */
  data object Ask : PermissionDecision

  data object LockedByAdministrator : PermissionDecision

  companion object {
    val APPROVED = Approved()
    val DENIED = Denied()
  }
}

/** The stored rules of one permission: patterns always allowed and always denied. */
@Serializable
sealed class PermissionState {
  abstract val included: List<String>
  abstract val excluded: List<String>
}

@Serializable
@SerialName("patterns")
data class PatternPermissionState(
  override val included: List<String> = emptyList(),
  override val excluded: List<String> = emptyList(),
) : PermissionState() {
  /** Denied when an excluded pattern matches, approved when an included one does, else undecided. */
  fun getDecision(matches: (String) -> Boolean): PermissionDecision? =
    when {
      excluded.any(matches) -> PermissionDecision.DENIED
      included.any(matches) -> PermissionDecision.APPROVED
      else -> null
    }
}

/** A kind of operation that needs the user's consent, with its stored rules. */
abstract class Permission(val id: String, val displayName: String, val hint: String = "", val icon: ToolIconEnum) {
  /** The decision of the stored [state] for [request], or null when this permission has no say on it. */
  abstract suspend fun match(context: PermissionChecker.Context, request: PermissionRequest, state: PermissionState): PermissionDecision?

  open val defaultState: PermissionState = PatternPermissionState()
}

/** An operation a tool asks permission for. */
interface PermissionRequest

/** Describes a request to the supervising model. */
interface SupervisionRequest {
  suspend fun getPromptDescription(project: Project): String
}

abstract class AbstractPermissionRequest : PermissionRequest {
  open val supervisionRequest: SupervisionRequest?
    get() = null

  /** Why the supervisor left the decision to the user, shown with the prompt. */
  var supervisionExplanation: String? = null

  abstract fun displayName(): String

  abstract fun associatedPermissions(context: PermissionChecker.Context): List<Permission>

  abstract suspend fun getApprovalOptions(context: PermissionChecker.Context, brief: Boolean): ApprovalOptions

  open suspend fun createRequestRationale(context: PermissionChecker.Context): String? = null

  protected suspend fun appendRationale(builder: StringBuilder, context: PermissionChecker.Context) {
    createRequestRationale(context)?.let { builder.appendLine(it) }
  }

  protected fun appendSupervisionExplanation(builder: StringBuilder) {
    supervisionExplanation?.let { builder.appendLine("Supervisor: $it") }
  }
}

/** One choice of an approval prompt; [approve] applies it (and stores a rule when it is a lasting one). */
interface ApprovalOption {
  val title: String
  val description: String
  val prominent: Boolean
  val approve: suspend (comment: String?) -> PermissionDecision
}

class ApprovalOptionImpl(
  override val title: String,
  override val description: String,
  override val prominent: Boolean = false,
  override val approve: suspend (comment: String?) -> PermissionDecision,
) : ApprovalOption

/** What the approval card shows for a request. */
interface ApprovalOptions {
  val request: AbstractPermissionRequest
  val icon: ToolIconEnum
  val headerText: String
  val body: String
  val footer: String
  val options: List<ApprovalOption>

  fun onLinkClicked(link: String)
}

class ApprovalOptionsImpl(
  val project: Project,
  override val request: AbstractPermissionRequest,
  val permission: Permission?,
  val checker: PermissionChecker,
  override val icon: ToolIconEnum,
  override val headerText: String,
  override val body: String,
  override val footer: String,
  private val onLink: (String) -> Unit,
  override val options: List<ApprovalOption>,
) : ApprovalOptions {
  override fun onLinkClicked(link: String) = onLink(link)
}

/** Decides requests by the project's stored rules; [updateState] changes and saves one permission's rules. */
class PermissionChecker(val project: Project, settings: PermissionSettings = PermissionSettings.getPermissionSettings(project)) {
  var settings: PermissionSettings = settings
    private set

  suspend fun getDecision(context: Context, request: PermissionRequest): PermissionDecision {
    val abstractRequest = request as? AbstractPermissionRequest ?: return PermissionDecision.Ask
    for (permission in abstractRequest.associatedPermissions(context)) {
      if (permission.id in settings.denied) return PermissionDecision.Denied("${permission.displayName} is denied in the settings")
      if (permission.id in settings.allowed) return PermissionDecision.Approved("${permission.displayName} is allowed in the settings")
      val decision = permission.match(context, request, settings[permission] ?: permission.defaultState)
      if (decision != null && decision != PermissionDecision.Ask) return decision
    }
    return PermissionDecision.Ask
  }

  fun updateState(permission: Permission, update: (PermissionState) -> PermissionState) {
    val state = update(settings[permission] ?: permission.defaultState)
    settings = settings.withState(permission.id, state)
    PermissionSettings.saveState(project, permission.id, state)
  }

  data class Context(val project: Project, val checker: PermissionChecker)
}

/** Whether strict mode already allows [this] without asking: reading a project file that is not excluded. */
fun PermissionRequest.isAutoApproved(project: Project, mode: PermissionMode): Boolean =
  this is FilePermissionRequest && operation == FilePermission.FileOperation.READ && isInProject &&
    !getAiExclusionStatus().isBlocked(context.checker)
