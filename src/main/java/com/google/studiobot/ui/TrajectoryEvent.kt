package com.google.studiobot.ui

import com.google.studiobot.agentsdk.permissions.PermissionMode
import com.google.studiobot.ui.querybox.CompletionPopupEvent
import com.google.studiobot.ui.querybox.QueryBoxEvent
import java.nio.file.Path

/** What the chat screen asks its controller to do. */
sealed interface TrajectoryEvent {
  data class ConversationPresented(val conversationId: String) : TrajectoryEvent

  /** Submits [query], or the query box's text when it is null. */
  data class SubmitQuery(val query: String? = null) : TrajectoryEvent

  data class ResizeToolWindow(val widthDeltaDp: Int) : TrajectoryEvent

  data object DismissProgressUI : TrajectoryEvent

  data object Compress : TrajectoryEvent

  data object StopGeneration : TrajectoryEvent

  data class QueryBox(val event: QueryBoxEvent) : TrajectoryEvent

  data class ModelPicker(val event: ModelPickerEvent) : TrajectoryEvent

  data class CompletionPopup(val event: CompletionPopupEvent) : TrajectoryEvent

  data class OpenImageAttachmentPreview(val path: Path) : TrajectoryEvent

  data class AskUserSubmitted(val choices: List<String>) : TrajectoryEvent

  data class ElicitationSubmitted(val values: Map<String, Any?>) : TrajectoryEvent

  data object ElicitationCancelled : TrajectoryEvent

  data class AuthMethodSelected(val agentId: String, val methodId: String) : TrajectoryEvent

  data class AuthMethodCancelled(val agentId: String) : TrajectoryEvent

  data class PermissionsApproval(val event: PermissionsApprovalEvent) : TrajectoryEvent

  data class OnboardingPresented(val providerId: String, val state: OnboardingUiState) : TrajectoryEvent

  /** The user did the step of [screen], with what they chose there (a product variant, a Cloud project, a licence). */
  data class OnboardingStepDone(val providerId: String, val screen: OnboardingUiState.StudioModels.Screen, val choice: String = "") : TrajectoryEvent

  /** The permission-mode control's event. */
  data class PermissionModeSelected(val mode: PermissionMode) : TrajectoryEvent

  // The top bar's conversation list.
  data object NewConversation : TrajectoryEvent

  /** A new conversation with the ACP agent [agentId] of acp.json. */
  data class NewAcpConversation(val agentId: String) : TrajectoryEvent

  data class SelectConversation(val conversationId: String) : TrajectoryEvent

  data class RenameConversation(val conversationId: String, val title: String) : TrajectoryEvent

  data class DeleteConversation(val conversationId: String) : TrajectoryEvent

  data class ExportConversation(val conversationId: String, val target: Path) : TrajectoryEvent

  data class ImportConversation(val source: Path) : TrajectoryEvent
}
