/*
 * Builds the configuration for a sub-agent that moves the colors, fonts and theme attributes of an
 * XML layout into the project's Compose theme files. The one create() call pairs a persona and a
 * fixed three-step instruction with five tools and an AgentToolInfo through which a calling agent
 * invokes it. Nothing is kept between calls, so each call returns a new configuration.
 */
package com.android.studio.ml.designer.compose.preview.agents.layoutmigration

import androidx.compose.runtime.internal.StabilityInferred
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.agents.AgentToolInfo
import com.google.studiobot.agentsdk.prompt.PromptSectionOperationBuilder
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import com.google.studiobot.datamodel.tools.ToolSetId

@StabilityInferred(parameters = 1)
internal object ExtractThemeAgent {
  /**
   * Takes no Project, unlike the other layout-migration agents shown, because its prompt embeds no
   * artifacts path. The locations of themes.xml and colors.xml are found at run time through
   * LOCATE_ANDROID_RESOURCES.
   */
  fun create(): AgentConfiguration {
    // The closing quotes follow the last step, so trimIndent strips the shared indent and the
    // blank first line and leaves no trailing newline. The agent is told to follow the steps in
    // the listed order, ending by asking the user.
    val extractThemePrompt =
      """
      Objective: Extract and map all colors, fonts, and theme attributes used in the provided XML layout to the project's Compose theme.
      1. **Familiarization:** Invoke the `locate_android_resources` tool using the target XML layout path to discover exactly where the existing `themes.xml` and `colors.xml` are located before attempting to parse them for extraction. DO NOT search the workspace manually.
      2. **Implementation:** Read the `android-theme-extraction` skill carefully. Apply the steps from the skill to identify, trace, and implement all colors and themes from the target XML layouts into the project's Compose theme files.
      3. Ask user if they are happy with result of theme extraction""".trimIndent()
    // Registered as the extract_theme tool under SCOPED_WRITE_PERMISSIONS, with memory and skills
    // flags both off; step 2's skill is read through ui_tools_skills.
    return AgentConfigurations.customAgent(
        promptProvider =
          PromptSectionOperationBuilder.build {
            replace(
              PromptSectionType.PERSONA,
              "You are an expert Android developer specializing in theme extraction and Jetpack Compose styling.",
            )
            // Only these two prompt sections are set here, and the WRITE_FILE tool granted below
            // is what step 2 needs to edit the Compose theme files.
            replace(
              PromptSectionType.SYSTEM_INSTRUCTIONS,
              extractThemePrompt,
            )
          },
        tools =
          setOf(
            ToolSetId.LOCATE_ANDROID_RESOURCES,
            ToolSetId.LAYOUT_MIGRATION_UI_TOOLS_SKILLS,
            ToolSetId.READ_FILE,
            ToolSetId.WRITE_FILE,
            ToolSetId.LIST_FILES,
          ),
        disableMemoryTool = true,
        isSkillsEnabled = false,
        toolInfo =
          AgentToolInfo(
            name = "extract_theme",
            shortDescription =
              "Extracts theme attributes and resources from a layout XML and implements them in Compose.",
            description =
              "Invokes the theme extraction agent to identify, trace, and implement all colors and themes from the target XML layouts into the project's Compose theme files. Pass the layout XML path.",
            returnValueDescription = "The result of the theme extraction.",
          ),
        policy = LayoutMigrationConstants.SCOPED_WRITE_PERMISSIONS,
      )
  }
}
