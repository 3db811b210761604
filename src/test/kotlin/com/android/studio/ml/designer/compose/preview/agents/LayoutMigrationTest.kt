package com.android.studio.ml.designer.compose.preview.agents

import com.android.studio.ml.designer.compose.preview.agents.layoutmigration.ExtractThemeAgent
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.conversations.ConversationStatus
import com.google.studiobot.agentsdk.conversations.ConversationsState
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.prompt.PromptSectionOp
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.models.GenerationConfig
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.StandInIde

/** The layout-migration agent as its action starts it on the open layout, and its skills tool as the built-in agent calls it. */
class LayoutMigrationTest {
  @TempDir lateinit var dir: Path

  @Test
  fun `the agent reads a skill with ui_tools_skills, and the migration action runs the migration agent's planner and coder, with its five sub-agents`() = runBlocking {
    System.setProperty("idea.system.path", dir.resolve("system").toString())
    val folder = dir.resolve("app").createDirectories()
    val values = folder.resolve("src/main/res/values").createDirectories()
    // This style name is what the migration agent's system instructions must later contain as
    // "Themes: Theme.Shop".
    Files.writeString(values.resolve("themes.xml"), """<resources><style name="Theme.Shop" parent="Theme.Material3"/></resources>""")
    val layout = Files.writeString(folder.resolve("src/main/res/layout").createDirectories().resolve("activity_main.xml"), "<LinearLayout/>")
    val (project, _) = StandInIde.openProject(folder, listOf(layout))
    // The built-in agent, and the theme-extraction sub-agent whose step 2 reads this skill.
    for (agent in listOf(AgentConfigurations.DEFAULT, ExtractThemeAgent.create())) {
      val conversation = ConversationManager.getInstance(project).createConversation(agent)
      // Uses the first available model with default run and generation settings; first() throws if
      // no model is available.
      conversation.configureWith(ModelId.getId(ModelApiProvider.getAvailableModels().first().config), RunConfig(), GenerationConfig.defaultForAgent())
      conversation.submitUserQuery("Call ui_tools_skills with skillName=android-theme-extraction", emptyList(), emptyList())
      val state =
        withTimeout(20_000) {
          // The status may lag behind the steps: the turn has ended once the reply after a tool call is done.
          conversation.state.first { s ->
            s.metadata.status == ConversationStatus.READY && s.trajectory.steps.any { it is ToolCallStep } &&
              (s.trajectory.steps.lastOrNull() as? ModelResponseStep)?.status == StepStatus.DONE
          }
        }
      // single fails if the agent made no tool call or more than one.
      val call = state.trajectory.steps.filterIsInstance<ToolCallStep>().single()
      // The expected text is read from the test class path, so the tool's answer must match the
      // resource exactly.
      val skill = javaClass.classLoader.getResource("ui-tools-skills/android-theme-extraction/SKILL.md")!!.readText()
      assertEquals(skill, call.response.message)
    }

    assertTrue(StandInIde.perform(project, "MigrateLayoutToComposeAction"))
    val migration =
      withTimeout(20_000) {
        // Waits until the conversation list has loaded and contains the migration agent; states
        // that are not loaded map to null and are skipped.
        ConversationManager.getInstance(project).conversationsState.mapNotNull { s ->
          (s as? ConversationsState.Loaded)?.conversations?.firstOrNull { it.agentConfiguration.agentId == "migrate_layout_to_compose" }
        }.first()
      }
    // Uses the same end-of-turn condition as above, with a longer 60-second limit for the
    // migration run.
    val done =
      withTimeout(60_000) {
        migration.state.first { s ->
          s.metadata.status == ConversationStatus.READY && s.trajectory.steps.any { it is ToolCallStep } &&
            (s.trajectory.steps.lastOrNull() as? ModelResponseStep)?.status == StepStatus.DONE
        }
      }
    // The open layout's path is the query, and the manager hands it to its planner and then to its coder.
    val calls = done.trajectory.steps.filterIsInstance<ToolCallStep>()
    assertEquals(listOf("planner_agent", "coder_agent"), calls.take(2).map { it.toolName })
    // The planner's answer must include the layout file's full path.
    assertTrue(calls[0].response.message!!.contains(layout.toString()), calls[0].response.message)
    val manager = migration.agentConfiguration
    // The manager has the planner and then the coder as sub-agents, and the coder (index 1) has
    // five sub-agents in this order.
    assertEquals(listOf("planner_agent", "coder_agent"), manager.subAgents.map { it.toolInfo!!.name })
    assertEquals(
      listOf("generate_screenshot_test", "extract_theme", "layout_visual_compare_agent", "analyze_view_functionality", "migrate_interactions_and_animations"),
      manager.subAgents[1].subAgents.map { it.toolInfo!!.name },
    )
    // The cast fails unless the system instructions are replaced outright rather than changed by
    // another kind of op.
    val system = (manager.promptSectionOperations[PromptSectionType.SYSTEM_INSTRUCTIONS] as PromptSectionOp.Replace).text
    // The prompt must hold the project's theme and the BASELINE_SCREENSHOTS name, with no {{
    // marker left in it.
    assertTrue(system.contains("Themes: Theme.Shop") && system.contains("`BASELINE_SCREENSHOTS`") && !system.contains("{{"), system)
    project.dispose()
  }
}
