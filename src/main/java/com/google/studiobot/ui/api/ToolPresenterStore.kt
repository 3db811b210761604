package com.google.studiobot.ui.api

import com.google.studiobot.agentsdk.conversations.UserRequestKey
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.UserRequest
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.ui.PermissionsApprovalUiState
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * How the timeline presents tool calls: through the presenter of a registered [ToolPayloadRenderer]
 * that can render the call's payload (one presenter per step, fed the step as it updates), by default
 * the tool's name, its arguments and its response.
 */
open class ToolPresenterStore(
  private val project: Project? = null,
  private val userRequestsFlow: StateFlow<Map<UserRequestKey, UserRequest<*>>> = MutableStateFlow(emptyMap()),
  private val permissionsApprovalUiStateFlow: StateFlow<PermissionsApprovalUiState> = MutableStateFlow(PermissionsApprovalUiState.NothingToApprove),
) {
  private val presenters = ConcurrentHashMap<String, Pair<MutableStateFlow<ToolCallStep>, ToolPayloadPresenter>>()

  open fun title(step: ToolCallStep): String =
    step.toolName + step.args.entries.joinToString(", ", "(", ")") { (key, value) -> "$key=$value" }

  open fun details(step: ToolCallStep): String? = step.response.message

  /** The presenter of [step] when a registered renderer can render its payload, else null. */
  @Suppress("UNCHECKED_CAST")
  fun presenter(step: ToolCallStep): ToolPayloadPresenter? {
    val payload = step.payload ?: return null
    presenters[step.id]?.let { return it.second }
    val renderer = ToolPayloadRenderer.EP_NAME.extensionList.firstOrNull { it.canRender(payload) } ?: return null
    val stepFlow = MutableStateFlow(step)
    val presenter =
      (renderer as ToolPayloadRenderer<ToolCallPayload<*>, *>)
        .createPresenter(project ?: return null, step.id, stepFlow, payload, userRequestsFlow, permissionsApprovalUiStateFlow)
    presenters[step.id] = stepFlow to presenter
    return presenter
  }

  /** Hands the newest snapshot of [step] to its presenter. */
  fun update(step: ToolCallStep) {
    presenters[step.id]?.first?.value = step
  }
}
