/*
 * Serves skill documents through an agent tool. The skill map is loaded lazily from a SkillSource,
 * by default ResourceSkillSource, and the tool description lists every skill that has a
 * description. Each call gets a UiToolsSkillsToolHandler built from the args and this tool. Both
 * the map and the description are computed once per instance and then reused.
 */
package com.android.studio.ml.designer.compose.preview.agents

import com.google.studiobot.agentsdk.tools.SimplePayload
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult

import kotlinx.serialization.KSerializer

/**
 * The constructor parameter lets another SkillSource be supplied in place of the resource-based
 * default.
 */
@ToolResult(description = "Returns the content of the requested skill or reference")
class UiToolsSkillsTool(private val skillSource: SkillSource = ResourceSkillSource()) :
  Tool<UiToolsSkillsToolArgs> {
  companion object {
    const val TOOL_NAME = "ui_tools_skills"
  }

  override val name: String = TOOL_NAME
  /**
   * Loaded on first access, from building the description or from a handler reading it through
   * this tool, and then reused.
   */
  internal val skills: Map<String, Skill> by lazy { skillSource.getSkills() }

  override val serializationId: String
    get() = "SimplePayload_UiToolsSkillsTool_v1"

  /**
   * Wraps the args serializer in SimplePayload.
   */
  override val payloadSerializer: KSerializer<out ToolCallPayload<UiToolsSkillsToolArgs>>
    get() = SimplePayload.serializer(UiToolsSkillsToolArgs.serializer())

  private val cachedToolDescription: ToolDescription by lazy {
    // Example: if skill a has description X and skill b has none, the list is "- a: X" and b is
    // left out. An empty map yields "Available skills:" followed by a blank line.
    val skillsList = skills.mapNotNull { (id, skill) ->
      skill.description?.let { "- $id: $it" }
    }.joinToString("\n")
    ToolDescription(
      summary = "Retrieves the content of a specific UI Tool skill or reference.",
      parameterDocs = "Available skills:\n$skillsList",
      templateInstructionDoc = """Use this tool to retrieve detailed instructions and examples for a specific development skill. Refer to the 'Available skills' list to find the correct skill name. If a skill has references (linked from its main content), you can retrieve them by providing the 'referenceName'.""".trimIndent(),
      examples =
        arrayOf(
          """ui_tools_skills(skillName = "xml-to-compose-migration")""",
          """ui_tools_skills(skillName = "xml-to-compose-migration", referenceName = "simple-flow-row")""",
        ),
    )
  }

  /**
   * Returns the lazy cached value, so the skill list text is built once per tool instance.
   */
  override val toolDescription: ToolDescription
    get() = cachedToolDescription

  /**
   * A new handler per call, given this tool so it can reach the lazily loaded skills map.
   */
  override fun createHandler(context: ToolContext, args: UiToolsSkillsToolArgs): ToolHandler =
    UiToolsSkillsToolHandler(args, this)
}
