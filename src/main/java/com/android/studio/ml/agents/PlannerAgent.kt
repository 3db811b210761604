/*
 * Builds the planner sub-agent's configuration: a planner persona, the caller's planning
 * instructions as system instructions, and a fixed set of read, search and write tools plus the
 * parent's tool set.
 */
package com.android.studio.ml.agents

import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.agents.AgentToolInfo
import com.google.studiobot.agentsdk.permissions.Permission
import com.google.studiobot.agentsdk.prompt.PromptSectionOperationBuilder
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import com.google.studiobot.datamodel.tools.ToolSetId

/** The planner sub-agent of the Android manager agents: reads the project and writes the plan. */
object PlannerAgent {
  /**
   * [additionalPlanningInstructions] serves twice: as the planner's system instructions and as the
   * tool description the calling agent sees. [toolDescription] supplies only the short
   * description.
   */
  fun getAgentConfig(
    parentToolSetId: ToolSetId,
    toolDescription: String,
    additionalPlanningInstructions: String,
    toolReturnDescription: String,
    writePermissions: List<Permission>,
    allowPlanSkip: Boolean,
  ): AgentConfiguration =
    AgentConfigurations.customAgent(
      promptProvider =
        PromptSectionOperationBuilder.build {
          replace(PromptSectionType.PERSONA, "You are the planner agent: you study the project and write an implementation plan for the task.")
          // When [allowPlanSkip] is true, a sentence saying the planner may return without a plan
          // is appended after a blank line; when it is false, the instructions are passed
          // unchanged.
          append(
            PromptSectionType.SYSTEM_INSTRUCTIONS,
            additionalPlanningInstructions +
              if (allowPlanSkip) "\n\nIf the task is simple enough to need no written plan, say so and return without one." else "",
          )
        },
      tools = listOf(ToolSetId.READ_FILE, ToolSetId.LIST_FILES, ToolSetId.FIND_FILES, ToolSetId.GREP, ToolSetId.WRITE_FILE, parentToolSetId),
      toolInfo =
        AgentToolInfo(
          name = "planner_agent",
          shortDescription = toolDescription,
          description = additionalPlanningInstructions,
          returnValueDescription = toolReturnDescription,
        ),
      policy = writePermissions,
    )
}
