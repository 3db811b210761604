/*
 * Builds the agent setup for moving an XML layout to Jetpack Compose. A manager agent sits at the
 * top, with a planner and a coder beneath it. The coder has its own sub-agents for theme
 * extraction, functional analysis and interaction migration, and gains screenshot and
 * visual-compare sub-agents when the screenshot-verification flag is on. createAgentConfig builds
 * the manager's prompt from a template, phase list, artifacts path and app metadata, then calls
 * createCoderConfig. Both methods read the same flag and derive the same artifacts path, so the
 * prompt text and sub-agent lists agree.
 */
package com.android.studio.ml.designer.compose.preview.agents

import com.android.studio.ml.agents.CoderAgent
import com.android.studio.ml.agents.PlannerAgent
import com.android.studio.ml.designer.compose.preview.agents.layoutmigration.ExtractThemeAgent
import com.android.studio.ml.designer.compose.preview.agents.layoutmigration.FunctionalAnalysisAgent
import com.android.studio.ml.designer.compose.preview.agents.layoutmigration.InteractionMigrationAgent
import com.android.studio.ml.designer.compose.preview.agents.layoutmigration.LayoutMigrationConstants
import com.android.studio.ml.designer.compose.preview.agents.layoutmigration.ScreenshotAgent
import com.android.studio.ml.designer.compose.preview.agents.layoutmigration.VisualCompareAgent
import com.android.studio.ml.designer.compose.preview.agents.prompts.PromptManager
import com.android.studio.ml.designer.compose.preview.agents.tools.AppMetadataGatherer
import com.android.studio.ml.npa.PromptConstants
import com.android.tools.idea.flags.StudioFlags
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.agents.AgentToolInfo
import com.google.studiobot.agentsdk.prompt.PromptSectionOperationBuilder
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import com.google.studiobot.agentsdk.trajectory.progressui.withProgressUI
import com.google.studiobot.datamodel.tools.ToolSetId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil

