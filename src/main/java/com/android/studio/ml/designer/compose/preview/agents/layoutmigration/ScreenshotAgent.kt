/*
 * Builds the configuration for a sub-agent that writes a screenshot test for a layout XML, runs it
 * and pulls the images. Its instructions are not inline: create() loads the
 * generate_screenshot_test_rules template from PromptManager and substitutes the artifacts path.
 * It then grants the default agent tools minus the shell tool, plus device-pull, test-output,
 * binary-copy and skills tools.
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

@StabilityInferred(parameters = 1)
internal object ScreenshotAgent {
  /**
   * Each call builds a new configuration using the given project's artifacts path at that moment.
   */
  fun create(project: Project): AgentConfiguration {
    val artifactDir = LayoutMigrationConstants.getArtifactsDirectory(project)
    val artifactsPath = FileUtil.toSystemIndependentName(artifactDir.path)
    val screenshotPromptTemplate =
      PromptManager.getInstance().getPrompt("generate_screenshot_test_rules")
    // String.replace swaps every occurrence of {{ARTIFACTS_PATH}}. If the template has none, the
    // text passes through unchanged with no error, so the placeholder spelling must match the
    // stored prompt exactly.
    val screenshotPrompt = screenshotPromptTemplate.replace("{{ARTIFACTS_PATH}}", artifactsPath)

    // In the tools expression, minus and plus bind left to right, so RUN_SHELL_TOOL is removed
    // from the defaults first and the four IDs are added afterwards. Listing RUN_SHELL_TOOL in the
    // added set would bring it back.
    return AgentConfigurations.customAgent(
        promptProvider =
          PromptSectionOperationBuilder.build {
            replace(
              PromptSectionType.PERSONA,
              "You are an expert Android QA engineer specializing in generating screenshot tests.",
            )
            replace(PromptSectionType.SYSTEM_INSTRUCTIONS, screenshotPrompt)
          },
        // Default tools without the shell tool, plus the screenshot-specific ones.
        tools =
          ToolSetId.defaultAgentToolList -
            ToolSetId.RUN_SHELL_TOOL +
            setOf(
              ToolSetId.ADB_PULL,
              ToolSetId.EXTRACT_TEST_OUTPUTS,
              ToolSetId.COPY_BINARY_FILE,
              ToolSetId.LAYOUT_MIGRATION_UI_TOOLS_SKILLS,
            ),
        disableMemoryTool = true,
        isSkillsEnabled = false,
        toolInfo =
          AgentToolInfo(
            name = "generate_screenshot_test",
            shortDescription =
              "Generates a screenshot test for a layout XML to capture its visual state.",
            description =
              "Invokes the screenshot test agent to generate a screenshot test, run it on a device, and pull the resulting screenshots. Pass the layout XML path.",
            returnValueDescription = "Paths to the generated screenshots.",
          ),
        policy = LayoutMigrationConstants.EXECUTION_SUBAGENT_PERMISSIONS,
      )
  }
}
