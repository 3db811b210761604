/*
 * Runs the agent tool that creates, updates or dismisses the task progress sidebar that
 * ProgressUIService keeps for a trajectory. When the handler runs, it first records a display
 * payload from createPayload and then checks the feature flag. It then resolves the root
 * trajectory and rejects updates to a dismissed UI. Next it dispatches on the action to the
 * service's save, update or dismiss call, and turns IllegalArgumentException or
 * IllegalStateException into error responses that tell the model how to recover. Sub-agents write
 * into their root trajectory's progress UI, so a parent and its sub-agents share one sidebar.
 */
package com.google.studiobot.agentsdk.planning

import com.android.studio.ml.bot.StudioBotFlags
import com.google.studiobot.agentsdk.tools.SimplePayload
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.SubAgentTrajectory
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.agentsdk.trajectory.progressui.ProgressUIMergeStrategy
import com.google.studiobot.agentsdk.trajectory.progressui.ProgressUIService
import com.google.studiobot.agentsdk.trajectory.progressui.TargetStepUpdate
import com.google.studiobot.agentsdk.trajectory.progressui.domain.ProgressUI
import com.google.studiobot.datamodel.icons.ToolIconEnum
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import kotlinx.serialization.KSerializer
import org.jetbrains.annotations.VisibleForTesting

/**
 * Tool to life-cycle the task progress UI sidebar.
 */
@ToolDescription(
  summary = "Updates the structure, step status, or active visibility of the task progress UI.",
  description =
    "Updates the progress UI sidebar. Use action=\"INITIALIZE\" to define or modify the task structure (phases and steps), " +
    "action=\"UPDATE_STEP\" to update the status of an existing step, or action=\"ABANDON\" to abandon/dismiss the active progress UI.",
  instructions =
    "1. Initialization (action=\"INITIALIZE\"): Define the structure with 'taskName', 'phases', and 'steps'. " +
    "Optionally include the initial 'stepId', 'status', and 'message'. Set mergeStrategy=\"APPEND\" when adding steps dynamically as a sub-agent.\n" +
    "2. Status updates (action=\"UPDATE_STEP\"): Transition step statuses (PENDING -> RUNNING -> COMPLETED/FAILED/SKIPPED) with 'stepId' and 'status'.\n" +
    "3. Abandoning (action=\"ABANDON\"): When the user abandons or cancels the overarching task, call action=\"ABANDON\" with a concise 'message' to abandon and dismiss the progress UI.\n" +
    "4. Messages: Provide a concise 'message' when status is RUNNING, COMPLETED, FAILED, SKIPPED, or when abandoning.",
  examples = [
    "update_progress_ui(action=\"INITIALIZE\", taskName=\"Project Refactoring\", phases=[{name=\"Analysis\", stepIds=[\"ANALYSIS\"]}, {name=\"Implementation\", stepIds=[\"EDIT_CODE\"]}], steps=[{id=\"ANALYSIS\", name=\"Analyze Structure\"}, {id=\"EDIT_CODE\", name=\"Apply Code Changes\"}], stepId=\"ANALYSIS\", status=\"RUNNING\", message=\"Analyzing project structure...\")",
    "update_progress_ui(action=\"UPDATE_STEP\", stepId=\"EDIT_CODE\", status=\"RUNNING\", message=\"Updating repository implementations...\")",
    "update_progress_ui(action=\"UPDATE_STEP\", stepId=\"EDIT_CODE\", status=\"COMPLETED\", message=\"Updated repository implementations\")",
    "update_progress_ui(action=\"UPDATE_STEP\", stepId=\"BUILD\", status=\"FAILED\", message=\"Build failed: Compilation errors found\")",
    "update_progress_ui(action=\"ABANDON\", message=\"Migration task abandoned by user.\")",
    "update_progress_ui(action=\"INITIALIZE\", phases=[{name=\"Theme Migration\", stepIds=[\"SUB_STEP_1\"]}], steps=[{id=\"SUB_STEP_1\", name=\"Extracting styling\"}], mergeStrategy=\"APPEND\", stepId=\"SUB_STEP_1\", status=\"RUNNING\", message=\"Extracting XML styling...\")",
    "update_progress_ui(action=\"INITIALIZE\", taskName=\"New Plan\", phases=[{name=\"Plan\", stepIds=[\"INIT\"]}], steps=[{id=\"INIT\", name=\"Initialization\"}], mergeStrategy=\"REPLACE\", stepId=\"INIT\", status=\"RUNNING\", message=\"Re-planning task...\")"
  ],
)
@ToolResult(
  description =
    "Confirmation of the updated step and status, or an error if the step does not exist or structure has not been initialized."
)
class UpdateProgressUITool : Tool<UpdateProgressUIArgs> {
  override val name: String = "update_progress_ui"

  // Names the stored payload format, which payloadSerializer below encodes as a SimplePayload over
  // UpdateProgressUIArgs.
  override val serializationId: String = "SimplePayload_UpdateProgressUITool_v1"

