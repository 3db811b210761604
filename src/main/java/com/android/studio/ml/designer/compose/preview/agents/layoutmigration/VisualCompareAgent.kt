/*
 * Builds the configuration for the visual-compare sub-agent, whose instructions come from the
 * migrate/layout_visual_compare_rules template with the artifacts path filled in. It uses the same
 * load-and-substitute steps as ScreenshotAgent, so both templates receive the same forward-slash
 * path for a given project. Its tool set is listed explicitly rather than derived from the
 * defaults. The set combines file editing and deletion, building, testing, deploying, device
 * input, logcat, waiting, screenshot pulling and copying, and a visual comparison judge.
 */
package com.android.studio.ml.designer.compose.preview.agents.layoutmigration

import androidx.compose.runtime.internal.StabilityInferred
import com.android.studio.ml.designer.compose.preview.agents.prompts.PromptManager
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.agents.AgentToolInfo
import com.google.studiobot.agentsdk.prompt.PromptSectionOperationBuilder
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import com.google.studiobot.datamodel.tools.ToolSetId
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil

/** Visual-compare sub-agent: adapts the baseline tests and runs the compare-fix-loop. */
@StabilityInferred(parameters = 1)
internal object VisualCompareAgent {
  /**
   * The artifacts path is read from the project at call time and fixed into the prompt string, so
   * later configurations pick up any new location only when create() runs again.
   */
  fun create(project: Project): AgentConfiguration {
    val artifactDir = LayoutMigrationConstants.getArtifactsDirectory(project)
    val artifactsPath = FileUtil.toSystemIndependentName(artifactDir.path)
    val visualComparePromptTemplate =
      PromptManager.getInstance().getPrompt("migrate/layout_visual_compare_rules")
    // The placeholder must be spelled exactly as in the template. If it is not found, replace
    // leaves the template untouched, and the agent gets no artifacts path.
    val visualComparePrompt =
      visualComparePromptTemplate.replace("{{ARTIFACTS_PATH}}", artifactsPath)

    // No default tool list is involved here, so a tool added to the defaults does not reach this
    // agent. Every tool it uses must be named in the set below.
    return AgentConfigurations.customAgent(
        promptProvider =
          PromptSectionOperationBuilder.build {
            replace(
              PromptSectionType.PERSONA,
              "You are an expert Android layout visual parity and test migration engineer.",
            )
            replace(PromptSectionType.SYSTEM_INSTRUCTIONS, visualComparePrompt)
          },
        tools =
          setOf(
            ToolSetId.READ_FILE,
            ToolSetId.WRITE_FILE,
            ToolSetId.LIST_FILES,
            ToolSetId.GREP,
            ToolSetId.COMPOSE_VISUAL_COMPARISON_JUDGE,
            ToolSetId.WAIT,
            ToolSetId.LOGCAT,
            ToolSetId.ADB_SHELL_INPUT,
            ToolSetId.DEPLOY,
            ToolSetId.TEST_PROJECT,
            ToolSetId.BUILD_PROJECT,
            ToolSetId.ADB_PULL,
            ToolSetId.LAYOUT_MIGRATION_UI_TOOLS_SKILLS,
            ToolSetId.EXTRACT_TEST_OUTPUTS,
            ToolSetId.COPY_BINARY_FILE,
            ToolSetId.DELETE_FILE,
          ),
        disableMemoryTool = true,
        isSkillsEnabled = false,
        toolInfo =
          AgentToolInfo(
            name = "layout_visual_compare_agent",
            shortDescription =
              "Performs visual comparison between before and after screenshots and iteratively improves the Compose layout.",
            description =
              "Invokes the visual comparison agent to adapt baseline tests, build and run tests, compare the before/after screenshots using CompareImagesTool, and refine the Compose code. Pass the original layout XML path and the migrated Compose path.",
            returnValueDescription =
              "Visual comparison report and optimized Jetpack Compose codebase summary.",
          ),
        policy = LayoutMigrationConstants.EXECUTION_SUBAGENT_PERMISSIONS,
      )
  }
}
