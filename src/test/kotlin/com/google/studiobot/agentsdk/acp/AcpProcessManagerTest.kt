/*
 * Runs the agent installed from the test registry as a real process through the project's
 * AcpProcessManager. installStandInAgent fetches the registry entry, downloads it with
 * AcpAgentInstaller and records the result in LocalAcpServerRegistry, so acp.json holds the config
 * the manager starts from. The tests check the handshake and the primary agent, sign-in and
 * sign-out through the settings page's functions, and replacement of the process when the config
 * changes. They also check for a quick failure, carrying the exit code and stderr, when the
 * process dies during the handshake.
 */
package com.google.studiobot.agentsdk.acp

import com.google.aiplugin.acp.config.AcpAgentInstaller
import com.google.aiplugin.acp.config.LocalAcpAgentConfig
import com.google.aiplugin.acp.config.LocalAcpServerRegistry
import com.google.aiplugin.acp.config.RemoteAcpRegistryService
import androidx.compose.runtime.mutableStateOf
import com.google.aiplugin.acp.config.ui.logoutAgentCoroutine
import com.google.aiplugin.acp.config.ui.signInAgent
import com.google.studiobot.agentsdk.acp.dialect.AcpDialects
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.measureTime
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import standin.StandInIde

/** Starts the stand-in ACP agent from acp.json through the project's AcpProcessManager, as the host creates it. */
class AcpProcessManagerTest {
  @TempDir lateinit var dir: Path
  private lateinit var project: Project
  /**
   * This is a getter, not a stored value, because project is assigned only in open().
   */
  private val manager get() = AcpProcessManager.getInstance(project)

  @BeforeEach
  fun open() {
    System.setProperty("idea.system.path", dir.resolve("system").toString())
    System.setProperty("acp.agents.dir", dir.resolve("agents").toString())
    System.setProperty("acp.registry.url", javaClass.getResource("/acp-registry/registry.json")!!.toString())
    project = StandInIde.openProject(Files.createDirectories(dir.resolve("app"))).first
  }

  @AfterEach fun close() = project.dispose()

  private fun installStandInAgent() = runBlocking {
    val entry = RemoteAcpRegistryService.getInstance().fetchRegistry("", true).first { it.id == "stand-in-agent" }
    // The installer returns the local config, and the registry stores it under the entry's id.
    LocalAcpServerRegistry.getInstance().installAgent(entry.id, AcpAgentInstaller.installAgent(entry))
  }

  private fun authMethodInAcpJson() = LocalAcpServerRegistry.getInstance().readConfigSync().agentServers.getValue("stand-in-agent").authMethod

  @Test
  fun `the installed stand-in agent starts from acp json and becomes primary`() = runBlocking {
    installStandInAgent()

    val conn = manager.getOrCreateConnection("stand-in-agent")
    assertEquals("stand-in-agent", conn.agentInfo?.implementation?.name)
    assertTrue(manager.isConnected())
    assertEquals("stand-in-agent", manager.primaryConnection?.agentId)
    assertEquals(listOf("standin-login"), manager.getAuthMethods("stand-in-agent").map { it.id.value })
    assertEquals("stand-in-agent", manager.findFirstAgentDescriptor()?.id)
    // A second call with the same id returns the same connection object instead of starting
    // another process.
    assertTrue(conn === manager.getOrCreateConnection("stand-in-agent"))
  }

  @Test
  fun `the settings page's sign-in and sign-out reach the agent and acp json`() = runBlocking {
    installStandInAgent()
    val entry = RemoteAcpRegistryService.getInstance().fetchRegistry("", true).first { it.id == "stand-in-agent" }
    val config = LocalAcpServerRegistry.getInstance().readConfigSync().agentServers.getValue("stand-in-agent")
    // These Compose states take the place of the page's UI state; the sign-in and sign-out
    // functions write their busy flag, message, error flag and method list into them.
    val methods = mutableStateOf(manager.getAuthMethods("stand-in-agent", config))
    val busy = mutableStateOf(false)
    val result = mutableStateOf<String?>(null)
    val error = mutableStateOf(false)

    // After sign-in the manager marks the agent authenticated and acp.json records the method id.
    signInAgent(entry, methods.value.single(), config, null, manager, "standin-login", AcpDialects.resolve(entry.id), busy, result, error, methods)
    assertEquals("Signed in with Stand-in sign-in.", result.value)
    assertEquals(true, manager.authStates.value["stand-in-agent"])
    assertEquals("standin-login", authMethodInAcpJson())

    // The connection is taken before sign-out so its process can still be awaited after the
    // manager drops it.
    val conn = manager.getConnection("stand-in-agent")!!
    logoutAgentCoroutine(listOf(project), entry, config, manager, busy, result, error)
    assertEquals("Signed out.", result.value)
    assertFalse(error.value)
    assertEquals(false, manager.authStates.value["stand-in-agent"])
    assertNull(authMethodInAcpJson())
    // Sign-out ends the agent process within 5 seconds and removes the connection.
    assertTrue(conn.processHandler!!.process.waitFor(5, java.util.concurrent.TimeUnit.SECONDS))
    assertNull(manager.getConnection("stand-in-agent"))
  }

  @Test
  fun `a changed config starts a new agent process and ends the old one`() = runBlocking {
    installStandInAgent()
    val config = LocalAcpServerRegistry.getInstance().readConfigSync().agentServers.getValue("stand-in-agent") as LocalAcpAgentConfig
    val first = manager.getOrCreateConnection("stand-in-agent", customConfig = config)
    // Only env differs from the first config, and that is enough for the manager to start a new
    // connection.
    val second = manager.getOrCreateConnection("stand-in-agent", customConfig = config.copy(env = mapOf("MODE" to "other")))

    assertTrue(first !== second)
    // The old process exits, while the new one stays alive and keeps the primary role.
    assertTrue(first.processHandler!!.process.waitFor(5, java.util.concurrent.TimeUnit.SECONDS))
    assertTrue(second.isAlive())
    assertEquals("stand-in-agent", manager.primaryConnection?.agentId)
  }

  @Test
  fun `an agent that exits during the handshake fails at once with its exit code and stderr`() {
    runBlocking {
      // The shell writes to stderr and exits with code 3 without sending any handshake reply.
      LocalAcpServerRegistry.getInstance().installAgent("dying", LocalAcpAgentConfig(command = "sh", args = listOf("-c", "echo no credentials >&2; exit 3")))
    }
    val took = measureTime {
      val e = assertThrows<IllegalStateException> { runBlocking { manager.getOrCreateConnection("dying") } }
      assertTrue("exited with code 3" in e.message!!, e.message)
      assertTrue("no credentials" in e.message!!, e.message)
    }
    // The failure must arrive within 10 seconds, so the manager has to react to the exit instead
    // of waiting for a reply.
    assertTrue(took < 10.seconds, "took $took")
    // A failed start leaves no connection registered under the id.
    assertNull(manager.getConnection("dying"))
  }
}
