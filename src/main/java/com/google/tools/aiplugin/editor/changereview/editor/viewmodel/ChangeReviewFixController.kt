/*
 * Exposes the fix states and edited prompts of the current review state as flows that follow the
 * state when it is replaced. Updates write straight into the current state's own flows. Sending
 * reads the SELECTED suggestions when the launched job runs and hands them to FixSuggestionAgent.
 */
package com.google.tools.aiplugin.editor.changereview.editor.viewmodel

import com.google.tools.aiplugin.editor.changereview.agent.FixSuggestionAgent
import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewState
import com.google.tools.aiplugin.editor.changereview.session.FixState
import com.google.tools.aiplugin.editor.changereview.session.SessionMetadata
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** The suggestions' fix states and edited prompts, and sending the selected fixes to the agent. */
@OptIn(ExperimentalCoroutinesApi::class)
class ChangeReviewFixController(
  private val project: Project,
  private val state: StateFlow<ChangeReviewState>,
  private val metadata: SessionMetadata,
  private val scope: CoroutineScope,
) {
  /**
   * flatMapLatest switches to the new state's fixPrompts whenever a new ChangeReviewState is
   * emitted. The initial value is read at construction, and Eagerly keeps collection running for
   * the scope's lifetime.
   */
  val suggestionFixStates: StateFlow<Map<String, FixState>> =
    state.flatMapLatest { it.fixPrompts }.stateIn(scope, SharingStarted.Eagerly, state.value.fixPrompts.value)

  val editedFixPrompts: StateFlow<Map<String, String>> =
    state.flatMapLatest { it.editedFixPrompts }.stateIn(scope, SharingStarted.Eagerly, state.value.editedFixPrompts.value)

  fun updateFixState(suggestionId: String, fixState: FixState) = state.value.updateFixState(listOf(suggestionId), fixState)

  /**
   * Setting an id that already has a prompt replaces it; clearing an id that was never set leaves
   * the map unchanged.
   */
  fun setEditedFixPrompt(suggestionId: String, prompt: String) = state.value.editedFixPrompts.update { it + (suggestionId to prompt) }

  fun clearEditedFixPrompt(suggestionId: String) = state.value.editedFixPrompts.update { it - suggestionId }

  /** Sends the selected suggestions to the fix conversation in one prompt; they become SENT_TO_AGENT, or FAILED. */
  fun sendSelectedFixes(): Job =
    scope.launch {
      val current = state.value
      // Only suggestions whose id maps to SELECTED are sent; with no data or summary, the list is
      // empty.
      val selected =
        current.changeReviewData.value?.summary?.suggestions.orEmpty().filter { current.fixPrompts.value[it.id] == FixState.SELECTED }
      FixSuggestionAgent(project, current, metadata, selected).runAgent()
    }
}
