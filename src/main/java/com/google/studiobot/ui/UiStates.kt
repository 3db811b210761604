package com.google.studiobot.ui

import com.google.studiobot.agentsdk.conversations.ConversationStatus
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.permissions.ApprovalOption
import com.google.studiobot.agentsdk.permissions.PermissionMode
import com.google.studiobot.agentsdk.tools.AskUserRequest
import com.google.studiobot.agentsdk.tools.ElicitationFormRequest
import com.google.studiobot.agentsdk.tools.PermissionUserRequest
import com.google.studiobot.agentsdk.trajectory.Step
import com.google.studiobot.agentsdk.trajectory.Severity
import com.google.studiobot.ui.tools.AuthMethodRequest

/** The timeline: the selected conversation's steps, in order. */
data class TimelineUiState(
  val selectedConversationId: String? = null,
  val steps: List<Step> = emptyList(),
  val focusRequestCount: Int = 0,
  val isGenerating: Boolean = false,
) {
  /** The timeline as drawn: a row per step, then the footer. */
  val items: List<TimelineItemUiState>
    get() = steps.map { TimelineItemUiState.StepItem(it) } + TimelineItemUiState.Footer(isGenerating, emptyList())
}

/** One row of a drawn timeline. */
sealed interface TimelineItemUiState {
  data class StepItem(val step: Step) : TimelineItemUiState

  /** The end of the timeline: the progress while generating, and the actions on the last answer. */
  data class Footer(val isGenerating: Boolean, val actions: List<String>) : TimelineItemUiState
}

data class BannerUiState(val message: String, val severity: Severity = Severity.INFO)

/** Tokens the last model response used, when known. */
data class ContextUsageUiState(val usedTokens: Long? = null)

data class ModelPickerItem(val id: ModelId, val displayName: String)

data class ModelPickerUiState(val selectedModel: ModelPickerItem?, val models: List<ModelPickerItem>, val isEnabled: Boolean)

sealed interface ModelPickerEvent {
  data class SelectModel(val id: ModelId) : ModelPickerEvent
}

sealed interface PermissionsApprovalUiState {
  data object NothingToApprove : PermissionsApprovalUiState

  /** A tool waits for the user's answer to [request]. */
  data class AwaitingApproval(val request: PermissionUserRequest) : PermissionsApprovalUiState
}

sealed interface PermissionsApprovalEvent {
  data class OptionSelected(val request: PermissionUserRequest, val option: ApprovalOption) : PermissionsApprovalEvent
}

data class TierBadgeUiState(val text: String? = null, val tooltip: String? = null)

data class PermissionModeUiState(val mode: PermissionMode, val isVisible: Boolean, val isEnabled: Boolean)

data class ConversationListItemUiState(
  val id: String,
  val title: String,
  val status: ConversationStatus,
  val isSelected: Boolean,
  /** Answered since the user last saw it. */
  val hasUnreadResponse: Boolean = false,
)

enum class OpenInNewTabButtonState {
  HIDDEN,
}

/** What takes the user's input: the query box, or a panel answering the agent's request. */
sealed interface UserInputAreaUiState {
  data object QueryBox : UserInputAreaUiState

  data class AskUser(val userRequest: AskUserRequest) : UserInputAreaUiState

  data class Elicitation(val userRequest: ElicitationFormRequest) : UserInputAreaUiState

  data class AuthMethodSelector(val userRequest: AuthMethodRequest) : UserInputAreaUiState

  data class PermissionRequest(val permissionsApprovalUiState: PermissionsApprovalUiState) : UserInputAreaUiState
}

sealed interface OnboardingUiState {
  data class StudioModels(val providerId: String, val screen: Screen) : OnboardingUiState {
    sealed interface Screen {
      data object Login : Screen

      data object ProductVariantSelection : Screen

      data object GcpProjectSelection : Screen

      data class LicenseSelection(val licenses: List<String>) : Screen

      data class SelfAssignLicenseSelection(val licenses: List<String>) : Screen
    }

    /** The onboarding steps a provider's state can point at. */
    enum class Action(val id: String) {
      SELECT_GCP_PROJECT("select_gcp_project"),
      LOGIN("login"),
    }
  }
}
