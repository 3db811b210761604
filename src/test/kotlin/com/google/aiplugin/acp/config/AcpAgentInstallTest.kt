/*
 * Runs agent installs end to end against a registry JSON test resource that a system property
 * names. Each test first points the system path, the agents folder and the registry URL into a
 * JUnit temp folder, then opens a project with StandInIde and fetches the settings page registered
 * under the AcpConfigurable id. Installs go through the page's install call, and the helper waits
 * on the job the page keeps in installJobs. The tests call apply() before reading acp.json back.
 * The last test calls AcpAgentInstaller directly with a hand-built entry whose command path points
 * outside the agent folder.
 */
package com.google.aiplugin.acp.config

import com.intellij.notification.NotificationGroupManager
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import standin.StandInIde

/** Installs from the stand-in registry through the settings page as the host registers it. */
class AcpAgentInstallTest {
  @TempDir lateinit var dir: Path
  private lateinit var project: com.intellij.openapi.project.Project

  @BeforeEach
  fun open() {
    System.setProperty("idea.system.path", dir.resolve("system").toString())
    System.setProperty("acp.agents.dir", dir.resolve("agents").toString())
    // Set before openProject, so the project opens with the registry URL already pointing at
    // registry.json; registry() can swap the file later within a test.
    registry("registry.json")
    project = StandInIde.openProject(Files.createDirectories(dir.resolve("app"))).first
  }

  @AfterEach fun close() = project.dispose()

  /**
   * Points acp.registry.url at a resource under /acp-registry; the !! fails the test at once if
   * that resource is not on the classpath.
   */
  private fun registry(name: String) = System.setProperty("acp.registry.url", javaClass.getResource("/acp-registry/$name")!!.toString())

  private fun page() = StandInIde.configurables(project).getValue("com.android.studio.ml.AcpConfigurable") as AcpServersConfigurable

  /**
   * Fetches the registry with an empty first argument and true as the second, then picks the entry
   * by id; first throws NoSuchElementException when no entry has that id.
   */
  private fun entry(id: String) = runBlocking { RemoteAcpRegistryService.getInstance().fetchRegistry("", true) }.first { it.id == id }

  private fun AcpServersConfigurable.installAndWait(entry: AcpRegistryEntry) {
    install(entry)
    // install starts its work in the background; joining the job stored under the entry id waits
    // for it to finish, and ?. skips the wait when no job was recorded.
    runBlocking { installJobs[entry.id]?.join() }
  }

  private val acpJson get() = LocalAcpServerRegistry.getInstance().configFile

  @Test
  fun `binary agent installs, updates and uninstalls through the settings page`() {
    val page = page()
    page.installAndWait(entry("stand-in-agent"))
    page.apply()

    val config = LocalAcpServerRegistry.getInstance().readConfigSync().agentServers.getValue("stand-in-agent") as LocalAcpAgentConfig
    assertTrue(Files.isExecutable(Path.of(config.command!!)))
    assertEquals(listOf("--acp"), config.args)
    assertEquals("1.0.0", AcpAgentInstaller.getInstalledBinaryVersion("stand-in-agent"))

    // Swaps in registry-update.json, so the same id now resolves to a newer entry that
    // isUpdateAvailable compares with the installed 1.0.0.
    registry("registry-update.json")
    val newer = entry("stand-in-agent")
    assertTrue(RemoteAcpRegistryService.getInstance().isUpdateAvailable(newer))
    page.installAndWait(newer)
    assertEquals("1.1.0", AcpAgentInstaller.getInstalledBinaryVersion("stand-in-agent"))
    // Once the update is installed, the installed version matches the entry, so no further update
    // is offered.
    assertFalse(RemoteAcpRegistryService.getInstance().isUpdateAvailable(newer))

    page.uninstall(newer)
    page.apply()
    assertFalse("stand-in-agent" in LocalAcpServerRegistry.getInstance().readConfigSync().agentServers)
    // Uninstall followed by apply removes both the acp.json entry and the agent's folder under the
    // binaries base directory.
    assertFalse(Files.exists(AcpAgentInstaller.getBinariesBaseDir().resolve("stand-in-agent")))
  }

  @Test
  fun `a wrong sha256 fails with a notification and leaves acp json as it was`() {
    val page = page()
    page.installAndWait(entry("stand-in-agent"))
    page.apply()
    val before = Files.readString(acpJson)

    // A good install is applied first, so the test can show that the failed download changes
    // neither the saved file nor the page's pending state.
    page.installAndWait(entry("stand-in-agent-bad-checksum"))

    assertTrue(NotificationGroupManager.shown.any { it.title == "Could not install Stand-in Agent (wrong checksum)" && "SHA-256 checksum mismatch" in it.content })
    assertFalse("stand-in-agent-bad-checksum" in page.currentConfig.agentServers)
    assertFalse(page.isModified())
    assertEquals(before, Files.readString(acpJson))
  }

  @Test
  fun `a command path leaving the agent folder is refused`() {
    val download = Files.writeString(dir.resolve("agent.bin"), "#!/bin/sh\n")
    val target = AcpBinaryTarget(archive = download.toUri().toString(), cmd = "../../escaped", args = emptyList())
    // The same target is registered under both Linux keys, and the key that resolveBinaryTarget
    // returns is reused, so installAgent finds the target for the host's architecture.
    val key = resolveBinaryTarget(mapOf("linux-x64" to target, "linux-arm64" to target))!!.first
    val evil = AcpRegistryEntry(id = "evil", name = "Evil", distribution = AcpDistributionMap(binary = mapOf(key to target)))

    assertThrows<SecurityException> { runBlocking { AcpAgentInstaller.installAgent(evil) } }
    // After the refused install, no file named escaped exists in the agent folder or in the
    // binaries base folder.
    assertFalse(Files.exists(AcpAgentInstaller.getBinariesBaseDir().resolve("evil").resolve("escaped")))
    assertFalse(Files.exists(AcpAgentInstaller.getBinariesBaseDir().resolve("escaped")))
  }
}
