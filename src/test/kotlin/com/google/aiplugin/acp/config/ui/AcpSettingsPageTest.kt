/*
 * Renders the ACP settings page in an off-screen ImageComposeScene and drives it through Compose
 * semantics. The helpers flatten every semantics tree in the scene and read each node's text. To
 * click a label they climb to its nearest clickable ancestor. To wait they re-render on the Swing
 * thread until a condition holds or 15 seconds pass. The first test searches, installs and
 * switches tabs on the rendered page. The second edits an agent config through the page's API,
 * applies it, and checks that the saved secret is a vault reference while AcpProcessManager builds
 * the command line with the real value.
 */
package com.google.aiplugin.acp.config.ui

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.google.aiplugin.acp.config.AcpServersConfigurable
import com.google.aiplugin.acp.config.AcpServersPage
import com.google.aiplugin.acp.config.LocalAcpAgentConfig
import com.google.aiplugin.acp.config.LocalAcpServerRegistry
import com.google.studiobot.agentsdk.acp.AcpProcessManager
import com.google.studiobot.agentsdk.acp.dialect.AcpDialects
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.SwingUtilities
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.StandInIde

/** The ACP agents settings page as the host registers it, drawn off screen. */
class AcpSettingsPageTest {
  @TempDir lateinit var dir: Path
  private lateinit var project: Project

  @BeforeEach
  fun open() {
    System.setProperty("idea.system.path", dir.resolve("system").toString())
    System.setProperty("acp.agents.dir", dir.resolve("agents").toString())
    System.setProperty("acp.registry.url", javaClass.getResource("/acp-registry/registry.json")!!.toString())
    project = StandInIde.openProject(Files.createDirectories(dir.resolve("app"))).first
  }

  @AfterEach fun close() = project.dispose()

  private fun page() = StandInIde.configurables(project).getValue("com.android.studio.ml.AcpConfigurable") as AcpServersConfigurable

  /**
   * Collects every node depth-first from each semantics owner. It uses the unmerged trees so that
   * text is seen on the node that holds it rather than merged into a parent.
   */
  private fun ImageComposeScene.nodes(): List<SemanticsNode> {
    val out = mutableListOf<SemanticsNode>()
    fun walk(node: SemanticsNode) { out += node; node.children.forEach(::walk) }
    semanticsOwners.forEach { walk(it.unmergedRootSemanticsNode) }
    return out
  }

