/*
 * Gives a preview panel a timeline of whichever conversation is active. Each new active
 * conversation replaces the previous subscription through flatMapLatest. The result is held by
 * stateIn with Eagerly, so collection starts at once in the given scope, and the value is null
 * until the first combined state arrives.
 */
package com.google.studiobot.controller

import com.google.studiobot.agentsdk.conversations.Conversation
import com.google.studiobot.agentsdk.conversations.ConversationStatus
import com.google.studiobot.ui.TimelineUiState
import com.google.studiobot.ui.api.ToolPresenterStore
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn

/** The timeline of a conversation shown outside the chat window (a preview of it). */
class ChatHistoryController(private val project: Project, parentDisposable: Disposable) {
  val toolPresenterStore = ToolPresenterStore()

  /** The timeline of whichever conversation [activeConversation] holds; null while there is none. */
  @OptIn(ExperimentalCoroutinesApi::class)
  fun createTimelineUiStateFlow(scope: CoroutineScope, activeConversation: StateFlow<Conversation?>): StateFlow<TimelineUiState?> =
    activeConversation
      .flatMapLatest { conversation ->
        conversation?.let {
          // Combine emits only after both state and metadata have a value, then again on each
          // change of either. Unlike the chat window's timeline, isGenerating here counts only
          // RUNNING.
          combine(it.state, it.metadata) { state, metadata ->
            TimelineUiState(
              selectedConversationId = metadata.id,
              steps = state.trajectory.steps,
              isGenerating = metadata.status == ConversationStatus.RUNNING,
            )
          }
        } ?: flowOf(null)
      }
      .stateIn(scope, SharingStarted.Eagerly, null)
}
