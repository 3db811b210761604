package com.google.studiobot.agentsdk.agents

import com.google.studiobot.agentsdk.prompt.PromptSectionOps
import com.google.studiobot.datamodel.tools.ToolSetId
import kotlinx.serialization.Serializable

/** What an agent is: its prompt changes, its tools and whether it plans before it acts. */
data class AgentConfiguration(
  val agentId: String,
  val promptSectionOperations: PromptSectionOps = emptyMap(),
  val tools: List<ToolSetId> = ToolSetId.defaultAgentToolList,
  val enablePlanningMode: Boolean = false,
)

/** The tool sets the configuration asks for. */
fun AgentConfiguration.resolveTools(): List<ToolSetId> = tools

/** The persisted form of an [AgentConfiguration]: the built-in agents are found again by id. */
@Serializable
data class AgentConfigurationData(
  val agentId: String,
  val tools: List<ToolSetId> = emptyList(),
  val enablePlanningMode: Boolean = false,
  val preGrantedPermissions: List<String>? = null,
)

fun AgentConfiguration.asData() = AgentConfigurationData(agentId, tools, enablePlanningMode)

object AgentConfigurations {
  /** The built-in agent of the chat. */
  val DEFAULT = AgentConfiguration(agentId = "default")

  /** An agent of the plug-in's own features: the default prompt changed by [promptProvider], with [tools]. */
  fun customAgent(
    promptProvider: PromptSectionOps,
    tools: Collection<ToolSetId>,
    compressionKeeps: List<String> = emptyList(),
    enablePlanningMode: Boolean = false,
    disableMemoryTool: Boolean = false,
  ): AgentConfiguration = AgentConfiguration("custom", promptProvider, tools.toList(), enablePlanningMode)

  fun fromData(data: AgentConfigurationData): AgentConfiguration =
    if (data.agentId == DEFAULT.agentId) DEFAULT.copy(enablePlanningMode = data.enablePlanningMode)
    else AgentConfiguration(data.agentId, emptyMap(), data.tools, data.enablePlanningMode)
}