@Suppress("StopShip")
object MigrateLayoutToComposeAgentV2 {
  /**
   * The system text is the filled template plus app metadata, the prompt sections are edited
   * through replaceBy, and the sub-agents are the planner followed by the coder.
   */
  suspend fun createAgentConfig(project: Project): AgentConfiguration {
    val appMetadata = AppMetadataGatherer.gather(project)
    val promptManager = PromptManager.getInstance()
    // String.replace swaps every occurrence of each placeholder and leaves the text unchanged if a
    // placeholder is absent.
    val rawManagerPrompt = promptManager.getPrompt("migrate/manager_prompt")
    val isScreenshotEnabled =
      StudioFlags.STUDIOBOT_LAYOUT_TO_COMPOSE_MIGRATION_ENABLE_SCREENSHOT_VERIFICATION.get()
    // The flag value is passed in so the phase list can differ with screenshot verification on or
    // off.
    val phases = LayoutMigrationConstants.getPhaseList(isScreenshotEnabled)
    // toSystemIndependentName turns backslashes into '/', so the path in the prompt has one form
    // on every host OS.
    val artifactsPath =
      FileUtil.toSystemIndependentName(LayoutMigrationConstants.getArtifactsDirectory(project).path)
    val baseManagerPrompt =
      rawManagerPrompt
        .replace("{{MIGRATION_PHASES}}", phases)
        .replace("{{ARTIFACTS_PATH}}", artifactsPath)

    // Tests run non-interactively, so the planning phase and user approval are skipped.
    val finalManagerPrompt =
      if (ApplicationManager.getApplication().isUnitTestMode) {
        // With the flag on, the agent goes to baseline screenshots before code migration; with it
        // off, straight to code migration. This matches whether the coder receives the screenshot
        // sub-agent.
        val phaseInstruction =
          if (isScreenshotEnabled) {
            "Proceed to the Baseline Screenshot Test Creation phase, followed by the Code Migration phase."
          } else {
            "Proceed to the Code Migration phase."
          }
        // The override is appended after the template rather than substituted, so the template's
        // planning instructions remain and this later section states the bypass explicitly.
        baseManagerPrompt +
          "\n\n### Environment Overrides\n- **CRITICAL (Non-Interactive Test Environment):** The Planning phase is bypassed. Immediately call the coder_agent tool. " +
          phaseInstruction +
          " Do NOT ask for approval. Do NOT use the ask_user tool."
      } else {
        // Interactive runs keep the template as filled, including its planning phase and user
        // approval.
        baseManagerPrompt
      }

    // trimIndent removes the literal's common indentation and its blank first and last lines. The
    // metadata comes after the manager prompt and an explanatory paragraph.
    val systemText =
      """
      $finalManagerPrompt

      The following provides insight into the application's overall structure, including themes to gauge the styling system in use, resource layout qualifiers indicating what form factors the app supports, activities and fragments to help construct the navigation hierarchy, and current Compose usage to measure migration progress:

      ${appMetadata.toPromptFormat()}
      """
        .trimIndent()

    // Create sub-agents
    val coderSubAgent = createCoderConfig(project)

    // Instructions mention screenshot test generation only when the flag is on. The planner's
    // writePermissions equal the manager's policy.
    val plannerSubAgent =
      PlannerAgent.getAgentConfig(
        parentToolSetId = ToolSetId.LAYOUT_MIGRATION_UI_TOOLS_SKILLS,
        toolDescription = "Plans the migration of a legacy layout XML file to Jetpack Compose.",
        additionalPlanningInstructions =
          if (isScreenshotEnabled) {
            "Invokes the layout migration planner agent to analyze the project context, analyze View functionality, generate screenshot tests, and create a migration plan. Pass the absolute path of the layout XML file in the prompt."
          } else {
            "Invokes the layout migration planner agent to analyze the project context, analyze View functionality, and create a migration plan. Pass the absolute path of the layout XML file in the prompt."
          },
        toolReturnDescription =
          "The layout XML migration plan, including leaf-node dependencies and risk analysis.",
        writePermissions = LayoutMigrationConstants.SCOPED_WRITE_PERMISSIONS,
        allowPlanSkip = true,
      )

    // The persona becomes the common project prompt and the manager role, joined by a blank line.
    // The system instructions become systemText, and the project-structure and tool-instruction
    // sections are removed.
    val replaceBy =
      PromptSectionOperationBuilder.build {
        replace(
          PromptSectionType.PERSONA,
          PromptConstants.ANDROID_PROJECT_COMMON_PROMPT +
            "\n\n" +
            PromptConstants.MANAGER_AGENT_ROLE,
        )
        replace(PromptSectionType.SYSTEM_INSTRUCTIONS, systemText)
        replace(
          PromptSectionType.DOMAIN_INSTRUCTIONS,
          PromptConstants.ANDROID_AGENT_CONTEXT_AND_GUIDELINES,
        )
        remove(PromptSectionType.PROJECT_STRUCTURE)
        remove(PromptSectionType.TOOL_INSTRUCTIONS)
      }

    // This provider, passed to customAgent as promptProvider, combines the section edits with a
    // progress UI labelled "View to Compose Migration".
    val configureUi =
      withProgressUI(
        replaceBy = replaceBy,
        agentName = "View to Compose Migration",
      )

    // ASK_USER serves the interactive approval flow, which the unit-test override tells the agent
    // not to use. UPDATE_PROGRESS_UI lets the manager set up the progress steps that the coder's
    // instructions treat as already initialized.
    val toolSets =
      setOf(
        ToolSetId.LAYOUT_MIGRATION_UI_TOOLS_SKILLS,
        ToolSetId.SET_PLAN_STATE,
        ToolSetId.READ_FILE,
        ToolSetId.WRITE_FILE,
        ToolSetId.LIST_FILES,
        ToolSetId.FIND_FILES,
        ToolSetId.GREP,
        ToolSetId.ASK_USER,
        ToolSetId.KNOWLEDGE_BASE,
        ToolSetId.UPDATE_PROGRESS_UI,
      )

    // The manager's policy uses the scoped write permissions. The coder is built with
    // EXECUTION_SUBAGENT_PERMISSIONS instead.
    return AgentConfigurations.customAgent(
      promptProvider = configureUi,
      tools = toolSets,
      subAgents = listOf(plannerSubAgent, coderSubAgent),
      enablePlanningMode = true,
      toolInfo =
        AgentToolInfo(
          name = "migrate_layout_to_compose",
          shortDescription = "Migrates Android XML layouts to Jetpack Compose.",
          description =
            "Orchestrates the migration of Android XML layouts to Jetpack Compose by discovering layout candidates, aligning with the user, planning, and delegating execution.",
          returnValueDescription = "The result of the migration workflow.",
        ),
      policy = LayoutMigrationConstants.SCOPED_WRITE_PERMISSIONS,
    )
  }

