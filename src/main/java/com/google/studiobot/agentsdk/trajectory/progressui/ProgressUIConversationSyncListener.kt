package com.google.studiobot.agentsdk.trajectory.progressui

import com.android.studio.ml.bot.StudioBotFlags
import com.google.studiobot.agentsdk.conversations.Conversation
import com.google.studiobot.agentsdk.conversations.ConversationEvent
import com.google.studiobot.agentsdk.conversations.ConversationListener
import com.google.studiobot.agentsdk.conversations.ConversationManagerListener
import com.google.studiobot.agentsdk.conversations.ConversationStatus
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.progressui.domain.ProgressUI
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.util.containers.CollectionFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.jetbrains.annotations.TestOnly
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentMap

/**
 * Listens to all active conversations in the project and monitors them. When a conversation
 * experiences an event that signals a change in state (like waiting for user input), it updates
 * the ProgressUIService.
 */
class ProgressUIConversationSyncListener
@TestOnly
constructor(
  val project: Project,
  private val listenerScope: CoroutineScope,
) : ConversationManagerListener, Disposable {

  // Concurrent map with weak keys, so monitored conversations can still be collected
  private val sessionMonitors: ConcurrentMap<Conversation, SessionMonitor> =
    CollectionFactory.createConcurrentWeakMap()

  private val isTaskProgressUIEnabled: Boolean
    get() = StudioBotFlags.getInstance().isTaskProgressUIEnabled

  // Lazy, so the service is only looked up on first use.
  internal val progressUIService: ProgressUIService by lazy {
    ProgressUIService.getInstance(project)
  }

  /** Public constructor with its own supervisor scope on the default dispatcher. */
  constructor(
    project: Project
  ) : this(project, CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1)))

  override fun onConversationCreated(conversation: Conversation) {
    // The flag is read on each callback. Turning it off only stops new monitors, and existing ones
    // keep dispatching.
    if (!isTaskProgressUIEnabled) return
    monitorConversation(conversation)
  }

  override fun onConversationLoaded(conversation: Conversation) {
    if (!isTaskProgressUIEnabled) return
    monitorConversation(conversation)
    pauseLoadedRunningSteps(conversation)
  }

  private fun pauseLoadedRunningSteps(conversation: Conversation) {
    // Safely check if there are steps that are currently RUNNING from a loaded session.
    val progressUI = conversation.state.value.progressUI
    if (progressUI is ProgressUI.Active) {
      val runningSteps =
        progressUI.orderedSteps.filter { it.status == ProgressUI.ProgressUIStep.StepStatus.RUNNING }
      if (runningSteps.isNotEmpty()) {
        // Perform updates in a coroutine as updateStepStatus is suspend
        listenerScope.launch {
          // One coroutine updates the steps in list order, not one launch per step.
          for (step in runningSteps) {
            progressUIService.updateStepStatus(
              conversation.id,
              step.id,
              ProgressUI.ProgressUIStep.StepStatus.PAUSED,
            )
          }
        }
      }
    }
  }

  // Not gated by the flag, so cleanup still happens if the flag was turned off after monitoring
  // began.
  override fun onConversationDeleted(conversation: Conversation) {
    // Remove monitor and dispose
    sessionMonitors.remove(conversation)?.dispose()

    // Cleans up progress UI for deleted conversations.
    listenerScope.launch {
      progressUIService.onConversationStatusChanged(conversation.id, ConversationStatus.CLOSED)
    }
  }

  private fun monitorConversation(conversation: Conversation) {
    // computeIfAbsent keeps one monitor per conversation, so the listener is never registered
    // twice, even if both created and loaded fire.
    sessionMonitors.computeIfAbsent(conversation) {
      SessionMonitor(conversation, progressUIService, listenerScope)
    }
  }

  override fun dispose() {
    // The scope is cancelled first so that status launches already queued, or started by a late
    // event, do not reach the service after disposal.
    listenerScope.cancel()
    sessionMonitors.values.forEach { it.dispose() }
    sessionMonitors.clear()
  }

  /**
   * Individual monitor for a ConversationSession. Tracks model interactions and tool calls.
   *
   * @param conversation The conversation being monitored.
   * @param progressUIService The service used for UI updates.
   * @param scope The coroutine scope to use for notifying service.
   */
  private class SessionMonitor(
    conversation: Conversation,
    private val progressUIService: ProgressUIService,
    private val scope: CoroutineScope,
  ) : ConversationListener {

    private val conversationId = conversation.id
    /**
     * Held weakly because the map's weak keys are only released when nothing else strongly holds
     * the conversation. This monitor is the map's value, so a strong reference here would keep the
     * key alive. The id is copied above so updates still work after collection.
     */
    private val weakConversation = WeakReference(conversation)

    init {
      conversation.addListener(this)
    }

    private fun dispatchStatusUpdate(status: ConversationStatus) {
      scope.launch { progressUIService.onConversationStatusChanged(conversationId, status) }
    }

    override fun onEvent(event: ConversationEvent) {
      // Events for other conversations are ignored.
      if (!event.isForConversation(conversationId)) return

      val statusToDispatch =
        when (event) {
          is ConversationEvent.ModelRequestStarted,
          is ConversationEvent.ToolCallStarted -> ConversationStatus.RUNNING

          is ConversationEvent.ToolCallStatusChanged -> {
            // Other step statuses leave the conversation status unchanged.
            when (event.newStatus) {
              StepStatus.WAITING_FOR_USER -> ConversationStatus.WAITING_FOR_USER
              StepStatus.RUNNING -> ConversationStatus.RUNNING
              else -> null
            }
          }

          is ConversationEvent.UserQueryFinished,
          is ConversationEvent.ModelRequestFailed -> ConversationStatus.READY

          else -> null
        }

      statusToDispatch?.let { dispatchStatusUpdate(it) }
    }

    fun dispose() {
      weakConversation.get()?.removeListener(this)
    }
  }
}
