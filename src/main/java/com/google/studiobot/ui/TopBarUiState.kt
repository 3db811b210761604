/*
 * Holds the state the top bar shows: title, conversation list and selection, shortcut texts,
 * unread and attention flags, and new-conversation options; every field is read-only, so a change
 * means a new instance.
 */
package com.google.studiobot.ui

import com.google.studiobot.agentsdk.agents.AgentDescriptor
import com.google.studiobot.agentsdk.conversations.ConversationStatus

data class TopBarUiState(
  val title: String? = null,
  val conversations: List<ConversationListItemUiState> = emptyList(),
  val attentionStatus: ConversationStatus? = null,
  val initialFirstVisibleItemIndex: Int = 0,
  val newConversationShortcut: String? = null,
  val cycleConversationsShortcut: String? = null,
  val moveToNextShortcut: String? = null,
  val moveToPreviousShortcut: String? = null,
  val openInNewTabButtonState: OpenInNewTabButtonState = OpenInNewTabButtonState.HIDDEN,
  val hasUnreadResponses: Boolean = false,
  val openConversationsInNewTab: Boolean = false,
  val isNewConversationEnabled: Boolean = true,
  /** The ACP agents a new conversation may be with, beside the built-in agent. */
  val acpAgents: List<AgentDescriptor> = emptyList(),
) {
  /**
   * Returns -1 when the list is empty or no item is selected, and the first match if several are;
   * it is computed at construction, so copy() with a new list recomputes it.
   */
  val selectedIndex = conversations.indexOfFirst { it.isSelected }
}