  companion object {
    /**
     * Builds the payload shown for the call, using one text for both the summary and the executed
     * description. A non-blank message is used as given; otherwise a text is made from the action.
     * For example, INITIALIZE with taskName "Build", two steps and no message gives "Initialized
     * task plan: Build (2 steps)".
     */
    fun createPayload(args: UpdateProgressUIArgs): ToolCallPayload<UpdateProgressUIArgs> {
      val displayMessage = if (args.message.isNotBlank()) {
        args.message
      } else {
        when (args.action) {
          ProgressAction.INITIALIZE -> {
            // Exactly one step gives the singular "step". An empty steps list adds no count suffix
            // at all, so a bare INITIALIZE reads "Initialized task plan".
            val stepCountText = if (args.steps.isNotEmpty()) {
              " (${args.steps.size} ${if (args.steps.size == 1) "step" else "steps"})"
            } else {
              ""
            }
            if (args.taskName.isNotBlank()) "Initialized task plan: ${args.taskName}$stepCountText" else "Initialized task plan$stepCountText"
          }
          ProgressAction.ABANDON -> "Abandoned task progress"
          ProgressAction.UPDATE_STEP -> {
            // The name comes from a step definition only if the same call also passed steps
            // containing this stepId. The fallback is taskName, then the raw stepId, so
            // UPDATE_STEP with stepId "BUILD", no steps and no taskName yields "Task failed:
            // BUILD".
            val stepName = args.steps.firstOrNull { it.id == args.stepId }?.name
            val targetName = if (!stepName.isNullOrBlank()) {
              stepName
            } else if (args.taskName.isNotBlank()) {
              args.taskName
            } else {
              args.stepId
            }
            // This when is an expression without an else branch, so adding a StepStatus constant
            // will not compile until it gets its own text here.
            when (args.status) {
              ProgressUI.ProgressUIStep.StepStatus.RUNNING -> "Task in progress: $targetName"
              ProgressUI.ProgressUIStep.StepStatus.WAITING_FOR_USER -> "Waiting for input: $targetName"
              ProgressUI.ProgressUIStep.StepStatus.PAUSED -> "Task paused: $targetName"
              ProgressUI.ProgressUIStep.StepStatus.PENDING -> "Task pending: $targetName"
              ProgressUI.ProgressUIStep.StepStatus.COMPLETED -> "Task completed: $targetName"
              ProgressUI.ProgressUIStep.StepStatus.FAILED -> "Task failed: $targetName"
              ProgressUI.ProgressUIStep.StepStatus.SKIPPED -> "Task skipped: $targetName"
            }
          }
        }
      }
      return SimplePayload(
        args = args,
        icon = ToolIconEnum.PLAN,
        summary = displayMessage,
        executedDescription = displayMessage,
      )
    }
  }

  override val payloadSerializer: KSerializer<out ToolCallPayload<UpdateProgressUIArgs>> =
    SimplePayload.Companion.serializer(UpdateProgressUIArgs.serializer())

  // The returned handler captures this call's context and args; the tool object itself holds no
  // per-call state.
  override fun createHandler(context: ToolContext, args: UpdateProgressUIArgs): ToolHandler =
    object : ToolHandler {
      override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
        // The payload is set before the flag check, so the step shows its summary even when the
        // feature is off.
        step.updatePayload(createPayload(args))
        // With the feature off, the call reports success and reads or writes no progress state.
        if (!StudioBotFlags.getInstance().isTaskProgressUIEnabled) {
          step.setResponse(Response.success("Task Progress UI is disabled."))
          return
        }
        val service = ProgressUIService.getInstance(context.project)
        // All reads and writes below are keyed by this root id, not by the calling trajectory's
        // own id.
        val rootTrajectoryId = getRootTrajectoryId(trajectory)
        val isSubAgent = rootTrajectoryId != trajectory.id
        val currentProgressUI = service.getProgressUI(rootTrajectoryId)

        // Once the UI is dismissed, only INITIALIZE may proceed; UPDATE_STEP and ABANDON are
        // refused with an error that asks for a new structure.
        if (currentProgressUI is ProgressUI.Dismissed && args.action != ProgressAction.INITIALIZE) {
          step.setResponse(
            Response.error(
              "The task you are trying to update has already been dismissed or abandoned. " +
              "You MUST initialize a new task progress structure by providing 'taskName', 'phases', and 'steps'.",
              ToolExecutionStatus.ERROR_OCCURRED,
            )
          )
          return
        }