  /**
   * Reads the flag again rather than taking it as a parameter, and creates each sub-agent anew on
   * every call.
   */
  fun createCoderConfig(project: Project): AgentConfiguration {
    val isScreenshotEnabled =
      StudioFlags.STUDIOBOT_LAYOUT_TO_COMPOSE_MIGRATION_ENABLE_SCREENSHOT_VERIFICATION.get()
    val extractThemeSubAgent = ExtractThemeAgent.create()
    val functionalAnalysisSubAgent = FunctionalAnalysisAgent.create(project)
    val interactionMigrationSubAgent = InteractionMigrationAgent.create(project)

    // The coder's prompt checks for generate_screenshot_test and layout_visual_compare_agent in
    // its sub-agent list. Adding the screenshot and visual-compare agents only here is therefore
    // what turns phases 1 and 3 on or off. Flag on gives five sub-agents; flag off gives three.
    val subAgents =
      if (isScreenshotEnabled) {
        val generateScreenshotTestSubAgent = ScreenshotAgent.create(project)
        val visualCompareSubAgent = VisualCompareAgent.create(project)
        listOf(
          generateScreenshotTestSubAgent,
          extractThemeSubAgent,
          visualCompareSubAgent,
          functionalAnalysisSubAgent,
          interactionMigrationSubAgent,
        )
      } else {
        listOf(
          extractThemeSubAgent,
          functionalAnalysisSubAgent,
          interactionMigrationSubAgent,
        )
      }

    // Starts from the default tool list with RUN_SHELL_TOOL removed. Because this is a set, an id
    // that the default list already holds is kept only once.
    val baseTools =
      buildSet {
        addAll(ToolSetId.defaultAgentToolList - ToolSetId.RUN_SHELL_TOOL)
        add(ToolSetId.LOCATE_ANDROID_RESOURCES)
        add(ToolSetId.RESOLVE_RESOURCE)
        add(ToolSetId.LAYOUT_MIGRATION_UI_TOOLS_SKILLS)
        add(ToolSetId.EXTRACT_TEST_OUTPUTS)
        add(ToolSetId.DELETE_FILE)
        add(ToolSetId.COPY_BINARY_FILE)
        add(ToolSetId.UPDATE_PROGRESS_UI)
        add(ToolSetId.RENDER_COMPOSE_PREVIEW)
      }
    // Same conversion as in createAgentConfig, so both prompts name the same artifacts directory.
    val artifactsPath =
      FileUtil.toSystemIndependentName(LayoutMigrationConstants.getArtifactsDirectory(project).path)
    // The stepId values must match the steps the manager created, since this agent may only send
    // UPDATE_STEP and never INITIALIZE. Phase 1 writes into before_screenshots under the artifacts
    // path, and phase 2 reads the implementation plan artifact there.
    val progressUIReportingInstructions =
      """
      ## ProgressUI Progress Reporting & Execution Lifecycle (CRITICAL MANDATE)
      You are an execution sub-agent. The task progress UI structure has already been initialized by the manager agent.
      You are STRICTLY FORBIDDEN from calling `update_progress_ui` with `action = "INITIALIZE"`.
      You MUST execute the migration following these sequential phases and ONLY call `update_progress_ui(action = "UPDATE_STEP", stepId = "<PHASE_ID>", status = "RUNNING" | "COMPLETED")` to update task progress dynamically as you start and complete each active phase:

      1. **Baseline Screenshot Test Creation (`stepId = "BASELINE_SCREENSHOTS"`)**: If `generate_screenshot_test` is present in your subagents list, you MUST invoke it to capture baseline XML View renders into `$artifactsPath/before_screenshots/` BEFORE modifying any source code or XML layouts (even if UI or screenshot tests already exist in the project). (Skip only if `generate_screenshot_test` is not present in your subagents list).
      2. **Code Migration (`stepId = "CODE_MIGRATION"`)**: Implement the Jetpack Compose composables and branch or replace the host controller per `$artifactsPath/implementation_plan.artifact.md`.
      3. **Visual Parity Verification (`stepId = "VISUAL_PARITY"`)**: If `layout_visual_compare_agent` is present in your subagents list, invoke it to perform visual parity comparison and iterative refinement. (Skip if not present).
      4. **Functional Parity Adaptation (`stepId = "FUNCTIONAL_PARITY"`)**: Load the `adapt-view-tests` skill, adapt existing functional/unit tests for Compose, and verify they pass. You MUST NOT execute, modify, or rerun visual screenshot and golden test suites during this phase.
      5. **Clean-up & Final Verification (`stepId = "CLEANUP_VERIFICATION"`)**: Remove legacy XML/View references if direct replacement was used, and run a full application build check.
      """
        .trimIndent()

    // Flag on gives the progress instructions alone. Flag off gives those instructions, a blank
    // line, then the overrides section.
    val overridesText =
      buildString {
        append(progressUIReportingInstructions)
        if (!isScreenshotEnabled) {
          append("\n\n")
          append(
            """
            ### Configuration Overrides
            - **Screenshot Verification Disabled:** Automated visual baseline generation tools and image comparison subagents are disabled in this environment. Do NOT create temporary VisualBaselineTest baseline classes. However, you MUST STILL adapt pre-existing screenshot test files in the project (such as *ScreenshotTest.kt) for Compose during Functional Parity Adaptation by following the instructions in the `adapt-view-tests` skill (including preserving visual golden matchers like `viewMatchesGolden("<golden_name>_compose")`). You are strictly forbidden from deleting screenshot tests or downgrading visual assertions to non-visual checks (like `isDisplayed()`). If the screenshot test fails due to missing goldens or visual diff mismatches, keep the failing Compose screenshot test intact. Proceed with Code Migration, followed by Functional Parity Adaptation, and Clean-up & Final Verification.
            """
              .trimIndent()
          )
        }
      }

    // The parent tool set id matches the manager's skills tool set, which also appears in
    // baseTools.
    return CoderAgent.getAgentConfig(
      parentToolSetId = ToolSetId.LAYOUT_MIGRATION_UI_TOOLS_SKILLS,
      additionalInstructions = overridesText,
      tools = baseTools,
      subAgents = subAgents,
      writePermissions = LayoutMigrationConstants.EXECUTION_SUBAGENT_PERMISSIONS,
    )
  }
}
