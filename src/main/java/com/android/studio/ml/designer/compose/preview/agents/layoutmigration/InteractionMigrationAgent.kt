/*
 * Builds the configuration for a sub-agent that implements gestures, drag-and-drop and animations
 * in migrated Compose files, guided by the functional analysis report. create() points the
 * instruction at view_functional_analysis.md in the artifacts directory, the file
 * FunctionalAnalysisAgent's prompt writes, so it depends on that agent having run first for the
 * same project. Unlike the analysis agent, it gets BUILD_PROJECT and the execution policy instead
 * of the scoped-write one.
 */
package com.android.studio.ml.designer.compose.preview.agents.layoutmigration

import androidx.compose.runtime.internal.StabilityInferred
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.agents.AgentToolInfo
import com.google.studiobot.agentsdk.prompt.PromptSectionOperationBuilder
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import com.google.studiobot.datamodel.tools.ToolSetId
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil

@StabilityInferred(parameters = 1)
internal object InteractionMigrationAgent {
  /**
   * The report path is rebuilt here rather than shared, so changing the directory lookup or the
   * file name in only one of the two agents breaks the hand-off.
   */
  fun create(project: Project): AgentConfiguration {
    val artifactDir = LayoutMigrationConstants.getArtifactsDirectory(project)
    // Converting to forward slashes keeps this path identical to the one the analysis agent embeds
    // for the same project.
    val reportPath = FileUtil.toSystemIndependentName(artifactDir.path)
    val interactionMigrationPrompt =
      """
      Objective: Read the `migrate-view-interactions` skill carefully. Apply the steps from the skill to implement the interactions, drag-and-drop gestures, and animations documented in `$reportPath/view_functional_analysis.md` into the target Compose UI files.
      """
        .trimIndent()

    // BUILD_PROJECT lets the agent compile after replacing stubs. Apart from GREP it has no
    // code-navigation tools, so it works from the report and the paths the caller passes.
    return AgentConfigurations.customAgent(
        promptProvider =
          PromptSectionOperationBuilder.build {
            replace(
              PromptSectionType.PERSONA,
              "You are an expert Android developer specializing in implementing complex user interactions, gestures, and animations in Jetpack Compose.",
            )
            replace(PromptSectionType.SYSTEM_INSTRUCTIONS, interactionMigrationPrompt)
          },
        tools =
          setOf(
            ToolSetId.LAYOUT_MIGRATION_UI_TOOLS_SKILLS,
            ToolSetId.READ_FILE,
            ToolSetId.WRITE_FILE,
            ToolSetId.LIST_FILES,
            ToolSetId.GREP,
            ToolSetId.BUILD_PROJECT,
          ),
        disableMemoryTool = true,
        isSkillsEnabled = false,
        toolInfo =
          AgentToolInfo(
            name = "migrate_interactions_and_animations",
            shortDescription =
              "Implements gestures, drag-and-drop, and animations in migrated Compose code.",
            description =
              "Invokes the interaction migration agent to fully implement gestures, drag-and-drop, and animations in the migrated Jetpack Compose code, replacing stubs. Pass the paths to the migrated Compose file, legacy View class, and the functional analysis report.",
            returnValueDescription =
              "The result of the interaction migration, including the updated Compose code.",
          ),
        policy = LayoutMigrationConstants.EXECUTION_SUBAGENT_PERMISSIONS,
      )
  }
}
