/*
 * Installs MCP servers through the MCP settings page and reads the result back with
 * McpServers.read(). The registry URL points at a servers.json test resource, and idea.config.path
 * is moved into the temp folder and cleared after each test. One test installs an npx-launched
 * entry fetched from the registry. The other starts a local HTTP server that answers 401 with a
 * Bearer challenge, and expects a streamable-HTTP config with OAuth on and the resource metadata
 * URL taken from that header.
 */
package com.google.aiplugin.mcp.config

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.StandInIde

/** Installs servers from the MCP registry through the MCP settings page as the host registers it. */
class McpServerInstallTest {
  @TempDir lateinit var dir: Path
  private lateinit var project: com.intellij.openapi.project.Project

  @BeforeEach
  fun open() {
    System.setProperty("idea.system.path", dir.resolve("system").toString())
    // The config path is moved into this test's temp folder and is cleared again in close().
    System.setProperty("idea.config.path", dir.resolve("config").toString())
    System.setProperty("mcp.registry.url", javaClass.getResource("/mcp-registry/servers.json")!!.toString())
    project = StandInIde.openProject(Files.createDirectories(dir.resolve("app"))).first
  }

  @AfterEach
  fun close() {
    project.dispose()
    // Cleared so the property does not keep pointing at this test's temp folder after the test.
    System.clearProperty("idea.config.path")
  }

  private fun page() = StandInIde.configurables(project).getValue("com.android.studio.ml.McpConfigurable") as McpServersConfigurable

  @Test
  fun `a registry server installs into mcp json`() {
    val entry = McpRegistryClient.fetch("echo").single()
    runBlocking { page().install(entry).join() }

    assertEquals(
      LocalMcpServerConfig("npx", listOf("-y", "@stand-in/echo-mcp@1.0.0"), mapOf("ECHO_TOKEN" to "")),
      McpServers.read().mcpServers["stand-in/echo"],
    )
  }

  @Test
  fun `a remote server answering 401 is stored with OAuth on`() {
    // Port 0 lets the OS pick a free port, which is read back below from server.address.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/mcp") { exchange ->
      exchange.responseHeaders.add("WWW-Authenticate", "Bearer resource_metadata=\"http://127.0.0.1/.well-known/oauth-protected-resource\"")
      // A length of -1 sends a 401 with no body; the WWW-Authenticate header carries the
      // resource_metadata URL that the saved config must keep.
      exchange.sendResponseHeaders(401, -1)
      exchange.close()
    }
    server.start()
    try {
      val url = "http://127.0.0.1:${server.address.port}/mcp"
      val entry = McpRegistryEntry("stand-in/notes", remotes = listOf(McpRegistryEntry.McpRemote("streamable-http", url)))
      runBlocking { page().install(entry).join() }

      assertEquals(
        StreamableHttpMcpServerConfig(url, McpOAuthConfig(true, "http://127.0.0.1/.well-known/oauth-protected-resource")),
        McpServers.read().mcpServers["stand-in/notes"],
      )
    } finally {
      // Stops with no delay, so the port is released even when an assertion fails.
      server.stop(0)
    }
  }
}
