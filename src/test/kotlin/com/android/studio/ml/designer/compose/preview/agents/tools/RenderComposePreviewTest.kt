/*
 * Tests the render_compose_preview tool end to end on a small Android project. project() writes an
 * app module under the temp dir with a Gradle file and a Kotlin file holding one composable and
 * one @Preview. ask() opens that module with StandInIde, has a new conversation call the tool,
 * waits for the turn to end and returns the single tool call's Response. project() must run before
 * each ask(), because ask() opens dir/app, which project() fills. imageSize() reads back the image
 * whose path follows the size in the success message, so the rendered size can be checked.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.google.studiobot.agentsdk.conversations.Conversation
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.conversations.ConversationStatus
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.tools.Response
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.io.path.createDirectories
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.StandInIde

/** render_compose_preview as the built-in agent calls it, on an Android project with a @Preview in a file. */
class RenderComposePreviewTest {
  @TempDir lateinit var dir: Path
  /**
   * Path of Hero.kt, set in project(); each query puts it in the tool's filePath argument.
   */
  private lateinit var hero: Path

  @BeforeEach
  fun project() {
    // Points the IDE's system directory into the temp dir, so caches and indexes stay within each
    // test's directory.
    System.setProperty("idea.system.path", dir.resolve("system").toString())
    // Applying the Android application plugin is what the Android facet check depends on; the
    // second test deletes this file to get the facet error.
    Files.writeString(dir.resolve("app").createDirectories().resolve("build.gradle.kts"), """plugins { id("com.android.application") }""")
    // The folder matches the package com.example, so top-level functions land in the file class
    // com.example.HeroKt, as the expected names show.
    hero = dir.resolve("app/src/main/java/com/example").createDirectories().resolve("Hero.kt")
    Files.writeString(
      hero,
      """
      package com.example

      @Composable
      fun Hero() { Text("Hi") }

      @Preview(name = "Hero card", widthDp = 200, heightDp = 120)
      @Composable
      fun HeroPreview() { Hero() }
      """.trimIndent(),
    )
  }

  /**
   * Opens the project afresh on each call and disposes it before returning, so a later call sees
   * any file change made in between, such as the deleted build file.
   */
  private fun ask(query: String): Response = runBlocking {
    val (project, _) = StandInIde.openProject(dir.resolve("app"))
    val conversation: Conversation = ConversationManager.getInstance(project).createConversation()
    conversation.configureWith(ModelId.getId(ModelApiProvider.getAvailableModels().first().config), RunConfig(), GenerationConfig.defaultForAgent())
    conversation.submitUserQuery(query, emptyList(), emptyList())
    val state =
      withTimeout(20_000) {
        // The status may lag behind the steps: the turn has ended once the reply after the tool call is done.
        conversation.state.first { s ->
          val last = s.trajectory.steps.lastOrNull()
          s.metadata.status == ConversationStatus.READY && s.trajectory.steps.any { it is ToolCallStep } && last is ModelResponseStep && last.status == StepStatus.DONE
        }
      }
    project.dispose()
    // single() fails the test if the model made no tool call or more than one.
    state.trajectory.steps.filterIsInstance<ToolCallStep>().single().response
  }

  /**
   * A success message like "...(200x120 px): /tmp/a.png" yields the path "/tmp/a.png", which is
   * read and measured.
   */
  private fun imageSize(response: Response): Pair<Int, Int> =
    ImageIO.read(File(response.message!!.substringAfter("px): ").trim())).let { it.width to it.height }

  @Test
  fun `renders a file's preview and a preview written as code, each at its requested size`() {
    val file = ask("Call render_compose_preview with filePath=$hero composableNames=HeroPreview")
    // 200x120 comes from the widthDp and heightDp of the @Preview annotation.
    assertTrue(file.message!!.startsWith("HeroPreview: Successfully rendered com.example.HeroKt.HeroPreview (200x120 px)"), file.message)
    assertEquals(200 to 120, imageSize(file))

    // The code argument holds a preview written inline; it compiles into a generated file class
    // DynamicComposePreview_<digits>Kt, so the regex accepts any number.
    val code = ask("Call render_compose_preview with filePath=$hero composableNames=Draft code='@Preview(widthDp = 90, heightDp = 40) @Composable fun Draft() { Hero() }'")
    assertTrue(Regex("Draft: Successfully rendered com.example.DynamicComposePreview_\\d+Kt.Draft \\(90x40 px\\)").containsMatchIn(code.message!!), code.message)
    assertEquals(90 to 40, imageSize(code))
  }

  @Test
  fun `a composable with no preview, and a module that is not Android, give error texts`() {
    val response = ask("Call render_compose_preview with filePath=$hero composableNames=Hero")
    // Hero is a composable without @Preview, so the tool finds no preview element and marks its
    // execution status as an error.
    assertEquals("Hero: Failed to find preview element.", response.message)
    assertTrue(response.executionStatus.isError)

    // With the Gradle file gone, the next ask() reopens a module app that has no Android facet.
    Files.delete(dir.resolve("app/build.gradle.kts"))
    assertEquals("HeroPreview: Failed to get the Android facet of module app.", ask("Call render_compose_preview with filePath=$hero composableNames=HeroPreview").message)
  }
}
