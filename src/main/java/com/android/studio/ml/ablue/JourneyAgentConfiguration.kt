package com.android.studio.ml.ablue

import com.android.studio.ml.journeys.JOURNEY_EXECUTION_TOPIC
import com.android.tools.idea.run.deployment.DeviceAndSnapshotComboBoxTargetProvider
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.conversations.ConversationEvent
import com.google.studiobot.agentsdk.conversations.ConversationListener
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.prompt.PromptSectionOperationBuilder
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.datamodel.tools.ToolSetId
import com.google.studiobot.ui.api.AgentConfigurationProvider
import com.google.studiobot.ui.api.ChatInToolWindowResult
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CompletableDeferred

const val JOURNEY_AGENT_ID = "journey_agent"

/** The Journey agent of the chat, and the UI-testing sub-agent that `run_journey` hands the actions to. */
object JourneyAgentConfiguration {
  private val SERIAL = Regex("[A-Za-z0-9_.:-]*")

  /** Empty (any device) or only letters, digits and `_ . : -`, so the serial is safe to put in a command. */
  fun isValidDeviceSerial(serial: String): Boolean = SERIAL.matches(serial)

  /** The agent that runs journey files and actions in the chat; it calls `run_journey`. */
  val journeyAgent: AgentConfiguration =
    AgentConfiguration(
      JOURNEY_AGENT_ID,
      PromptSectionOperationBuilder.build {
        replace(
          PromptSectionType.PERSONA,
          "You are the Journey agent. You run Journey tests (natural-language UI steps in *.journey.xml files) on Android devices and report their results.",
        )
      },
      ToolSetId.defaultAgentToolList + ToolSetId.RUN_JOURNEY,
    )

  /** The UI-testing sub-agent: runs the actions on the device [deviceSerial] and keeps its files in [storagePath]. */
  fun getConfiguration(storagePath: String, deviceSerial: String): AgentConfiguration {
    val device = if (deviceSerial.isNotBlank()) "the device `$deviceSerial`" else "the only connected device"
    return AgentConfigurations.customAgent(
      promptProvider =
        PromptSectionOperationBuilder.createSystemInstructionAndRemoveAllOthers(
          """
          You are a UI testing agent. Perform the given actions one by one on $device, on the app that is running there.
          Keep screenshots and other files in `$storagePath`.
          Report each action with its pass or fail status and what you observed.
          """
            .trimIndent()
        ),
      tools = listOf(ToolSetId.ADB_SHELL_INPUT, ToolSetId.ADB_PULL, ToolSetId.LOGCAT, ToolSetId.WAIT),
    )
  }
}

/** Registers the Journey agent under [JOURNEY_AGENT_ID]. */
class JourneyAgentConfigurationProvider : AgentConfigurationProvider {
  override fun getAgentConfiguration(agentId: String): AgentConfiguration? =
    JourneyAgentConfiguration.journeyAgent.takeIf { agentId == JOURNEY_AGENT_ID }
}

/** Whether a device with [serial] is connected. */
suspend fun defaultIsDeviceAvailable(project: Project, serial: String): Boolean =
  DeviceAndSnapshotComboBoxTargetProvider.getInstance().getDeployTarget(project)?.getAndroidDevices(project).orEmpty().any { it.serial == serial }

/** The file name of [path] (either separator), or null for an empty path. */
fun extractFileName(path: String): String? = path.substringAfterLast('/').substringAfterLast('\\').ifEmpty { null }

/** When the journey conversation of [result] finishes its query, reports [files] finished with the agent's answer. */
class ConversationRunListener(
  private val result: ChatInToolWindowResult.Success,
  private val project: Project,
  private val files: List<VirtualFile>,
  private val finished: CompletableDeferred<Unit>,
) : ConversationListener {
  override fun onEvent(event: ConversationEvent) {
    if (event !is ConversationEvent.UserQueryFinished || !event.isForConversation(result.conversationId)) return
    if (!finished.complete(Unit) || project.isDisposed) return
    val conversation = ConversationManager.getInstance(project).getConversation(result.conversationId)
    val answer = conversation?.state?.value?.trajectory?.steps?.filterIsInstance<ModelResponseStep>()?.lastOrNull()?.text
    val publisher = project.messageBus.syncPublisher(JOURNEY_EXECUTION_TOPIC)
    files.forEach { publisher.journeyFinished(it, answer) }
  }
}
