/*
 * Shows a review conversation in the project's agent window, logging any failure as a warning
 * instead of throwing it, except cancellation.
 */
package com.google.tools.aiplugin.editor.changereview.editor.viewmodel

import com.google.tools.aiplugin.editor.changereview.agent.ReviewConversation
import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal suspend fun ChangeReviewViewModel.reattachActiveConversation(conversation: ReviewConversation) {
  try {
    conversation.showInAgentWindow(project)
  } catch (e: CancellationException) {
    throw e
  } catch (e: Throwable) {
    Logger.getInstance(CoroutineScope::class.java).warn("Failed to reattach conversation", e)
  }
}
