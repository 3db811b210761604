/*
 * Builds the configuration for a sub-agent that analyzes a legacy View class and its XML layouts
 * and writes a Markdown report into the project's artifacts directory. create() resolves that
 * directory, embeds its path into a one-sentence instruction that defers to the
 * analyze-view-functionality skill, and grants it read, write and code-navigation tools. The
 * report name it fixes, view_functional_analysis.md, is the same one InteractionMigrationAgent's
 * prompt reads, so both must resolve the same directory and file name for the hand-off to work.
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
internal object FunctionalAnalysisAgent {
  /**
   * Each call recomputes the path from the project, so a configuration carries the artifacts
   * directory as it was when the configuration was built.
   */
  fun create(project: Project): AgentConfiguration {
    val artifactDir = LayoutMigrationConstants.getArtifactsDirectory(project)
    // toSystemIndependentName turns backslashes into forward slashes, so on Windows a path such as
    // C:\p\out becomes C:/p/out in the prompt.
    val reportPath = FileUtil.toSystemIndependentName(artifactDir.path)
    // The path is interpolated before trimIndent runs, and because it sits mid-line it does not
    // change the common indent. trimIndent also drops the blank first and last lines left by the
    // triple quotes.
    val functionalAnalysisPrompt =
      """
      Objective: Read the `analyze-view-functionality` skill carefully. Apply the steps from the skill to analyze the functionality, logic, drag-and-drop interactions, and animations of the provided legacy View class and XML layouts, generating the report at `$reportPath/view_functional_analysis.md`.
      """
        .trimIndent()

    // GREP, FIND_DECLARATION and RESOLVE_RESOURCE are granted but BUILD_PROJECT is not, so this
    // agent can inspect and write files without building. Its returnValueDescription promises the
    // report path that the prompt fixes.
    return AgentConfigurations.customAgent(
        promptProvider =
          PromptSectionOperationBuilder.build {
            replace(
              PromptSectionType.PERSONA,
              "You are an expert Android developer specializing in code analysis, UI behavior reverse engineering, and mapping legacy Views to Jetpack Compose.",
            )
            replace(PromptSectionType.SYSTEM_INSTRUCTIONS, functionalAnalysisPrompt)
          },
        tools =
          setOf(
            ToolSetId.LAYOUT_MIGRATION_UI_TOOLS_SKILLS,
            ToolSetId.READ_FILE,
            ToolSetId.WRITE_FILE,
            ToolSetId.LIST_FILES,
            ToolSetId.GREP,
            ToolSetId.READ_FILE_OUTLINE,
            ToolSetId.RESOLVE_RESOURCE,
            ToolSetId.FIND_FILES,
            ToolSetId.FIND_DECLARATION,
          ),
        disableMemoryTool = true,
        isSkillsEnabled = false,
        toolInfo =
          AgentToolInfo(
            name = "analyze_view_functionality",
            shortDescription =
              "Analyzes logic, drag-and-drop, and animations in View code and generates a report.",
            description =
              "Invokes the functional analysis agent to analyze the Java/Kotlin View code and XML layouts for behavior, drag-and-drop, and animations. Generates a report to guide the migration. Pass the paths to the View class (Activity/Fragment) and layout XML.",
            returnValueDescription = "The generated functional analysis report path.",
          ),
        policy = LayoutMigrationConstants.SCOPED_WRITE_PERMISSIONS,
      )
  }
}
