/*
 * Answers an icon search by running a nested agent rather than searching directly. Each call
 * creates a Handler that holds the context and arguments. Its run method picks the search tool
 * name and the internal tool set from the MCP check. It then fills a prompt template with the
 * joined keywords, the format and both tool names, and wraps the result in a custom agent
 * configuration. That configuration and the query go to runAgent, whose payload factory pairs the
 * original arguments with the sub-agent trajectory and localized progress texts.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools.material

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.designer.compose.preview.agents.prompts.PromptManager
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.agents.AgentToolInfo
import com.google.studiobot.agentsdk.impl.tools.AbstractSubAgentToolHandler
import com.google.studiobot.agentsdk.impl.tools.ImmutableSubAgentPayload
import com.google.studiobot.agentsdk.impl.tools.LiveSubAgentPayload
import com.google.studiobot.agentsdk.prompt.PromptSectionOperationBuilder
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.tools.ToolSetId

@ToolDescription(
  summary = "Searches for a Material Icon matching the description.",
  description =
    "Searches for a Material Icon matching the description, returning its definition in Kotlin (ImageVector) or XML (VectorDrawable) format.\n\n" +
      "Pass all related keywords, synonyms, or candidate icon names in a single request (e.g., keywords = [\"mask\", \"theater_comedy\"]) to search across all terms at once instead of making multiple tool calls.\n\n" +
      "IMPORTANT: This tool automatically manages end-to-end icon discovery:\n" +
      "1. If a matching icon already exists in the project codebase, it is reused to avoid asset duplication.\n" +
      "2. Otherwise, it presents an interactive selection grid to the user to explicitly pick and download their preferred icon.\n\n" +
      "In BOTH cases, the returned icon is DEFINITIVE AND FINAL. Do NOT invoke this tool a second time or attempt to search for alternative icons after receiving a result.",
  examples = [],
)
@ToolResult(
  description =
    "The final icon definition/path (either found in the project or explicitly selected and downloaded by the user). " +
      "This result is final—do NOT re-run the tool to find alternative icons."
)
class MaterialSymbolsSearchTool : Tool<MaterialSymbolsSearchArgs> {
  override val name: String = TOOL_NAME

  /**
   * Names the payload format that payloadSerializer below produces.
   */
  override val serializationId: String = "SubAgentPayload_MaterialSymbolsSearchTool_v1"

  /**
   * Built from the argument serializer so the args stored inside a payload can be serialized with
   * it.
   */
  override val payloadSerializer =
    ImmutableSubAgentPayload.serializer(MaterialSymbolsSearchArgs.serializer())

  override fun createHandler(context: ToolContext, args: MaterialSymbolsSearchArgs): ToolHandler =
    Handler(context, args)

  private class Handler(private val context: ToolContext, private val args: MaterialSymbolsSearchArgs) :
    AbstractSubAgentToolHandler() {

    override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
      val project = context.project
      val isMcpEnabled = isUxAiToolkitMcpEnabled(project)
      // The prompt tells the sub-agent to call search_icons when the MCP check passes, and
      // find_material_symbols_tool otherwise.
      val searchToolName =
        if (isMcpEnabled) {
          "search_icons"
        } else {
          "find_material_symbols_tool"
        }
      // Mutable because the local symbol finder is added only when MCP is off; read, find, code
      // search and download are granted in both cases.
      val internalTools =
        mutableSetOf(
          ToolSetId.READ_FILE,
          ToolSetId.FIND_FILES,
          ToolSetId.CODE_SEARCH,
          ToolSetId.DOWNLOAD_MATERIAL_SYMBOL,
        )
      if (!isMcpEnabled) {
        internalTools.add(ToolSetId.FIND_MATERIAL_SYMBOLS)
      }
      // Keywords are joined with single spaces, so ["mask", "theater_comedy"] becomes "mask
      // theater_comedy". The same string fills the prompt and is the agent's input.
      val query = args.keywords.joinToString(" ")
      // Every other prompt section is dropped, so the sub-agent sees only this instruction. Each
      // replace swaps all occurrences of its placeholder, and any placeholder the template lacks
      // is silently skipped.
      val sectionProvider =
        PromptSectionOperationBuilder.createSystemInstructionAndRemoveAllOthers(
          PromptManager.getInstance()
            .getPrompt("material_symbol_search")
            .replace("{{QUERY}}", query)
            .replace("{{FORMAT}}", args.format)
            .replace("{{SEARCH_TOOL}}", searchToolName)
            .replace("{{DOWNLOAD_TOOL}}", "download_material_symbol_tool")
        )
      val agentConfig =
        AgentConfigurations.customAgent(
          sectionProvider,
          internalTools,
          emptyList(),
          true,
          toolInfo =
            AgentToolInfo(
              name = TOOL_NAME,
              shortDescription = "Searches for and downloads a Material Icon",
              description =
                "Searches local project files or prompts user selection for Material Icons. The result returned is final and must not be re-queried.",
              returnValueDescription = "The absolute file path or definition of the final resolved icon.",
            ),
        )
      // The lambda's trajectory parameter is the sub-agent's and shadows the outer trajectory
      // passed to run.
      runAgent(
        step,
        context,
        agentConfig,
        query,
        createPayload = { trajectory ->
          LiveSubAgentPayload(
            args = args,
            trajectory = trajectory,
            runningText = SmlBundle.message("sml.studiobot.timeline.agent.tool.materialSymbolSearch.running"),
            completedText = SmlBundle.message("sml.studiobot.timeline.agent.tool.materialSymbolSearch.completed"),
          )
        },
      )
    }
  }

  companion object {
    /**
     * Used for both the tool name and the agent's toolInfo, so the two report the same identifier.
     */
    const val TOOL_NAME = "material_symbol_search"
  }
}
