package com.google.studiobot.agentsdk.agents

import com.google.studiobot.agentsdk.permissions.Permission
import com.google.studiobot.agentsdk.prompt.PromptSectionOps
import com.google.studiobot.datamodel.tools.ToolSetId
import kotlinx.serialization.Serializable

/** What an agent is: its prompt changes, its tools and whether it plans before it acts. */
data class AgentConfiguration(
  val agentId: String,
  val promptSectionOperations: PromptSectionOps = emptyMap(),
  val tools: List<ToolSetId> = ToolSetId.defaultAgentToolList,
  val enablePlanningMode: Boolean = false,
  /** Agents this one calls as tools, each under its [toolInfo] name. */
  val subAgents: List<AgentConfiguration> = emptyList(),
  /** How a parent agent sees this agent as a tool. */
  val toolInfo: AgentToolInfo? = null,
  /** Permissions granted to this agent's tool calls up front. */
  val policy: List<Permission> = emptyList(),
  val isMemoryEnabled: Boolean = true,
  val isSkillsEnabled: Boolean = true,
)

/** A sub-agent as its parent's tool: its name, what it does, when to call it and what it returns. */
data class AgentToolInfo(
  val name: String,
  val shortDescription: String?,
  val description: String?,
  val returnValueDescription: String?,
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

/** The [policy] goes along as the pre-granted permission ids that a conversation layers over the project's settings. */
fun AgentConfiguration.asData() = AgentConfigurationData(agentId, tools, enablePlanningMode, policy.map { it.id }.ifEmpty { null })

object AgentConfigurations {
  /** The built-in agent of the chat. */
  val DEFAULT =
    AgentConfiguration(
      agentId = "default",
      tools =
        ToolSetId.defaultAgentToolList +
          listOf(ToolSetId.RUN_JOURNEY, ToolSetId.LAYOUT_MIGRATION_UI_TOOLS_SKILLS, ToolSetId.RENDER_COMPOSE_PREVIEW, ToolSetId.MATERIAL_SYMBOL_SEARCH),
    )

  /**
   * An agent of the plug-in's own features: the default prompt changed by [promptProvider], with [tools], and the
   * [subAgents] it calls as tools; named after its own tool when it has [toolInfo].
   */
  fun customAgent(
    promptProvider: PromptSectionOps = emptyMap(),
    tools: Collection<ToolSetId> = ToolSetId.defaultAgentToolList,
    compressionKeeps: List<String> = emptyList(),
    enablePlanningMode: Boolean = false,
    disableMemoryTool: Boolean = false,
    subAgents: List<AgentConfiguration> = emptyList(),
    toolInfo: AgentToolInfo? = null,
    policy: List<Permission> = emptyList(),
    isSkillsEnabled: Boolean = true,
  ): AgentConfiguration =
    AgentConfiguration(
      toolInfo?.name ?: "custom",
      promptProvider,
      tools.distinct(),
      enablePlanningMode,
      subAgents = subAgents,
      toolInfo = toolInfo,
      policy = policy,
      isMemoryEnabled = !disableMemoryTool,
      isSkillsEnabled = isSkillsEnabled,
    )

  fun fromData(data: AgentConfigurationData): AgentConfiguration =
    if (data.agentId == DEFAULT.agentId) DEFAULT.copy(enablePlanningMode = data.enablePlanningMode)
    else AgentConfiguration(data.agentId, emptyMap(), data.tools, data.enablePlanningMode)
}
