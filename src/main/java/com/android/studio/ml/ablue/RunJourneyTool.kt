/*
 * Runs a UI journey by turning natural-language steps into a prompt for a sub-agent, which the
 * inherited runAgent then starts. RunJourneyTool passes its device-availability function to each
 * Handler it creates, so callers can substitute their own check. Handler.run first validates the
 * trimmed serial. It checks availability only when a serial is given, then builds the prompt and
 * status texts. Next it creates the per-step storage directory and derives the agent configuration
 * from that directory and the serial. Each failed check sets an error response on the step and
 * returns before the agent starts.
 */
package com.android.studio.ml.ablue

import com.google.studiobot.agentsdk.impl.tools.AbstractSubAgentToolHandler
import com.google.studiobot.agentsdk.impl.tools.ImmutableSubAgentPayload
import com.google.studiobot.agentsdk.impl.tools.LiveSubAgentPayload
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.project.Project
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable

/**
 * A tool that enables the execution of a sequence of UI actions and verification steps on an Android
 * device. Under the hood, it delegates execution to a specialized UI testing Sub-Agent.
 *
 * **Pre-requisite:** The target application must be built, deployed, and currently running on the
 * device prior to invoking this tool.
 */
@ToolDescription(
  summary = "Executes a sequence of UI actions and verifications on an Android device.",
  description =
    "Use this tool to run a 'Journey' test, which consists of a series of natural language steps like clicking buttons, entering text, and verifying UI states on a connected device. Note: The target application must be built, deployed, and currently running on the device prior to invoking this tool.",
  examples = [],
)
/**
 * Receives the project and the trimmed, non-blank serial.
 */
class RunJourneyTool(
  private val isDeviceAvailable: suspend (Project, String) -> Boolean = ::defaultIsDeviceAvailable
) : Tool<RunJourneyTool.Args> {

  override val name: String = "run_journey"

  @Serializable
  data class Args(
    @ToolArgument(
      description =
        "An ordered list of strings describing the user interactions / UI verifications to be performed. They are typically defined as <action> items within a file ending with the '.journey.xml' suffix."
    )
    val actions: List<String>,
    @ToolArgument(
      description =
        "The absolute path of the file containing the test/journey definition. Provide empty string if not known."
    )
    val absolutePath: String,
    @ToolArgument(
      description =
        "The target device serial number (e.g. 'emulator-5554' or '1234567890ABC'). Optional if only one device is connected."
    )
    val deviceSerial: String = "",
  )

  /**
   * The live payload built in run carries the same Args that this serializer handles.
   */
  override val payloadSerializer = ImmutableSubAgentPayload.serializer(Args.serializer())

  override val serializationId: String = "SubAgentPayload_RunJourneyTool_v1"

  override fun createHandler(context: ToolContext, args: Args): Handler {
    return Handler(context, args, isDeviceAvailable)
  }

  class Handler(
    private val context: ToolContext,
    private val args: Args,
    private val isDeviceAvailable: suspend (Project, String) -> Boolean,
  ) : AbstractSubAgentToolHandler() {

    /**
     * The serial is validated before it reaches isDeviceAvailable or the configuration, and both
     * error paths return without starting the agent.
     */
    override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
      val deviceSerial = args.deviceSerial.trim()
      if (!JourneyAgentConfiguration.isValidDeviceSerial(deviceSerial)) {
        step.setResponse(
          Response.error(
            "Invalid deviceSerial: '$deviceSerial'. Must contain only safe characters (alphanumeric, '_', '.', ':', '-').",
            ToolExecutionStatus.ERROR_OCCURRED,
          )
        )
        return
      }

      // A blank serial skips the availability check and adds no device suffix to the status texts.
      if (deviceSerial.isNotBlank()) {
        val project = context.project
        val available = isDeviceAvailable(project, deviceSerial)
        if (!available) {
          step.setResponse(
            Response.error(
              "Device '$deviceSerial' is not available.",
              ToolExecutionStatus.ERROR_OCCURRED,
            )
          )
          return
        }
      }

      // For actions ["Click Login", "Verify home"] this gives "Execute the following actions:\n-
      // Click Login\n- Verify home"; an empty list leaves only the header line.
      val prompt =
        "Execute the following actions:\n" + args.actions.joinToString("\n") { "- $it" }

      val deviceNameSuffix = if (deviceSerial.isNotBlank()) " on $deviceSerial" else ""
      val fileName = extractFileName(args.absolutePath.trim())
      // When no file name is extracted, the journey name is omitted. For example, serial
      // "emulator-5554" then gives runningText "Running journey on emulator-5554".
      val journeyName = if (fileName != null) ": $fileName" else ""

      val runningText = "Running journey$journeyName$deviceNameSuffix"
      val completedText = "Journey run completed$journeyName$deviceNameSuffix"
      // Storage is scoped to this step, and the configuration receives its path as a string.
      val sessionStorage = context.sessionStorage.getToolStorage(step)

      // Prepare the tool's storage directory off the calling thread.
      withContext(Dispatchers.IO) {
        // createDirectories does not fail if the directory already exists, so a repeated run gets
        // past this step.
        Files.createDirectories(sessionStorage)
      }
      val configuration =
        JourneyAgentConfiguration.getConfiguration(sessionStorage.toString(), deviceSerial)
      // createPayload receives the sub-agent's trajectory and packages it with the original args
      // and both status texts.
      runAgent(
        step = step,
        toolContext = context,
        configuration = configuration,
        query = prompt,
        createPayload = { traj ->
          LiveSubAgentPayload(
            args = args,
            trajectory = traj,
            runningText = runningText,
            completedText = completedText,
          )
        },
      )
    }
  }
}