  /**
   * A node can carry several text segments, which are joined with spaces; a node without Text
   * yields an empty string, and texts() drops those.
   */
  private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }.orEmpty()

  private fun ImageComposeScene.texts() = nodes().map { it.text() }.filter { it.isNotEmpty() }

  private fun ImageComposeScene.await(what: String, done: () -> Boolean) {
    // The deadline is 15 seconds; with 50 ms sleeps the loop renders roughly 300 times before
    // check fails, listing the visible texts in its message.
    val end = System.currentTimeMillis() + 15_000
    while (true) {
      // Rendering runs on the Swing event thread and advances the frame clock, so state changed by
      // background work shows up in the semantics tree before done() is checked.
      SwingUtilities.invokeAndWait { render(System.nanoTime()) }
      if (done()) return
      check(System.currentTimeMillis() < end) { "no $what in ${texts()}" }
      Thread.sleep(50)
    }
  }

  private fun ImageComposeScene.click(text: String) {
    // Takes the first node whose whole text equals the label, then climbs parents until one has
    // OnClick, since a text node is usually a child of the clickable row or button; the !! fails
    // if no ancestor is clickable.
    var node: SemanticsNode? = nodes().first { it.text() == text }
    while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
    node!!.config[SemanticsActions.OnClick].action!!.invoke()
  }

  @Test
  fun `the marketplace lists and searches the registry, installs an agent and the installed list offers its sign-in`() {
    val page = page()
    page.selectedTab = AcpServersConfigurable.Tab.MARKETPLACE
    val scene = ImageComposeScene(1000, 700) { AcpServersPage(page) }
    try {
      // Both the Python agent and the bad-checksum entry must be listed before the test goes on,
      // which shows the registry has loaded.
      scene.await("registry entries") { scene.texts().any { "Stand-in Python Agent" in it } && scene.texts().any { "wrong checksum" in it } }

      // The search field is found as the first node that accepts SetText.
      val search = scene.nodes().first { SemanticsActions.SetText in it.config }
      search.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("python"))
      // Typing python hides the checksum entry, and clearing the text brings it back, so the
      // filter is worked out again from the full list each time.
      scene.await("a narrowed list") { scene.texts().none { "wrong checksum" in it } }
      assertTrue(scene.texts().any { "Stand-in Python Agent" in it })
      search.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(""))
      scene.await("the whole list") { scene.texts().any { "wrong checksum" in it } }

      scene.click("Stand-in Agent v1.0.0")
      scene.await("the entry's details") { scene.texts().contains("ID: stand-in-agent • v1.0.0") && scene.texts().contains("Install") }
      scene.click("Install")
      // Done when the agent is in the page's pending config and no longer in installingAgentIds,
      // so the apply below saves a finished install.
      scene.await("the installed agent") { "stand-in-agent" in page.currentConfig.agentServers && "stand-in-agent" !in page.installingAgentIds }
      page.apply()
      assertTrue((LocalAcpServerRegistry.getInstance().readConfigSync().agentServers["stand-in-agent"] as LocalAcpAgentConfig).command!!.endsWith("bin/stand-in-agent"))

      page.selectedTab = AcpServersConfigurable.Tab.INSTALLED
      // Setting selectedTab on the page object is picked up by the rendered scene, which then
      // shows the installed agent's sign-in action.
      scene.await("the sign-in section") { scene.texts().contains("Sign in with Stand-in sign-in") }
    } finally {
      // Closing can trip over a layout node that the last tab switch detached; the checks above are done.
      runCatching { SwingUtilities.invokeAndWait { scene.close() } }
    }
  }

  @Test
  fun `env and args edited on the page are saved, the secret in the store, and the agent starts with them`() {
    val page = page()
    // Two updates under the same id: the second replaces the first, and the page reports itself
    // modified until apply.
    page.updateAgentConfig("edited", LocalAcpAgentConfig(command = "sh"))
    page.updateAgentConfig("edited", LocalAcpAgentConfig(command = "sh", args = listOf("-c", "env"), env = mapOf("STAND_IN_API_KEY" to "s3cret", "MODE" to "fast")))
    assertTrue(page.isModified())
    page.apply()

    val saved = LocalAcpServerRegistry.getInstance().readConfigSync().agentServers.getValue("edited") as LocalAcpAgentConfig
    assertEquals(listOf("-c", "env"), saved.args)
    // STAND_IN_API_KEY is saved as a vault: reference to its own name while MODE keeps its literal
    // value, and the raw secret text does not appear in the file.
    assertEquals(mapOf("STAND_IN_API_KEY" to "vault:STAND_IN_API_KEY", "MODE" to "fast"), saved.env)
    assertFalse("s3cret" in Files.readString(LocalAcpServerRegistry.getInstance().configFile))

    // Building the command line from the saved config resolves the vault reference back to s3cret,
    // and the environment also carries NPM_CONFIG_UPDATE_NOTIFIER=false, which the edited config
    // never set.
    val cmd = AcpProcessManager.getInstance(project).buildCommandLine("edited", saved, emptyMap(), AcpDialects.resolve("edited"))
    assertEquals(listOf("sh", "-c", "env"), cmd.commandLineList)
    assertEquals("s3cret", cmd.environment["STAND_IN_API_KEY"])
    assertEquals("fast", cmd.environment["MODE"])
    assertEquals("false", cmd.environment["NPM_CONFIG_UPDATE_NOTIFIER"])
    // disconnect is called so the manager holds no agent connection when the project is disposed.
    runBlocking { AcpProcessManager.getInstance(project).disconnect() }
  }
}
