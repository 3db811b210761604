/*
 * Runs one loopback HTTP server per project that answers a small JSON-RPC subset of MCP. A
 * conversation registers a token and tool list under its trajectory id and gets back a server
 * entry carrying that URL and bearer header. Each request is checked against the registration
 * named by its path before initialize, tools/list or tools/call is answered. The server starts
 * lazily on the first registration and stops on dispose; unregistering only removes a route.
 */
package com.google.studiobot.agentsdk.acp.tools

import com.agentclientprotocol.model.AgentCapabilities
import com.agentclientprotocol.model.HttpHeader
import com.agentclientprotocol.model.McpServer
import com.google.studiobot.agentsdk.conversations.AcpConversationManager
import com.google.studiobot.datamodel.models.ToolFunction
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * The IDE's tools offered to ACP agents as an MCP server (`studio_mcp`, streamable HTTP on
 * 127.0.0.1): each conversation registers its tools under its own path and bearer token, and a tool
 * call runs through that conversation's `executeMcpToolCall`.
 */
@Service(Service.Level.PROJECT)
class McpToolServerService(private val project: Project) : Disposable {
  /**
   * Token and tools are held together, so registering again replaces both at once.
   */
  private class Registration(val token: String, val tools: List<ToolFunction>)

  /**
   * Keyed by trajectory id; a concurrent map because HTTP worker threads read it while
   * conversations register and unregister.
   */
  private val registrations = ConcurrentHashMap<String, Registration>()
  /**
   * Volatile so that dispose, outside the lock, sees a server that port() set inside it.
   */
  @Volatile private var server: HttpServer? = null

  /** The server's port; the server starts with the first conversation that offers its tools. */
  private fun port(): Int =
    synchronized(this) {
      // The lock makes concurrent first registrations share one server. Port 0 lets the OS choose
      // a free port, which is read back from the address.
      server
        ?: HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
          .apply {
            // Every path under /mcp/ reaches handle, and use closes the exchange whether handle
            // returns or throws.
            createContext("/mcp/") { exchange -> exchange.use(::handle) }
            // A cached pool, so a tool call blocking its thread in runBlocking does not hold up
            // other requests.
            executor = Executors.newCachedThreadPool()
            start()
          }
          .also { server = it }
    }.address.port

  /** The server as the agent's session gets it, serving [toolFunctions] to conversation [trajectoryId] with [token]. */
  fun mcpServerConfig(trajectoryId: String, capabilities: AgentCapabilities?, token: String, toolFunctions: List<ToolFunction>): McpServer {
    // The route is stored before the URL is handed out, so the agent's first request already finds
    // it.
    registrations[trajectoryId] = Registration(token, toolFunctions)
    val url = "http://127.0.0.1:${port()}/mcp/$trajectoryId"
    return McpServer.Http(SERVER_NAME, url, listOf(HttpHeader("Authorization", "Bearer $token")))
  }

  fun unregisterConversation(trajectoryId: String) {
    registrations.remove(trajectoryId)
  }

  /**
   * Checks run in order. An unknown path or a wrong token gives 401, and a non-POST gives 405. A
   * message without an id, a JSON-RPC notification, gives 202 with no body. E.g. a GET with a
   * wrong token gets 401, not 405.
   */
  private fun handle(exchange: HttpExchange) {
    val trajectoryId = exchange.requestURI.path.removePrefix("/mcp/")
    val registration = registrations[trajectoryId]
    if (registration == null || exchange.requestHeaders.getFirst("Authorization") != "Bearer ${registration.token}") {
      return exchange.sendResponseHeaders(401, -1)
    }
    if (exchange.requestMethod != "POST") return exchange.sendResponseHeaders(405, -1)
    val request = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
    val id = request["id"] ?: return exchange.sendResponseHeaders(202, -1)
    val params = request["params"] as? JsonObject
    val result: JsonElement =
      when ((request["method"] as? JsonPrimitive)?.contentOrNull) {
        "initialize" ->
          buildJsonObject {
            // The client's requested protocol version is echoed; a fixed one is used when it sends
            // none.
            put("protocolVersion", (params?.get("protocolVersion") as? JsonPrimitive)?.contentOrNull ?: "2025-03-26")
            put("capabilities", buildJsonObject { put("tools", buildJsonObject {}) })
            put("serverInfo", buildJsonObject { put("name", SERVER_NAME); put("version", "1.0") })
          }
        "tools/list" ->
          buildJsonObject {
            // Lists exactly the tools registered for this path, passing each tool's parameters
            // through as the MCP inputSchema.
            put("tools", buildJsonArray {
              registration.tools.forEach { tool ->
                add(buildJsonObject { put("name", tool.name); put("description", tool.description); put("inputSchema", tool.parameters) })
              }
            })
          }
        "tools/call" -> callTool(trajectoryId, params)
        else -> buildJsonObject {}
      }
    // Every answered request, including unknown methods with their empty result, goes back with
    // status 200 and the request's own id.
    val body = buildJsonObject { put("jsonrpc", "2.0"); put("id", id); put("result", result) }.toString().encodeToByteArray()
    exchange.responseHeaders.add("Content-Type", "application/json")
    // The length is the UTF-8 byte count and must be sent before the body is written.
    exchange.sendResponseHeaders(200, body.size.toLong())
    exchange.responseBody.write(body)
  }

  /**
   * The tool name gets the server prefix, e.g. "read_file" becomes "studio_mcp_read_file". Missing
   * arguments become an empty object. runBlocking holds this HTTP worker thread until the
   * conversation returns.
   */
  private fun callTool(trajectoryId: String, params: JsonObject?): JsonElement {
    val name = (params?.get("name") as? JsonPrimitive)?.contentOrNull.orEmpty()
    val args = params?.get("arguments") as? JsonObject ?: JsonObject(emptyMap())
    val response =
      runBlocking { AcpConversationManager.getInstance(project).getAcpConversation(trajectoryId)?.executeMcpToolCall("${SERVER_NAME}_$name", args) }
    return buildJsonObject {
      put("content", buildJsonArray { add(buildJsonObject { put("type", "text"); put("text", response?.message ?: "No such conversation") }) })
      // Failures reach the agent as tool content with isError set, never as a JSON-RPC error: a
      // vanished conversation and an error status both set it.
      put("isError", response == null || response.executionStatus.isError)
    }
  }

  /**
   * If no conversation ever registered, server is null and nothing is stopped.
   */
  override fun dispose() {
    server?.stop(0)
    (server?.executor as? ExecutorService)?.shutdown()
  }

  companion object {
    /**
     * Also the prefix of the tool names passed to executeMcpToolCall and the name reported in
     * initialize.
     */
    const val SERVER_NAME = "studio_mcp"
  }
}
