/*
 * Builds the agent configuration for importing a project onto a target platform: one manager agent
 * plus five direct sub-agents, all driven by a MigrationConfiguration. createAgentConfig assembles
 * the manager's prompt sections from PromptManager templates and the optional caller instructions,
 * then calls createSubAgents for the source analysis, planner, coder, critic and
 * tradeoff-gathering agents. The app icon designer is nested under the coder rather than the
 * manager. The path safety rule prompt is placed in the manager's system instructions and in the
 * prompts of all five direct sub-agents. A null source switches the manager's wording to generic
 * text and leaves out the source-specific extensions and tools.
 */
package com.android.studio.ml.npa.import_

import com.android.studio.ml.agents.CoderAgent
import com.android.studio.ml.agents.PlannerAgent
import com.android.studio.ml.designer.compose.preview.agents.prompts.PromptManager
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.agents.AgentToolInfo
import com.google.studiobot.agentsdk.permissions.SharedPermissions
import com.google.studiobot.agentsdk.prompt.PromptSectionOperationBuilder
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import com.google.studiobot.agentsdk.trajectory.progressui.withProgressUI
import com.google.studiobot.datamodel.tools.ToolSetId

/**
 * Defines the [AgentConfiguration] and configures the associated tools to import a project.
 */
object ImportProjectAgent {

  /**
   * Returns the manager configuration; the default empty initialInstructions means no
   * migration-context block is added to the system instructions.
   */
  fun createAgentConfig(migrationConfiguration: MigrationConfiguration, initialInstructions: String = ""): AgentConfiguration {
    // The source is nullable while the target is not, so every source-dependent string below has a
    // generic fallback. For example, a source named Foo gives the name "Imports a Foo project",
    // while a null source gives "Imports a project".
    val sourceName = migrationConfiguration.source?.displayName
    val targetName = migrationConfiguration.target.displayName
    val description = if (sourceName != null) "Imports a project from $sourceName to $targetName" else "Imports a project from another platform to $targetName"
    val name = if (sourceName != null) "Imports a $sourceName project" else "Imports a project"

    // The same PromptManager instance is fetched again in createSubAgents, so both methods read
    // their templates from one place.
    val promptManager = PromptManager.getInstance()

    // Persona and instruction fragments are joined with a blank line ("\n\n") so each template
    // stays a separate paragraph in the final prompt.
    val managerPersona = promptManager.getPrompt("common/android_project_common_prompt") + "\n\n" +
                         promptManager.getPrompt("common/manager_agent_role")

    val managerSystemInstructions = promptManager.getPrompt("common/android_agent_visual_requirements") + "\n\n" +
                                    promptManager.getPrompt("importProject/path_safety_rule") + "\n\n" +
                                    promptManager.getPrompt("importProject/manager_instructions")

    // The check is isNotEmpty, not isNotBlank, so whitespace-only instructions still add the
    // heading followed by that whitespace.
    val combinedSystemInstructions = if (initialInstructions.isNotEmpty()) "$managerSystemInstructions\n\n## MIGRATION CONTEXT & DIRECTIVES:\n$initialInstructions" else managerSystemInstructions

    // The three replaced sections overwrite the defaults, and SKILLS and TOOL_INSTRUCTIONS are
    // dropped entirely. withProgressUI then wraps the result with the "Import Project" label.
    val promptSectionOperation = PromptSectionOperationBuilder.build {
        replace(section = PromptSectionType.PERSONA, content = managerPersona)
        replace(section = PromptSectionType.SYSTEM_INSTRUCTIONS, content = combinedSystemInstructions)
        replace(section = PromptSectionType.DOMAIN_INSTRUCTIONS, content = promptManager.getPrompt("common/android_agent_context_and_guidelines"))
        remove(section = PromptSectionType.SKILLS)
        remove(section = PromptSectionType.TOOL_INSTRUCTIONS)
    }.withProgressUI("Import Project")

    // The manager's own tool set covers only planning state, recall, web search, asking the user
    // and progress updates. The sub-agents returned by createSubAgents are attached here, and the
    // policy list holds the file, web and execute permissions.
    return AgentConfigurations.customAgent(
      promptProvider = promptSectionOperation,
      tools = setOf(
        ToolSetId.SET_PLAN_STATE,
        ToolSetId.NPA_RECALL,
        ToolSetId.WEB_SEARCH,
        ToolSetId.ASK_USER,
        ToolSetId.UPDATE_PROGRESS_UI
      ),
      subAgents = createSubAgents(migrationConfiguration),
      toolInfo = AgentToolInfo(
        "import_project",
        name,
        description,
        null,
      ),
      policy = listOf(
        SharedPermissions.READ_PROJECT_FILE_PERMISSION,
        SharedPermissions.WRITE_PROJECT_FILE_PERMISSION,
        SharedPermissions.WRITE_EXECUTABLE_PROJECT_FILE_PERMISSION,
        SharedPermissions.DELETE_PROJECT_FILE_PERMISSION,
        SharedPermissions.ACCESS_GIT_IGNORED_FILES_PERMISSION,
        SharedPermissions.WEB_SEARCH_PERMISSION,
        SharedPermissions.READ_FILE_PERMISSION,
        SharedPermissions.EXECUTE_PERMISSION
      )
    )
  }

