/*
 * Drives the new-project wizard's import entry through its Compose UI, then follows the project it
 * creates. The wizard picks up a Flutter source folder through its pubspec. An image and a skills
 * folder are added through FileChooser answers queued before each click, and then the wizard
 * finishes. The test then checks the written prompt, the application name, the copied source and
 * the import_project conversation that starts in the new project. The scene helpers walk the
 * unmerged semantics tree and match nodes by their joined text and content description.
 */
package com.android.studio.ml.npa

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.android.studio.ml.npa.entry.ImportProjectEntry
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.conversations.ConversationsState
import com.google.studiobot.agentsdk.skills.SkillRegistry
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.intellij.openapi.fileChooser.FileChooser
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.SwingUtilities
import kotlin.io.path.createDirectories
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.NewProjectWizard
import standin.StandInIde

/** The wizard's import entry, as the host lists it: a Flutter folder detected, the prompt written, the import agent run in the chat. */
class ImportProjectEntryTest {
  @TempDir lateinit var dir: Path

  /**
   * Depth-first and pre-order, from every semantics owner's unmerged root, so nested labels stay
   * separate nodes.
   */
  private fun ImageComposeScene.nodes(): List<SemanticsNode> {
    val out = mutableListOf<SemanticsNode>()
    fun walk(node: SemanticsNode) { out += node; node.children.forEach(::walk) }
    semanticsOwners.forEach { walk(it.unmergedRootSemanticsNode) }
    return out
  }

  /**
   * Text pieces first, then content descriptions, joined by spaces: a node with text "Browse..."
   * and no description gives "Browse...". A node with neither gives "".
   */
  private fun SemanticsNode.label() =
    (config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty() + config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).joinToString(" ")

  /**
   * Renders before each check, so done() sees the latest frame. On timeout the failure message
   * lists every non-empty label on screen.
   */
  private fun ImageComposeScene.await(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (true) {
      SwingUtilities.invokeAndWait { render(System.nanoTime()) }
      if (done()) return
      check(System.currentTimeMillis() < end) { "no $what in ${nodes().map { it.label() }.filter { it.isNotEmpty() }}" }
      Thread.sleep(50)
    }
  }

  /**
   * Takes the first node whose label matches exactly and climbs to its nearest clickable ancestor;
   * it fails if no node matches.
   */
  private fun ImageComposeScene.click(label: String) {
    var node: SemanticsNode? = nodes().first { it.label() == label }
    while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
    node!!.config[SemanticsActions.OnClick].action!!.invoke()
  }

  @Test
  fun `a Flutter folder is detected, proceeding writes the prompt and the import agent runs in the new project's chat`() = runBlocking {
    System.setProperty("idea.system.path", dir.resolve("system").toString())
    val flutter = dir.resolve("shop_src").createDirectories()
    // The pubspec's name later becomes the wizard's application name.
    Files.writeString(flutter.resolve("pubspec.yaml"), "name: shop_app\ndependencies:\n  http: ^1.2.0\n")
    // Only the number of attached blobs is checked later, not the image content.
    val image = Files.write(dir.resolve("home.png"), byteArrayOf(1, 2, 3))
    // A starting project stays open for the whole test and is disposed last.
    val (start, _) = StandInIde.openProject(dir.resolve("start").createDirectories())
    val wizard = NewProjectWizard(dir.resolve("projects"))
    // The wizard lists exactly one entry, ImportProjectEntry.
    assertEquals(listOf(ImportProjectEntry::class.java.name), wizard.entries.map { it.entryId })

    val scene = ImageComposeScene(1100, 900) { wizard.Content({}, {}) }
    scene.await("entry") { scene.nodes().any { it.label() == "Migrate to New Project\u2026" } }
    scene.click("Migrate to New Project\u2026")
    scene.await("page") { scene.nodes().any { it.label() == "Browse..." } }
    // Queued before the click, so the chooser that Browse opens returns the Flutter folder.
    FileChooser.answers += listOf(flutter.toString())
    scene.click("Browse...")
    scene.await("profile") { scene.nodes().any { it.label() == "Detected project type: Flutter" } }
    FileChooser.answers += listOf(image.toString())
    scene.click("Add images")
    // The skill is written before the folder is attached; its front matter names it compose-style,
    // the name checked at the end.
    Files.writeString(dir.resolve("skills/compose-style").createDirectories().resolve("SKILL.md"), "---\nname: compose-style\ndescription: Compose code style.\n---\nUse Material 3.\n")
    FileChooser.answers += listOf(dir.resolve("skills").toString())
    scene.click("Attach Skills")
    // Forward becomes possible once the page has what it needs; the scene is then closed on the
    // Swing thread before finishing.
    scene.await("forward") { wizard.selected!!.canGoForward.value }
    SwingUtilities.invokeAndWait { scene.close() }

    // finish() returns the new project, whose base path gets the copied source.
    val project = wizard.finish()
    val prompt = wizard.model.prompt.get()
    assertTrue(prompt.contains("Flutter app located in the .migration/import/source directory") && prompt.contains("I have attached a few representative images"), prompt)
    assertTrue(prompt.contains("Migration Style: Autonomous") && prompt.contains("Target Project Structure: Android app"), prompt)
    assertEquals("shop_app", wizard.model.applicationName.get())
    // The prompt's source directory exists in the new project and holds the copied pubspec.
    assertTrue(Files.exists(Path.of(project.basePath!!, ".migration/import/source/pubspec.yaml")))

    val conversation =
      withTimeout(20_000) {
        // Waits for a loaded conversation list that is not empty; single() then requires exactly
        // one conversation.
        ConversationManager.getInstance(project).conversationsState.filterIsInstance<ConversationsState.Loaded>().first { it.conversations.isNotEmpty() }
      }.conversations.single()
    assertEquals("import_project", conversation.agentConfiguration.agentId)
    // Longer timeout, because the agent's first model response is awaited here.
    val state = withTimeout(30_000) { conversation.state.first { s -> s.trajectory.steps.any { it is ModelResponseStep } } }
    val query = state.trajectory.steps.filterIsInstance<UserQueryStep>().single()
    assertEquals("Port Flutter project from .migration/import/source to Android", query.text)
    // The one blob is the image added on the page.
    assertEquals(1, query.blobs.size)
    // The skill folder chosen on the page is among the skills the conversation's agent is given.
    assertTrue(SkillRegistry.getInstance(project).getModelInvocableSkills().any { it.name == "compose-style" })
    project.dispose()
    start.dispose()
  }
}
