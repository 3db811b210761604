/*
 * Sends a batch of selected review suggestions to one shared fix conversation and records the
 * outcome. runAgent times applyFixSuggestions and passes its result to a metrics event.
 * applyFixSuggestions resolves the session's model, then reuses the conversation whose id is
 * stored in the review state or creates, configures and stores a new one. It shows that
 * conversation on the UI thread, submits a single combined prompt, and marks the suggestions as
 * sent or failed. Each suggestion's prompt text comes from the user's edited version when the
 * state holds one for its id.
 */
package com.google.tools.aiplugin.editor.changereview.agent

import com.android.studio.ml.ChangeReviewEvent
import com.android.studio.ml.MetricsReporter
import com.google.aiplugin.agents.AgentNotificationService
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.prompt.PromptSectionOp
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.tools.ToolSetId
import com.google.tools.aiplugin.editor.changereview.ChangeReviewBundle
import com.google.tools.aiplugin.editor.changereview.model.ChangeReviewData
import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewState
import com.google.tools.aiplugin.editor.changereview.session.FixState
import com.google.tools.aiplugin.editor.changereview.session.SessionMetadata
import com.google.tools.aiplugin.editor.changereview.settings.ChangeReviewModelSelector
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The Fix Suggestion Agent.
 *
 * Group selected suggestions and send them to the Fix Conversation.
 */
class FixSuggestionAgent(
  val project: Project,
  val state: ChangeReviewState,
  val metadata: SessionMetadata,
  val suggestions: List<ChangeReviewData.SuggestionElement>,
) {
  /**
   * Metrics are logged on every path, including an empty suggestion list or a missing model, where
   * both counts are 0.
   */
  suspend fun runAgent() {
    val startTime = TimeSource.Monotonic.markNow()
    val (sentCount, failedCount) = applyFixSuggestions()
    logSuggestedFixes(startTime, sentCount, failedCount)
  }

  /**
   * Returns a pair of sent count and failed count.
   */
  private suspend fun applyFixSuggestions(): Pair<Int, Int> {
    if (suggestions.isEmpty()) return Pair(0, 0)

    val modelSelector = ChangeReviewModelSelector.getInstance(project)
    // Get current selected model for this session. Show notification and return if the model is
    // not set up.
    val agentModel =
      modelSelector.getModelWithNotification(
        metadata.modelId,
        metadata.sourceConversationId
      ) ?: return Pair(0, 0)

    // Get or create conversation
    val conversationManager = ConversationManager.getInstance(project)
    // A stored id is reused only when the manager still returns a conversation for it; otherwise
    // the block below creates a fresh one.
    var converstion = state.fixConversationId.value?.let { conversationManager.getConversation(it) }

    if (converstion == null) {
      // The custom agent appends an execution-mode section to the system instructions so the agent
      // applies fixes directly, and keeps the default tool list with the memory tool enabled.
      val cfg = AgentConfigurations.customAgent(
        mapOf(
          PromptSectionType.SYSTEM_INSTRUCTIONS to PromptSectionOp.Append(
            PromptSectionType.SYSTEM_INSTRUCTIONS,
            """# Execution Mode
Do not enter planning mode, do not create an implementation plan artifact (such as `implementation_plan.md`), and do not invoke planning subagents. Directly perform the requested fix."""
          )
        ),
        ToolSetId.defaultAgentToolList,
        disableMemoryTool = false
      )
      // The model is bound right after creation so the first query already runs on the session's
      // selected model.
      converstion = conversationManager.createConversation(cfg)
      converstion.configureWith(
        ModelId.getId(agentModel.config),
        RunConfig(),
        GenerationConfig.defaultForAgent()
      )
      // Storing the id makes later batches in the same review state go to this same conversation
      // instead of opening new ones.
      state.setFixConversationId(converstion.id)
    }

    // Show the fix conversation
    withContext(Dispatchers.EDT) {
      // Showing the conversation is a UI call, so it runs on the EDT; if the service has no
      // instance, nothing is shown and submission still proceeds.
      AgentNotificationService.getInstance(project)?.showConversation(converstion!!.id)
    }

    val prompt = buildFixPrompt()

    // Fix states change only after submitUserQuery returns, so a submission that throws leaves the
    // whole batch marked FAILED instead of SENT_TO_AGENT.
    try {
      converstion.submitUserQuery(prompt, emptyList(), emptyList())
      val ids = suggestions.map { it.id }
      state.updateFixState(ids, FixState.SENT_TO_AGENT)
      val notificationGroup = NotificationGroupManager.getInstance().getNotificationGroup("Change Review")
      notificationGroup.createNotification(
        ChangeReviewBundle.message("change.review.notification.title"),
        ChangeReviewBundle.message("change.review.suggestions.fix.sent", suggestions.size),
        NotificationType.INFORMATION
      ).notify(project)
      // The outcome is all or nothing: with three suggestions the result is either 3 sent and 0
      // failed or 0 sent and 3 failed.
      return Pair(suggestions.size, 0)
    } catch (e: Exception) {
      Logger.getInstance(FixSuggestionAgent::class.java).warn("Failed to submit fix suggestions to agent", e)
      val ids = suggestions.map { it.id }
      state.updateFixState(ids, FixState.FAILED)
      val notificationGroup = NotificationGroupManager.getInstance().getNotificationGroup("Change Review")
      notificationGroup.createNotification(
        ChangeReviewBundle.message("change.review.notification.title"),
        ChangeReviewBundle.message("change.review.suggestions.fix.error"),
        NotificationType.WARNING
      ).notify(project)
      return Pair(0, suggestions.size)
    }
  }

  /** Builds a fix prompt from the selected suggestions. */
  private fun buildFixPrompt(): String {
    // A single suggestion is sent as its own prompt text, with no header or numbering.
    if (suggestions.size == 1) {
      return state.editedFixPrompts.value[suggestions.first().id] ?: suggestions.first().fixPrompt
    }

    // Several fixes are numbered from 1. For two suggestions the prompt is the header "Please
    // apply the following 2 fixes:", then for each a blank line, "### Fix 1: <summary>" and its
    // trimmed prompt.
    return buildString {
      appendLine("Please apply the following ${suggestions.size} fixes:")

      suggestions.forEachIndexed { index, suggestion ->
        val prompt = state.editedFixPrompts.value[suggestion.id] ?: suggestion.fixPrompt
        appendLine()
        appendLine("### Fix ${index + 1}: ${suggestion.summary}")
        // Trimming stops leading or trailing whitespace in a prompt from adding blank lines
        // between the numbered sections.
        appendLine(prompt.trim())
      }
    }
  }

  private fun logSuggestedFixes(startTime: TimeMark, sentCount: Int, failedCount: Int) {
    // The duration is measured from the mark taken in runAgent, so it covers model lookup,
    // conversation setup, showing the UI and submission.
    val suggestedFixEvent = ChangeReviewEvent.SuggestedFixes(
      sessionId = metadata.sessionId,
      suggestionCount = suggestions.size,
      sentCount = sentCount,
      failedCount = failedCount,
      duration = startTime.elapsedNow()
    )
    MetricsReporter.getInstance().logChangeReviewEvent(suggestedFixEvent)
  }
}
