package com.google.studiobot.ui.api

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.google.studiobot.agentsdk.conversations.UserRequestKey
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.UserRequest
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.ui.PermissionsApprovalUiState
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.jewel.ui.component.InfoText
import org.jetbrains.jewel.ui.component.Text

/** Draws one tool call of the timeline, following its step as it updates. */
interface ToolPayloadPresenter {
  @Composable fun Content(modifier: Modifier)
}

/** Renders the tool calls whose payload it [canRender], through a presenter made for each call. */
interface ToolPayloadRenderer<P : ToolCallPayload<*>, R : ToolPayloadPresenter> {
  fun canRender(payload: ToolCallPayload<*>): Boolean

  fun createPresenter(
    project: Project,
    stepId: String,
    stepFlow: StateFlow<ToolCallStep>,
    payload: P,
    userRequestsFlow: StateFlow<Map<UserRequestKey, UserRequest<*>>>,
    permissionsApprovalUiStateFlow: StateFlow<PermissionsApprovalUiState>,
  ): R

  companion object {
    val EP_NAME = ExtensionPointName<ToolPayloadRenderer<*, *>>("com.google.studiobot.toolPayloadRenderer")
  }
}

/** One article a knowledge-base tool found. */
data class KnowledgeResult(val title: String, val url: String? = null, val snippet: String? = null)

/** Presents a knowledge-base tool call: a heading and the articles in its step's payload. */
abstract class KnowledgeResultsToolPayloadPresenter(private val stepFlow: StateFlow<ToolCallStep>) : ToolPayloadPresenter {
  abstract fun heading(step: ToolCallStep): String

  abstract fun results(step: ToolCallStep): List<KnowledgeResult>

  @Composable
  override fun Content(modifier: Modifier) {
    val step by stepFlow.collectAsState()
    Column(modifier.testTag("toolPayload.knowledgeResults"), verticalArrangement = Arrangement.spacedBy(4.dp)) {
      Text(heading(step))
      results(step).forEach { result ->
        Text("• ${result.title}" + result.url?.let { " ($it)" }.orEmpty())
        result.snippet?.let { InfoText(it) }
      }
    }
  }
}