        try {
          when (args.action) {
            ProgressAction.INITIALIZE -> {
              // A sub-agent's requested strategy is ignored and APPEND is forced, so a sub-agent
              // cannot use REPLACE on the root's plan.
              val resolvedMergeStrategy = if (isSubAgent) ProgressUIMergeStrategy.APPEND else args.mergeStrategy
              // Steps are keyed by id; if two steps share an id, associateBy keeps the later one.
              val stepsMap = args.steps.associateBy { it.id }
              val activeProgressUI = ProgressUI.Active(
                taskName = args.taskName,
                phases = args.phases,
                steps = stepsMap,
              )
              // A blank stepId means no initial step transition is applied along with the new
              // structure. A blank message is passed as null rather than as an empty string.
              val targetStepUpdate = if (args.stepId.isNotBlank()) {
                TargetStepUpdate(
                  stepId = args.stepId,
                  status = args.status,
                  message = args.message.takeIf { it.isNotBlank() },
                )
              } else {
                null
              }
              service.saveProgressUI(
                trajectoryId = rootTrajectoryId,
                progressUI = activeProgressUI,
                mergeStrategy = resolvedMergeStrategy,
                targetStepUpdate = targetStepUpdate,
              )
            }
            ProgressAction.UPDATE_STEP -> {
              // The status change goes to the root trajectory's UI; stepId is passed as given,
              // even if blank.
              service.updateStepStatus(
                trajectoryId = rootTrajectoryId,
                stepId = args.stepId,
                status = args.status,
                message = args.message.takeIf { it.isNotBlank() },
              )
            }
            ProgressAction.ABANDON -> {
              // Only COMPLETED and FAILED map to a dismissed status. Every other step status,
              // including RUNNING, leads to a null status.
              val abandonedStatus = when (args.status) {
                ProgressUI.ProgressUIStep.StepStatus.COMPLETED -> ProgressUI.Dismissed.Status.COMPLETED
                ProgressUI.ProgressUIStep.StepStatus.FAILED -> ProgressUI.Dismissed.Status.FAILED
                else -> null
              }
              // The dismissed UI always gets some message; without one from the caller it gets
              // this default.
              val abandonMessage = args.message.takeIf { it.isNotBlank() } ?: "Task was abandoned"
              service.dismissProgressUI(
                trajectoryId = rootTrajectoryId,
                status = abandonedStatus,
                message = abandonMessage,
              )
            }
          }
          // Success is reported only after the service call returns without throwing.
          step.setResponse(Response.success(buildSuccessResponseMessage(args)))
        } catch (e: IllegalArgumentException) {
          // The recovery text names args.stepId, which may be blank for INITIALIZE or ABANDON
          // calls that fail this way.
          step.setResponse(
            Response.error(
              "Failed to update task progress step '${args.stepId}': ${e.message}. " +
              "If step '${args.stepId}' does not exist in the task progress, you MUST provide 'taskName', 'phases', and 'steps' " +
              "to define or expand the task progress structure.",
              ToolExecutionStatus.ERROR_OCCURRED,
            )
          )
        } catch (e: IllegalStateException) {
          // Exception types other than these two are not caught here and propagate out of run.
          step.setResponse(
            Response.error(
              "Failed to update task progress: ${e.message}. " +
              "Please initialize the task progress structure first by providing 'taskName', 'phases', and 'steps'.",
              ToolExecutionStatus.ERROR_OCCURRED,
            )
          )
        }
      }

      // Produces the text the model sees on success. UPDATE_STEP with stepId "EDIT_CODE", status
      // COMPLETED and message "Done" gives: Updated Task Progress for step 'EDIT_CODE'
      // (status=COMPLETED, message="Done").
      private fun buildSuccessResponseMessage(args: UpdateProgressUIArgs): String {
        if (args.action == ProgressAction.ABANDON) {
          // The ABANDON reply echoes the caller's message but not the default message used for the
          // dismissal.
          val messageSuffix = if (args.message.isNotBlank()) " (message=\"${args.message}\")" else ""
          return "Abandoned Task Progress$messageSuffix"
        }

        // For UPDATE_STEP, a blank stepId leaves details empty, which yields the text "Updated
        // Task Progress ()".
        val isStructureUpdate = args.action == ProgressAction.INITIALIZE
        val details = buildString {
          if (args.stepId.isNotBlank()) {
            append("status=${args.status}")
            if (args.message.isNotBlank()) {
              append(", message=\"${args.message}\"")
            }
          }
          // INITIALIZE with no stepId, taskName "X", two phases and three steps gives: Updated
          // Task Progress (taskName="X", phases=2, steps=3).
          if (isStructureUpdate) {
            // The separator is added only when the status part was written before it.
            if (args.stepId.isNotBlank()) {
              append(", ")
            }
            append("taskName=\"${args.taskName}\"")
            append(", phases=${args.phases.size}")
            append(", steps=${args.steps.size}")
          }
        }
        val successText = buildString {
          append("Updated Task Progress")
          if (args.stepId.isNotBlank()) {
            append(" for step '${args.stepId}'")
          }
          append(" ($details)")
        }
        return successText
      }
    }

  /**
   * Recursively traverses the sub-agent trajectory chain to find the unique root trajectory ID.
   */
  @VisibleForTesting
  internal fun getRootTrajectoryId(trajectory: Trajectory): String =
    if (trajectory is SubAgentTrajectory) {
      // Climbs one parent per call until it reaches a trajectory that is not a SubAgentTrajectory,
      // so the recursion depth equals the sub-agent nesting depth.
      getRootTrajectoryId(trajectory.parentTrajectory)
    } else {
      trajectory.id
    }
}
