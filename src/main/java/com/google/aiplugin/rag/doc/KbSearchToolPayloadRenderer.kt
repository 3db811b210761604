/*
 * Lets the UI show KbSearchPayload tool calls. canRender selects this renderer by payload type,
 * and createPresenter returns a KbSearchToolPayloadPresenter built from the step's state flow
 * alone.
 */
package com.google.aiplugin.rag.doc

import com.google.studiobot.agentsdk.conversations.UserRequestKey
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.UserRequest
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.ui.PermissionsApprovalUiState
import com.google.studiobot.ui.api.KnowledgeResultsToolPayloadPresenter
import com.google.studiobot.ui.api.ToolPayloadRenderer
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.StateFlow

class KbSearchToolPayloadRenderer : ToolPayloadRenderer<KbSearchPayload, KnowledgeResultsToolPayloadPresenter> {
  /**
   * The match depends solely on the runtime type, so a KbSearchPayload is claimed regardless of
   * what it holds, while lookup payloads go to their own renderer.
   */
  override fun canRender(payload: ToolCallPayload<*>): Boolean {
    return payload is KbSearchPayload
  }

  override fun createPresenter(
    project: Project,
    stepId: String,
    stepFlow: StateFlow<ToolCallStep>,
    payload: KbSearchPayload,
    userRequestsFlow: StateFlow<Map<UserRequestKey, UserRequest<*>>>,
    permissionsApprovalUiStateFlow: StateFlow<PermissionsApprovalUiState>,
  ): KnowledgeResultsToolPayloadPresenter {
    // The presenter receives nothing but stepFlow, so its view tracks the step's changing state;
    // the project, step id and payload are not handed over.
    return KbSearchToolPayloadPresenter(stepFlow)
  }
}
