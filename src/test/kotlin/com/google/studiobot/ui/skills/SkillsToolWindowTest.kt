/*
 * Checks the Skills tool window and its SkillPanelController against SKILL.md files written to a
 * temp home and project. There is one skill in the home's .androidstudio/skills, one in the
 * project's .agents/skills, and a broken file without front matter. The test sends the controller
 * events and waits on its uiState after each, then checks the result on disk, in SkillRegistry or
 * in the editor. The controller runs in its own supervisor scope with a 10 ms debounce. The scope,
 * standard error and the project are all released in finally.
 */
package com.google.studiobot.ui.skills

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.awt.ComposePanel
import com.google.studiobot.agentsdk.skills.SkillRegistry
import com.google.studiobot.controller.skills.SkillPanelController
import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.wm.ToolWindowManager
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.writeText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.StandInIde

/** The Skills tool window over skills in the user's home and in the project. */
class SkillsToolWindowTest {
  @TempDir lateinit var dir: Path

  /**
   * Writes folder/name/SKILL.md with front matter holding name, description and any [author]
   * lines, then a heading and a body; [author] must end with a newline because "---" follows it
   * directly.
   */
  private fun skill(folder: Path, name: String, author: String = "") =
    folder.resolve(name).createDirectories().resolve("SKILL.md").also {
      it.writeText("---\nname: $name\ndescription: Does $name.\n$author---\n# $name\n\nStep one.\n")
    }

  @Test
  fun `lists home and project skills, toggles, moves, uninstalls and opens them`() = runBlocking {
    val home = dir.resolve("home")
    val app = dir.resolve("app")
    System.setProperty("studiobot.user.home", home.toString())
    System.setProperty("idea.system.path", dir.resolve("system").toString())
    // The author is given as nested metadata, and the node is expected to expose it as "Ann".
    skill(home.resolve(".androidstudio/skills"), "home-skill", "metadata:\n  author: Ann\n")
    val projectSkill = skill(app.resolve(".agents/skills"), "project-skill")
    // Having no front matter, this file is expected to be skipped with its path logged to stderr,
    // and never to appear as a node.
    app.resolve(".androidstudio/skills/broken").createDirectories().resolve("SKILL.md").writeText("no front matter\n")

    val err = ByteArrayOutputStream()
    val stderr = System.err
    // Redirected before the project opens, as the skip message can be printed while the project
    // starts up.
    System.setErr(PrintStream(err, true))
    val project = StandInIde.openProject(app).first
    // Tool windows are looked up on the EDT; !! fails the test if no window is named "Skills".
    val window = withContext(Dispatchers.EDT) { ToolWindowManager.getInstance(project).getToolWindow("Skills")!! }
    assertTrue(window.contentManager.contents.single().component is ComposePanel)
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    // A 10 ms debounce keeps each wait short after a change on disk.
    val controller = SkillPanelController(project, scope, debounceMs = 10)
    suspend fun until(check: (SkillPanelUiState) -> Boolean) = withTimeout(10_000) { controller.uiState.first(check) }
    fun node(name: String) = controller.uiState.value.nodes.single { it.name == name }

    try {
      // Waits for both valid skills and for the selected skill's markdown to be loaded.
      var state = until { it.nodes.size == 2 && it.selectedSkillMarkdownContent != null }
      System.setErr(stderr)
      assertTrue(err.toString().contains("Skipped skill ${app.resolve(".androidstudio/skills/broken/SKILL.md")}"), err.toString())
      // Nodes are expected in this order, home before project, each with the scope of the folder
      // it came from.
      assertEquals(listOf("home-skill" to SkillScopeType.GLOBAL, "project-skill" to SkillScopeType.PROJECT), state.nodes.map { it.name to it.activeScope!!.type })
      assertEquals("Ann", node("home-skill").author)
      val scene = ImageComposeScene(1000, 600) { SkillsPanel(state, controller::handleEvent) }
      assertEquals(600, scene.render().height)
      scene.close()

      controller.handleEvent(SkillPanelEvent.ToggleSkill(node("home-skill")))
      // Once disabled, home-skill must drop out of the skills the model may invoke.
      until { !it.nodes.first().isEnabled }
      assertEquals(listOf("project-skill"), SkillRegistry.getInstance(project).getModelInvocableSkills().map { it.name })

      // Moving project-skill to GLOBAL is expected to move its folder out of the project into the
      // home's .agents/skills, not into .androidstudio.
      controller.handleEvent(SkillPanelEvent.SelectSkillScopeOption(node("project-skill"), SkillScopeType.GLOBAL))
      state = until { it.nodes.all { n -> n.activeScope?.type == SkillScopeType.GLOBAL } }
      assertFalse(projectSkill.exists())
      assertTrue(home.resolve(".agents/skills/project-skill/SKILL.md").exists())

      controller.handleEvent(SkillPanelEvent.UninstallSkill(node("home-skill")))
      // Uninstalling must delete the skill's whole folder from the home.
      state = until { it.nodes.size == 1 }
      assertFalse(home.resolve(".androidstudio/skills/home-skill").exists())

      // The remaining node has one file, its moved SKILL.md, which must then be open in an editor.
      controller.handleEvent(SkillPanelEvent.OpenFile(state.nodes.single().files.single()))
      val opened = LocalFileSystem.getInstance().findFileByNioFile(home.resolve(".agents/skills/project-skill/SKILL.md"))!!
      assertTrue(FileEditorManager.getInstance(project).isFileOpen(opened))
    } finally {
      System.setErr(stderr)
      scope.cancel()
      project.dispose()
    }
  }
}