  /** Creates a list of subagents for the Import Project migration agent. */
  private fun createSubAgents(migrationConfiguration: MigrationConfiguration): List<AgentConfiguration> {
    // The rule and the shared Android preamble are read once and reused across several sub-agent
    // prompts.
    val promptManager = PromptManager.getInstance()
    val pathSafetyRule = promptManager.getPrompt("importProject/path_safety_rule")
    val androidCommon = promptManager.getPrompt("common/android_project_common_prompt")

    // App Icon Designer Agent (Sub-Agent of Coder)
    val appIconDesignerPromptSectionOperation = PromptSectionOperationBuilder.build {
      // The icon designer keeps only this persona; every other section listed is removed, and
      // PROJECT_STRUCTURE is removed here as well.
      replace(section = PromptSectionType.PERSONA, content = promptManager.getPrompt("importProject/app_icon_designer_common_prompt"))
      remove(section = PromptSectionType.SYSTEM_INSTRUCTIONS)
      remove(section = PromptSectionType.DOMAIN_INSTRUCTIONS)
      remove(section = PromptSectionType.PROJECT_STRUCTURE)
      remove(section = PromptSectionType.SKILLS)
      remove(section = PromptSectionType.TOOL_INSTRUCTIONS)
    }
    // Gets the default agent tools plus image generation. It is not in the list returned below and
    // is reachable only as a sub-agent of the coder.
    val appIconDesignerAgentConfig = AgentConfigurations.customAgent(
      promptProvider = appIconDesignerPromptSectionOperation,
      tools = ToolSetId.defaultAgentToolList + ToolSetId.NPA_GENERATE_IMAGE,
      toolInfo = AgentToolInfo(
        "app_icon_agent",
        "Generate an adaptive app icon",
        null,
        null,
      )
    )

    // Coder Agent
    val sourceCoderExtensions = migrationConfiguration.source?.coderExtensions
    // The coder's tools come straight from the migration configuration rather than a fixed set.
    val coderToolsAgentConfigs = migrationConfiguration.coderTools
    // listOfNotNull drops a missing source extension, and filter drops blank entries, so no empty
    // paragraphs appear. For example, with a null extension the remaining three strings are joined
    // with two "\n\n" separators.
    val coderAgent = CoderAgent.getAgentConfig(
      parentToolSetId = ToolSetId.IMPORT_PROJECT_UI_TOOLS_SKILLS,
      // Inject the agent configuration for the app icon designer agent as a sub-agent.
      subAgents = listOf(appIconDesignerAgentConfig),
      additionalInstructions = listOfNotNull(
          pathSafetyRule,
          promptManager.getPrompt("common/project_template_explanation") + "\n" + migrationConfiguration.targetExplanationBullet,
          promptManager.getPrompt("importProject/coder_instructions"),
          sourceCoderExtensions?.additionalInstructions
      ).filter { it.isNotBlank() }.joinToString("\n\n"),
      tools = coderToolsAgentConfigs,
      writePermissions = emptyList(),
    )

    // Critic Agent
    val sourceCriticExtensions = migrationConfiguration.source?.criticExtensions
    // The critic's tools come from the configuration, like the coder's.
    val criticToolsAgentConfigs = migrationConfiguration.criticTools

    // The critic keeps its SKILLS and PROJECT_STRUCTURE sections, because only TOOL_INSTRUCTIONS
    // is removed here.
    val criticAgent = AgentConfigurations.customAgent(
      promptProvider = PromptSectionOperationBuilder.build {
        replace(section = PromptSectionType.PERSONA,
                content = androidCommon + "\n\n" + promptManager.getPrompt("common/critic_agent_role"))
        // The trailing if-expression is part of the string concatenation. A non-null extension is
        // appended after a blank line even if it is blank, unlike the coder's filtered list.
        replace(section = PromptSectionType.SYSTEM_INSTRUCTIONS,
                content = promptManager.getPrompt("common/android_agent_visual_requirements") + "\n\n" +
                          promptManager.getPrompt("common/android_reportee_reporting_guidance") + "\n\n" +
                          pathSafetyRule + "\n\n" +
                          promptManager.getPrompt("importProject/critic_instructions") +
                          if (sourceCriticExtensions?.additionalInstructions != null) {
                            "\n\n" + sourceCriticExtensions.additionalInstructions
                          } else {
                            ""
                          })
        // This is the same domain guidance template the manager uses, so the manager and the
        // critic share context and guidelines.
        replace(section = PromptSectionType.DOMAIN_INSTRUCTIONS,
                content = promptManager.getPrompt("common/android_agent_context_and_guidelines"))
        // Only TOOL_INSTRUCTIONS is removed for the critic.
        remove(section = PromptSectionType.TOOL_INSTRUCTIONS)
      },
      tools = criticToolsAgentConfigs,
      toolInfo = AgentToolInfo(
        "critic_agent",
        "Runs the critic_agent, which has all the necessary tools for Android app quality assurance and UI analysis. This agent deploys, runs and tests the app on device.",
        null,
        null,
      ),
    )

    // Gather Tradeoffs Agent
    val gatherTradeoffsAgent = AgentConfigurations.customAgent(
      promptProvider = PromptSectionOperationBuilder.build {
        // All of this agent's guidance lives in PERSONA. The raw string starts with a newline,
        // which separates its role text from the path safety rule.
        replace(section = PromptSectionType.PERSONA,
                content = androidCommon + "\n\n" +
                          promptManager.getPrompt("common/android_agent_visual_requirements") + "\n\n" +
                          promptManager.getPrompt("common/android_reportee_reporting_guidance") + "\n\n" +
                          pathSafetyRule +
                          """

You are a tradeoff gathering agent. Your only goal is to interact with the user in Guided Mode to gather their preferences on specific technical tradeoffs or implementation details.
This tool should NOT be used in Autonomous Mode.
Use the ask_user tool repeatedly to present options to the user until all necessary questions have been answered.
Once you have gathered all the required information, summarize the user's choices and report them back to the manager.""")
        // With the instruction sections removed, the persona above is the only prompt content, and
        // its only tool is asking the user.
        remove(section = PromptSectionType.SYSTEM_INSTRUCTIONS)
        remove(section = PromptSectionType.DOMAIN_INSTRUCTIONS)
        remove(section = PromptSectionType.TOOL_INSTRUCTIONS)
      },
      tools = setOf(ToolSetId.ASK_USER),
      toolInfo = AgentToolInfo(
        "gather_tradeoffs_agent",
        "Gather user responses about the tradeoffs and implementation tradeoffs by using the AskUserTool repeatedly until all the questions have been answered.",
        null,
        null,
      )
    )

    // Source Analysis Agent
    val sourceAnalysisExtensions = migrationConfiguration.source?.sourceAnalysisExtensions
    // The source analysis agent writes the feature specification that the planner's description
    // says it consumes.
    val sourceAnalysisAgent = AgentConfigurations.customAgent(
      promptProvider = PromptSectionOperationBuilder.build {
        replace(section = PromptSectionType.PERSONA,
                content = androidCommon + "\n\nYou are a source analysis agent specializing in source project analysis and feature specification generation for application migration.")
        // The extension text is appended, after a blank line, only when the source exists and
        // provides additional instructions.
        replace(section = PromptSectionType.SYSTEM_INSTRUCTIONS,
                content = buildString {
                  append(promptManager.getPrompt("common/android_reportee_reporting_guidance"))
                  append("\n\n")
                  append(pathSafetyRule)
                  append("\n\n")
                  append(promptManager.getPrompt("importProject/source_analysis_instructions"))
                  if (sourceAnalysisExtensions?.additionalInstructions != null) {
                    append("\n\n")
                    append(sourceAnalysisExtensions.additionalInstructions)
                  }
                })
        // PERSONA and SYSTEM_INSTRUCTIONS are replaced, while PROJECT_STRUCTURE is kept for this
        // agent.
        remove(section = PromptSectionType.DOMAIN_INSTRUCTIONS)
        remove(section = PromptSectionType.SKILLS)
        remove(section = PromptSectionType.TOOL_INSTRUCTIONS)
      },
      tools = buildSet {
        // The base set gives read, write, listing, search, version lookup and knowledge base
        // access regardless of source.
        addAll(setOf(
          ToolSetId.READ_FILE_OUTLINE,
          ToolSetId.READ_FILE,
          ToolSetId.WRITE_FILE,
          ToolSetId.LIST_FILES,
          ToolSetId.FIND_FILES,
          ToolSetId.VERSION_LOOKUP,
          ToolSetId.GREP,
          ToolSetId.KNOWLEDGE_BASE
        ))
        // The UI tools skills set, and any extra tool sets from the source's analysis extensions,
        // are added only when a source is configured. buildSet removes any duplicates among them.
        if (migrationConfiguration.source != null) add(ToolSetId.IMPORT_PROJECT_UI_TOOLS_SKILLS)
        if (migrationConfiguration.source != null && sourceAnalysisExtensions?.toolSetIds != null) addAll(sourceAnalysisExtensions.toolSetIds)
      },
      toolInfo = AgentToolInfo(
        "source_analysis_agent",
        "Analyzes source project files and generates the feature specification markdown file.",
        null,
        null,
      )
    )

    // Planner Agent (Sub-Agent of Manager)
    val plannerAgent = PlannerAgent.getAgentConfig(
      parentToolSetId = ToolSetId.IMPORT_PROJECT_UI_TOOLS_SKILLS,
      toolDescription = "Writes the migration plan from the feature specification.",
      additionalPlanningInstructions = pathSafetyRule,
      toolReturnDescription = "The plan's path and a summary of its steps.",
      writePermissions = emptyList(),
      allowPlanSkip = false,
    )

    // The order of this list is the order in which the sub-agents are passed to the manager. The
    // planner is built with plan skipping disabled and an empty writePermissions list.
    return listOf(
      sourceAnalysisAgent,
      plannerAgent,
      coderAgent,
      criticAgent,
      gatherTradeoffsAgent
    )
  }
}
