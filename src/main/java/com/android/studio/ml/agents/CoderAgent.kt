/*
 * Builds the coder sub-agent's configuration. The persona is replaced with the coder role, the
 * caller's instructions are appended to the system instructions, and the agent gets the given
 * tools plus the parent's tool set.
 */
package com.android.studio.ml.agents

import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.agents.AgentToolInfo
import com.google.studiobot.agentsdk.permissions.Permission
import com.google.studiobot.agentsdk.prompt.PromptSectionOperationBuilder
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import com.google.studiobot.datamodel.tools.ToolSetId

/** The coder sub-agent of the Android manager agents: carries out the plan with [tools] and its own sub-agents. */
object CoderAgent {
  /**
   * tools is a Set, so if [tools] already contains [parentToolSetId], adding it leaves a single
   * entry. [writePermissions] becomes the agent's policy, and toolInfo describes coder_agent to
   * the agent that calls it.
   */
  fun getAgentConfig(
    parentToolSetId: ToolSetId,
    additionalInstructions: String,
    tools: Set<ToolSetId>,
    subAgents: List<AgentConfiguration>,
    writePermissions: List<Permission>,
  ): AgentConfiguration =
    AgentConfigurations.customAgent(
      promptProvider =
        PromptSectionOperationBuilder.build {
          replace(PromptSectionType.PERSONA, "You are the coder agent: an expert Android developer who implements the approved plan step by step.")
          append(PromptSectionType.SYSTEM_INSTRUCTIONS, additionalInstructions)
        },
      tools = tools + parentToolSetId,
      subAgents = subAgents,
      toolInfo =
        AgentToolInfo(
          name = "coder_agent",
          shortDescription = "Implements the approved plan.",
          description = "Invokes the coder agent to implement the plan. Pass the plan's path and the files to change.",
          returnValueDescription = "A summary of the changes made and their verification.",
        ),
      policy = writePermissions,
    )
}
