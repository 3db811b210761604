package com.google.studiobot.agentsdk.acp

import com.google.aiplugin.acp.config.AcpAgentInstaller
import com.google.aiplugin.acp.config.LocalAcpAgentConfig
import com.google.aiplugin.acp.config.LocalAcpServerRegistry
import com.google.aiplugin.acp.config.RemoteAcpRegistryService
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
    LocalAcpServerRegistry.getInstance().installAgent(entry.id, AcpAgentInstaller.installAgent(entry))
  }

  private fun authMethodInAcpJson() = LocalAcpServerRegistry.getInstance().readConfigSync().agentServers.getValue("stand-in-agent").authMethod

  @Test
  fun `the installed stand-in agent starts from acp json, becomes primary, signs in and out`() = runBlocking {
    installStandInAgent()

    val conn = manager.getOrCreateConnection("stand-in-agent")
    assertEquals("stand-in-agent", conn.agentInfo?.implementation?.name)
    assertTrue(manager.isConnected())
    assertEquals("stand-in-agent", manager.primaryConnection?.agentId)
    assertEquals(listOf("standin-login"), manager.getAuthMethods("stand-in-agent").map { it.id.value })
    assertEquals("stand-in-agent", manager.findFirstAgentDescriptor()?.id)

    manager.authenticateAgent("stand-in-agent")
    assertEquals(true, manager.authStates.value["stand-in-agent"])
    assertEquals("standin-login", authMethodInAcpJson())

    manager.logoutAgent("stand-in-agent")
    assertEquals(false, manager.authStates.value["stand-in-agent"])
    assertNull(authMethodInAcpJson())
    assertFalse(conn.isAlive())
    assertNull(manager.getConnection("stand-in-agent"))
  }

  @Test
  fun `an agent that exits during the handshake fails at once with its exit code and stderr`() {
    runBlocking {
      LocalAcpServerRegistry.getInstance().installAgent("dying", LocalAcpAgentConfig(command = "sh", args = listOf("-c", "echo no credentials >&2; exit 3")))
    }
    val took = measureTime {
      val e = assertThrows<IllegalStateException> { runBlocking { manager.getOrCreateConnection("dying") } }
      assertTrue("exited with code 3" in e.message!!, e.message)
      assertTrue("no credentials" in e.message!!, e.message)
    }
    assertTrue(took < 10.seconds, "took $took")
    assertNull(manager.getConnection("dying"))
  }
}
