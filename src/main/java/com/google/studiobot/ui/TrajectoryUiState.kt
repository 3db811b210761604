/*
 * Picks which screen a trajectory shows as one of five exclusive cases, so a `when` over this
 * sealed type must handle each of them. Only Onboarding and Timeline carry data; the other three
 * are stateless singletons.
 */
package com.google.studiobot.ui

import com.google.studiobot.agentsdk.permissions.PermissionMode
import com.google.studiobot.ui.progressui.ProgressUIState
import com.google.studiobot.ui.querybox.QueryBoxState

/** Top-level UI state of a trajectory. */
sealed interface TrajectoryUiState {
  data object Initializing : TrajectoryUiState

  data class Onboarding(val onboardingUiState: OnboardingUiState) : TrajectoryUiState

  data object ContextApproval : TrajectoryUiState

  data object ConversationStoreLocked : TrajectoryUiState

  /**
   * Every field has a default, so Timeline() alone gives an enabled view with no banners, no model
   * chosen, nothing to approve, strict permission mode with both flags off, progress not available
   * and the query box as input area. Single fields can be changed with copy().
   */
  data class Timeline(
    val topBarState: TopBarUiState = TopBarUiState(),
    val timelineState: TimelineUiState = TimelineUiState(),
    val banners: List<BannerUiState> = listOf(),
    val contextUsageState: ContextUsageUiState = ContextUsageUiState(),
    val modelPickerState: ModelPickerUiState = ModelPickerUiState(null, listOf(), false),
    val queryBoxState: QueryBoxState = QueryBoxState(),
    val permissionsApprovalState: PermissionsApprovalUiState = PermissionsApprovalUiState.NothingToApprove,
    val tierBadgeUiState: TierBadgeUiState = TierBadgeUiState(),
    val permissionModeUiState: PermissionModeUiState = PermissionModeUiState(PermissionMode.STRICT, false, false),
    val progressUiState: ProgressUIState = ProgressUIState.NotAvailable,
    val isEnabled: Boolean = true,
    val userInputAreaUiState: UserInputAreaUiState = UserInputAreaUiState.QueryBox,
  ) : TrajectoryUiState
}
