/*
 * Checks two parts of ACP permission handling. First, how a dialect classifies a permission
 * request from its raw JSON input and optional tool kind. Second, how allow and reject options are
 * picked from an agent's list, and how tool names are cleaned. One dialect, resolved once, serves
 * both tests. The request helper varies only the input and the kind.
 */
package com.google.studiobot.agentsdk.acp.dialect

import com.agentclientprotocol.model.PermissionOptionKind
import com.agentclientprotocol.model.ToolKind
import com.google.studiobot.agentsdk.acp.AcpSessionHandler
import com.google.studiobot.agentsdk.acp.findAllow
import com.google.studiobot.agentsdk.acp.findReject
import com.google.studiobot.agentsdk.conversations.AcpPermissionOption
import com.google.studiobot.agentsdk.conversations.AcpPermissionRequest
import com.google.studiobot.agentsdk.permissions.FilePermission
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** What an agent's permission request is taken to be about, and which of its options answer it. */
class AcpDialectRulesTest {
  /**
   * The id "any-agent" is passed as it stands; the tests depend only on the dialect that resolve
   * returns for it.
   */
  private val dialect = AcpDialects.resolve("any-agent")

  /**
   * Builds a request with an empty first argument, title "Tool" and call id "call-1", so only the
   * JSON built by [build] and [kind] differ between cases.
   */
  private fun request(kind: ToolKind?, build: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit) =
    AcpPermissionRequest(emptyList(), "Tool", "call-1", buildJsonObject(build), kind)

  @Test
  fun `a request is classified by its raw input and kind`() = runBlocking {
    // EDIT with both path and content is expected to become a write whose new content is the
    // content field, here "x".
    val write = dialect.classify(request(ToolKind.EDIT) { put("path", "/p/a.txt"); put("content", "x") }) as PermissionSubject.File
    assertEquals(FilePermission.FileOperation.WRITE, write.operation)
    assertEquals("x", write.newContent)
    // With no kind and only a path, the request is expected to be taken as a file read.
    val read = dialect.classify(request(null) { put("path", "/p/a.txt") }) as PermissionSubject.File
    assertEquals(FilePermission.FileOperation.READ, read.operation)
    assertEquals(FilePermission.FileOperation.DELETE, (dialect.classify(request(ToolKind.DELETE) { put("path", "/p/a") }) as PermissionSubject.File).operation)
    assertEquals("ls", (dialect.classify(request(ToolKind.EXECUTE) { put("command", "ls") }) as PermissionSubject.Command).command)
    // Input with neither a path nor a command is expected to fall through to Opaque.
    assertTrue(dialect.classify(request(ToolKind.OTHER) { put("x", 1) }) is PermissionSubject.Opaque)
  }

  @Test
  fun `allow and reject prefer the once options, and MCP tool names lose their server prefix`() {
    // ALLOW_ALWAYS comes before ALLOW_ONCE here, so a result of "once" shows a preference rather
    // than first-match order; with no REJECT_ONCE present, findReject is expected to settle for
    // REJECT_ALWAYS.
    val options =
      listOf(
        AcpPermissionOption("always", PermissionOptionKind.ALLOW_ALWAYS),
        AcpPermissionOption("once", PermissionOptionKind.ALLOW_ONCE),
        AcpPermissionOption("never", PermissionOptionKind.REJECT_ALWAYS),
      )
    assertEquals("once", options.findAllow()?.id)
    assertEquals("never", options.findReject()?.id)
    // The server part may hold single underscores itself, as studio_mcp does, and still the whole
    // prefix is expected to go.
    assertEquals("read_file", AcpSessionHandler.cleanToolName("mcp__studio_mcp__read_file"))
    // With an empty name, the toolName field of the raw input is expected to supply the name.
    assertEquals("grep", AcpSessionHandler.cleanToolName("", buildJsonObject { put("toolName", "grep") }))
  }
}
