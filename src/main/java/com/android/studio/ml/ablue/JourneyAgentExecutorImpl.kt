/*
 * Turns Journey test requests into a Markdown-style prompt and runs a chat agent on it in a tool
 * window. executeActions and executeFiles both read the selected device names from the deploy
 * target and choose prompt wording by device and file count. Both then hand the prompt to
 * runAgent. runAgent launches in the caller's scope and opens the agent on the main dispatcher. On
 * success with files, it publishes journeyStarted for each file, then waits on a
 * CompletableDeferred that it gives to a ConversationRunListener. Collaborators are passed in as
 * functions of the project, with platform singletons as the defaults.
 */
package com.android.studio.ml.ablue

import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.journeys.JOURNEY_EXECUTION_TOPIC
import com.android.studio.ml.journeys.run.JourneyAgentExecutor
import com.android.tools.idea.run.deployment.DeviceAndSnapshotComboBoxTargetProvider
import com.android.tools.idea.run.editor.DeployTarget
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.utils.projectRelativePath
import com.google.studiobot.ui.api.ChatInToolWindowResult
import com.google.studiobot.ui.api.ChatInteractionService
import com.google.studiobot.ui.api.FailureReason
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The default deploy-target lookup wraps the platform call in runCatching, so any exception
 * becomes null, and a null target means no device names.
 */
