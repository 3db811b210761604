/*
 * Points the Node.js download URL at a folder of test resources that holds index.json, then
 * installs v1.0.0 through NodeRuntimeManager. The test asks AcpRuntimeEnvironmentMonitor to
 * recheck and waits for the update-check event on the application message bus; the listener
 * completes a future so the test thread can block with a 10-second limit. A forced
 * ensureManagedNode then installs the offered v1.1.0, and the installed node binary is run to
 * confirm the version it prints.
 */
package com.google.aiplugin.acp.config.ui

import com.google.aiplugin.agents.npx.NodeRuntimeManager
import com.intellij.openapi.application.ApplicationManager
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.StandInIde

/** The managed Node.js runtime: an older install is offered the newer release, and the update installs it. */
class NodeRuntimeUpdateTest {
  @Test
  fun `an older managed runtime is offered the newer release and updates to it`(@TempDir dir: Path) {
    System.setProperty("idea.system.path", dir.resolve("system").toString())
    System.setProperty("acp.agents.dir", dir.resolve("agents").toString())
    // The property holds the folder URL, not the file: removeSuffix drops index.json, leaving the
    // trailing slash.
    System.setProperty("acp.node.dist.url", javaClass.getResource("/node-dist/index.json")!!.toString().removeSuffix("index.json"))
    val project = StandInIde.openProject(Files.createDirectories(dir.resolve("app"))).first
    val manager = NodeRuntimeManager.getInstance()
    manager.install("v1.0.0")

    val offered = CompletableFuture<String?>()
    // The listener is subscribed before recheckNow, so the finished event cannot be published
    // before it is connected.
    ApplicationManager.getApplication().messageBus.connect().subscribe(AcpRuntimeEnvironmentMonitor.TOPIC, object : AcpRuntimeEnvironmentListener {
      override fun nodeRuntimeUpdateCheckFinished(updateVersion: String?) { offered.complete(updateVersion) }
    })
    AcpRuntimeEnvironmentMonitor.getInstance().recheckNow()
    assertEquals("v1.1.0", offered.get(10, TimeUnit.SECONDS))

    val done = CompletableFuture<Boolean>()
    // The callback receives a Boolean result, and the future lets the test wait up to 10 seconds
    // for it.
    NodeJsEnvironment.ensureManagedNode(force = true) { done.complete(it) }
    assertTrue(done.get(10, TimeUnit.SECONDS))
    assertEquals("v1.1.0", manager.managedVersion())
    val node = manager.runtimeDir.resolve("v1.1.0/bin/node")
    // Runs the installed node with no arguments and expects its standard output, trimmed, to be
    // v1.1.0.
    assertEquals("v1.1.0", ProcessBuilder(node.toString()).start().inputStream.bufferedReader().readText().trim())
    project.dispose()
  }
}