class JourneyAgentExecutorImpl(
  private val mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
  private val chatInteractionServiceProvider: (Project) -> ChatInteractionService =
    { project -> ChatInteractionService.getInstance(project) },
  private val conversationManagerProvider: (Project) -> ConversationManager =
    { project -> ConversationManager.getInstance(project) },
  private val deployTargetProvider: (Project) -> DeployTarget? = { project ->
    runCatching { DeviceAndSnapshotComboBoxTargetProvider.getInstance().getDeployTarget(project) }
      .getOrNull()
  },
) : JourneyAgentExecutor {
  override fun executeActions(project: Project, scope: CoroutineScope, actions: List<String>) {
    // An empty action list returns before any prompt is built or agent launched, so no tool window
    // opens.
    if (actions.isEmpty()) return

    val deviceNames = getSelectedDeviceNames(project)
    val targetDesc = getSelectedDeviceTargetDescription(deviceNames)

    val query = buildString {
      appendLine(
        "Execute the following Journey actions on the currently running app on $targetDesc:"
      )
      actions.forEach { appendLine("- $it") }
      appendLine()
      // The device list appears only for two or more devices; with exactly one, targetDesc already
      // puts the bold name in the header, and with none the header reads "the connected device".
      if (deviceNames.size > 1) {
        appendLine("**Target Devices:**")
        deviceNames.forEach { appendLine("- $it") }
        appendLine()
      }
      appendLine("**Guidelines:**")
      appendLine("1. Test on the current screen state. Do not redeploy, restart, or background the app.")
      appendLine("2. Use the `run_journey` tool to perform these actions.")
      appendLine("3. Provide a summary table of the actions, their pass/fail status, and any diagnostic observations.")
    }
    // No files are passed, so on success runAgent stops before publishing events or registering a
    // listener.
    runAgent(project, scope, query)
  }

  // Wrapping in a one-element list sends the file down the isSingleFile branches of executeFiles.
  override fun executeFile(project: Project, scope: CoroutineScope, journeyFile: VirtualFile) {
    executeFiles(project, scope, listOf(journeyFile))
  }

  override fun executeFiles(
    project: Project,
    scope: CoroutineScope,
    journeyFiles: List<VirtualFile>,
  ) {
    if (journeyFiles.isEmpty()) return

    val deviceNames = getSelectedDeviceNames(project)
    val targetDesc = getSelectedDeviceTargetDescription(deviceNames)
    val isMultipleDevices = deviceNames.size > 1
    val isSingleFile = journeyFiles.size == 1

    val query = buildString {
      // Device count takes precedence over file count: one file on two devices gets the
      // cross-device header, and the file list below still prints because that condition also
      // checks isMultipleDevices.
      if (isMultipleDevices) {
        appendLine("Run the following Journey tests across the target devices:")
      } else if (isSingleFile) {
        appendLine(
          "Run the Journey test defined in `${journeyFiles.first().projectRelativePath(project)}` on $targetDesc:"
        )
      } else {
        appendLine("Run the following Journey test suite on $targetDesc:")
      }
      appendLine()

      // The file list is left out only for one file on at most one device, where the header
      // already names the file's path.
      if (!isSingleFile || isMultipleDevices) {
        appendLine("**Journey Files:**")
        journeyFiles.forEach { file -> appendLine("- `${file.projectRelativePath(project)}`") }
        appendLine()
      }

      if (isMultipleDevices) {
        appendLine("**Target Devices:**")
        deviceNames.forEach { appendLine("- $it") }
        appendLine()
      }

      appendLine("**Instructions:**")
      if (isMultipleDevices) {
        appendLine(
          "1. **Deploy:** Build and deploy the target app to each specified device (match device names to active device serials)."
        )
        appendLine(
          "2. **Execute:** For each device and Journey file, read the file, extract its action items, and run them using `run_journey`. Reset or relaunch the app before each test for clean test isolation."
        )
        appendLine(
          "3. **Report:** Output a consolidated summary matrix table showing the pass/fail status per Journey across all devices, with failure details if any step failed."
        )
      } else if (!isSingleFile) {
        // With no selected device, the instructions fall back to the wording "the device".
        val deviceName = if (deviceNames.isNotEmpty()) deviceNames.first() else "the device"
        appendLine("1. **Deploy:** Build and deploy the target app to $deviceName.")
        appendLine(
          "2. **Execute:** For each Journey file in sequence, read the file, extract its action items, and run them using `run_journey`. Reset or relaunch the app before each test for clean test isolation."
        )
        appendLine(
          "3. **Report:** Provide a summary table of the test results showing pass/fail status for each Journey, with failure details if any step failed."
        )
      } else {
        val deviceName = if (deviceNames.isNotEmpty()) deviceNames.first() else "the device"
        appendLine("1. **Deploy:** Build and deploy the target app to $deviceName.")
        appendLine(
          "2. **Execute:** Read the Journey file, extract the action steps, and execute them using the `run_journey` tool."
        )
        appendLine(
          "3. **Report:** Provide a step-by-step summary table of the actions, their pass/fail status, and diagnostic notes."
        )
      }
    }
    // Passing the files lets the success path publish start and finish events for them.
    runAgent(project, scope, query, journeyFiles)
  }

  internal fun getSelectedDeviceNames(project: Project): List<String> {
    return runCatching {
        // The runCatching lambda is inline, so this return leaves getSelectedDeviceNames directly
        // with an empty list when no target is selected.
        val deployTarget = deployTargetProvider(project) ?: return emptyList()
        val devices = deployTarget.getAndroidDevices(project)
        // Names are trimmed and blank ones dropped: [" Pixel 8 ", "  "] gives ["Pixel 8"]; any
        // exception while reading devices gives an empty list.
        devices.mapNotNull { it.name.trim().ifBlank { null } }
      }
      .getOrElse { emptyList() }
  }

  internal fun getSelectedDeviceTargetDescription(deviceNames: List<String>): String {
    return when {
      // For example, ["Pixel 8"] gives "**Pixel 8**", two names give "the target devices", and an
      // empty list gives "the connected device".
      deviceNames.size == 1 -> "**${deviceNames.first()}**"
      deviceNames.size > 1 -> "the target devices"
      else -> "the connected device"
    }
  }

  private fun runAgent(
    project: Project,
    coroutineScope: CoroutineScope,
    query: String,
    journeyFiles: List<VirtualFile> = emptyList(),
  ) {
    coroutineScope.launch {
      val chatInteractionService = chatInteractionServiceProvider(project)
      // Only the tool-window call runs on mainDispatcher; the code after it continues in the
      // launched coroutine's own context.
      val result =
        withContext(mainDispatcher) {
          chatInteractionService.runAgentInToolWindowWithLocalPanel(
            agentId = JOURNEY_AGENT_ID,
            title = "Journey Agent",
            initialPrompt = query,
            clearExistingConversation = true,
          )
        }

      when (result) {
        is ChatInToolWindowResult.RequestNotSubmitted -> {
          // Only NO_MODELS_AVAILABLE raises a notification; any other reason ends the coroutine
          // silently.
          when (result.reason) {
            FailureReason.NO_MODELS_AVAILABLE ->
              showErrorNotification(
                project,
                StudioGeminiBundle.message("journeys.agent.no.model.error.title"),
                StudioGeminiBundle.message("journeys.agent.no.model.error.description"),
              )
          }
        }
        is ChatInToolWindowResult.Success -> {
          // Action-only runs pass no files, so nothing is tracked after a successful launch.
          if (journeyFiles.isEmpty()) return@launch
          // The project is checked before its message bus is used, since it may be closed while
          // the agent call was suspended.
          if (project.isDisposed) return@launch

          // journeyStarted is published for every file before the wait begins.
          project.messageBus
            .syncPublisher(JOURNEY_EXECUTION_TOPIC)
            .let { publisher -> journeyFiles.forEach { publisher.journeyStarted(it) } }

          val conversationManager = conversationManagerProvider(project)
          val queryFinishedDeferred = CompletableDeferred<Unit>()
          val listener =
            ConversationRunListener(
              result,
              project,
              journeyFiles,
              queryFinishedDeferred,
            )

          // The listener is registered before awaiting, so conversation events that arrive during
          // the wait can reach it.
          conversationManager.addGlobalConversationListener(listener)
          // If await returns normally the deferred is complete, so the fallback publish in finally
          // runs only when the wait ends by an exception such as cancellation of the scope.
          try {
            queryFinishedDeferred.await()
          } finally {
            // Removal sits in finally, so the listener is detached on normal completion and on
            // cancellation alike.
            conversationManager.removeGlobalConversationListener(listener)
            // Journeys that never reported completion are marked finished without a result.
            if (!project.isDisposed && !queryFinishedDeferred.isCompleted) {
              project.messageBus
                .syncPublisher(JOURNEY_EXECUTION_TOPIC)
                .let { publisher -> journeyFiles.forEach { publisher.journeyFinished(it, null) } }
            }
          }
        }
        // A null result is ignored.
        null -> {}
      }
    }
  }

  private fun showErrorNotification(project: Project, title: String, description: String) {
    // The group is looked up by the id "Gemini"; if it is not registered, the safe calls skip the
    // notification.
    val notificationGroup = NotificationGroupManager.getInstance().getNotificationGroup("Gemini")
    notificationGroup
      ?.createNotification(title, description, NotificationType.ERROR)
      ?.notify(project)
  }
}
