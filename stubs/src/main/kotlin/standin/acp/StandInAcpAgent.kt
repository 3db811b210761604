// Stand-in for an external ACP agent (normally an npm/uv package with a cloud account): a process on acp-jvm's agent side, over stdio.
package standin.acp

import com.agentclientprotocol.agent.Agent
import com.agentclientprotocol.agent.AgentInfo
import com.agentclientprotocol.agent.AgentSession
import com.agentclientprotocol.agent.AgentSupport
import com.agentclientprotocol.agent.client
import com.agentclientprotocol.client.ClientInfo
import com.agentclientprotocol.common.ClientSessionOperations
import com.agentclientprotocol.common.Event
import com.agentclientprotocol.common.SessionCreationParameters
import com.agentclientprotocol.model.AgentCapabilities
import com.agentclientprotocol.model.AuthMethod
import com.agentclientprotocol.model.AuthMethodId
import com.agentclientprotocol.model.AuthenticateResponse
import com.agentclientprotocol.model.ContentBlock
import com.agentclientprotocol.model.CreateElicitationRequest
import com.agentclientprotocol.model.ElicitationAction
import com.agentclientprotocol.model.ElicitationCreate
import com.agentclientprotocol.model.ElicitationMode
import com.agentclientprotocol.model.ElicitationSchema
import com.agentclientprotocol.model.Implementation
import com.agentclientprotocol.model.Logout
import com.agentclientprotocol.model.LogoutResponse
import com.agentclientprotocol.model.PermissionOption
import com.agentclientprotocol.model.PermissionOptionId
import com.agentclientprotocol.model.PermissionOptionKind
import com.agentclientprotocol.model.PromptResponse
import com.agentclientprotocol.model.RequestPermissionOutcome
import com.agentclientprotocol.model.SessionId
import com.agentclientprotocol.model.SessionUpdate
import com.agentclientprotocol.model.StopReason
import com.agentclientprotocol.model.ToolCallContent
import com.agentclientprotocol.model.ToolCallId
import com.agentclientprotocol.model.ToolCallStatus
import com.agentclientprotocol.model.ToolKind
import com.agentclientprotocol.protocol.JsonRpcException
import com.agentclientprotocol.protocol.Protocol
import com.agentclientprotocol.protocol.sendRequest
import com.agentclientprotocol.protocol.setRequestHandler
import com.agentclientprotocol.transport.StdioTransport
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import kotlinx.io.asSink
import kotlinx.io.asSource
import kotlinx.io.buffered
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

const val STANDIN_AUTH_METHOD = "standin-login"
const val STANDIN_TOKEN_AUTH_METHOD = "standin-token"

/**
 * Replies to each prompt with text built from it, streamed word by word. A prompt that says
 * `read file PATH` gets the file's text through the client's fs read; `write file PATH with TEXT`
 * and `` run `COMMAND` `` ask the client's permission first, then write through the client's fs
 * write or run the command in a client terminal and report its output. It advertises one auth
 * method, and a second one with `STANDIN_AGENT_TWO_AUTH_METHODS=true`; `STANDIN_AGENT_REQUIRE_AUTH=true` makes
 * prompts fail with "auth required" until signed in. `ask form NAME, NAME` asks the client to fill in a form of
 * those fields and replies with the values it got, or that the form was cancelled.
 */
fun main() = runBlocking {
  val transport = StdioTransport(this, Dispatchers.IO, System.`in`.asSource().buffered(), System.out.asSink().buffered(), "stand-in-agent")
  val protocol = Protocol(this, transport)
  val closed = CompletableDeferred<Unit>()
  transport.onClose { closed.complete(Unit) }
  val agent = StandInAgent(protocol, System.getenv("STANDIN_AGENT_REQUIRE_AUTH") == "true", System.getenv("STANDIN_AGENT_TWO_AUTH_METHODS") == "true")
  Agent(protocol, agent)
  // Logout only clears the signed-in flag; there are no stored credentials to drop.
  protocol.setRequestHandler(Logout, EmptyCoroutineContext) { agent.signedIn = false; LogoutResponse() }
  protocol.start()
  System.err.println("stand-in ACP agent started")
  closed.await()
  System.exit(0)
}

private class StandInAgent(private val protocol: Protocol, private val requireAuth: Boolean, private val twoAuthMethods: Boolean) : AgentSupport {
  @Volatile var signedIn = false
  private val sessions = AtomicInteger()

  override suspend fun initialize(clientInfo: ClientInfo): AgentInfo =
    AgentInfo(
      protocolVersion = 1,
      capabilities = AgentCapabilities(),
      authMethods =
        listOfNotNull(
          AuthMethod(AuthMethodId(STANDIN_AUTH_METHOD), "Stand-in sign-in", "Signs in to the stand-in agent"),
          AuthMethod(AuthMethodId(STANDIN_TOKEN_AUTH_METHOD), "Stand-in token", "Signs in with a token").takeIf { twoAuthMethods },
        ),
      implementation = Implementation("stand-in-agent", System.getenv("STANDIN_AGENT_VERSION") ?: "1.0.0"),
    )

  /**
   * Any advertised method signs in at once, with no account or token check; the flag is one for
   * the whole process, so every session shares it.
   */
  override suspend fun authenticate(methodId: AuthMethodId, _meta: JsonElement?): AuthenticateResponse {
    if (methodId.value != STANDIN_AUTH_METHOD && !(twoAuthMethods && methodId.value == STANDIN_TOKEN_AUTH_METHOD)) throw JsonRpcException(-32602, "Unknown auth method ${methodId.value}")
    signedIn = true
    return AuthenticateResponse()
  }

  override suspend fun createSession(sessionParameters: SessionCreationParameters): AgentSession {
    // Sessions are refused only when the environment asks for sign-in; otherwise they open without
    // it.
    if (requireAuth && !signedIn) throw JsonRpcException(-32000, "Authentication required")
    return StandInSession(SessionId("standin-session-${sessions.incrementAndGet()}"), sessionParameters.cwd, protocol)
  }
}

private class StandInSession(override val sessionId: SessionId, private val cwd: String, private val protocol: Protocol) : AgentSession {
  private val toolCalls = AtomicInteger()

  override suspend fun prompt(content: List<ContentBlock>, _meta: JsonElement?): Flow<Event> {
    val client = currentCoroutineContext().client
    val text = content.filterIsInstance<ContentBlock.Text>().joinToString("\n") { it.text }
    return flow {
      // The reply is picked by pattern, not by a model: the first of read, write, run and form
      // that matches wins, so "write file a.txt with read file b.txt" reads b.txt.
      val reply =
        READ.find(text)?.let { read(client, it.groupValues[1]) }
          ?: WRITE.find(text)?.let { write(client, it.groupValues[1], it.groupValues[2].trim()) }
          ?: RUN.find(text)?.let { run(client, it.groupValues[1].ifEmpty { it.groupValues[2] }.trim()) }
          ?: FORM.find(text)?.let { askForm(it.groupValues[1].split(',').map(String::trim).filter(String::isNotEmpty)) }
          ?: text.trim().split(Regex("\n\\s*\n")).last().let { said ->
            "You wrote ${said.split(Regex("\\s+")).filter { it.isNotEmpty() }.size} words: \"${said.lineSequence().first()}\"."
          }
      // Splitting after each space keeps the space on its chunk, so the chunks join back to the
      // exact reply; every chunk waits 10 ms.
      for (word in reply.split(Regex("(?<= )"))) {
        emit(Event.SessionUpdateEvent(SessionUpdate.AgentMessageChunk(ContentBlock.Text(word))))
        delay(10)
      }
      // The turn always ends with END_TURN, also after a failed read or a refused tool.
      emit(Event.PromptResponseEvent(PromptResponse(StopReason.END_TURN)))
    }
  }

  private fun resolve(path: String): String = File(path).let { if (it.isAbsolute) it else File(cwd, path) }.path

  private suspend fun FlowCollector<Event>.read(client: ClientSessionOperations, path: String): String {
    val id = startTool("Read $path", ToolKind.READ, path)
    val fileText =
      try {
        client.fsReadTextFile(resolve(path)).content
      } catch (e: JsonRpcException) {
        endTool(id, ToolCallStatus.FAILED, e.message.orEmpty())
        return "I could not read $path: ${e.message}"
      }
    endTool(id, ToolCallStatus.COMPLETED, fileText)
    return "The file $path says:\n\n$fileText"
  }

  private suspend fun FlowCollector<Event>.write(client: ClientSessionOperations, path: String, newText: String): String {
    val id = startTool("Write $path", ToolKind.EDIT, path)
    val raw = buildJsonObject { put("path", resolve(path)); put("content", newText) }
    if (!allowed(client, id, "Write $path", ToolKind.EDIT, raw)) return declined(id, "write $path")
    client.fsWriteTextFile(resolve(path), newText)
    endTool(id, ToolCallStatus.COMPLETED, "Wrote ${newText.length} characters")
    return "I wrote ${newText.length} characters to $path."
  }

  private suspend fun FlowCollector<Event>.run(client: ClientSessionOperations, command: String): String {
    val id = startTool("Run $command", ToolKind.EXECUTE, command)
    if (!allowed(client, id, "Run $command", ToolKind.EXECUTE, buildJsonObject { put("command", command) })) return declined(id, "run $command")
    // The client runs the command line in its shell, as the user would type it.
    val terminal = client.terminalCreate(command, emptyList(), cwd, emptyList(), null).terminalId
    val exit = client.terminalWaitForExit(terminal)
    val output = client.terminalOutput(terminal).output
    client.terminalRelease(terminal)
    endTool(id, ToolCallStatus.COMPLETED, output)
    return "`$command` exited with ${exit.exitCode} and printed:\n\n$output"
  }

  /** Asks the client to fill in a form of [fields], all of them text and required. */
  private suspend fun askForm(fields: List<String>): String {
    val schema =
      ElicitationSchema("Please fill in ${fields.joinToString()}", buildJsonObject { fields.forEach { putJsonObject(it) { put("type", "string"); put("title", it) } } }, fields)
    val request = CreateElicitationRequest(ElicitationMode.Form(schema), message = "The stand-in agent needs some values", sessionId = sessionId)
    // The form request goes out over the raw protocol rather than through the session's client
    // operations.
    return when (val action = protocol.sendRequest(ElicitationCreate, request).action) {
      is ElicitationAction.Accept ->
        "You filled in " + (action.content as? JsonObject).orEmpty().entries.joinToString { (name, value) -> "$name: ${(value as? JsonPrimitive)?.content ?: value}" } + "."
      else -> "You cancelled the form."
    }
  }

  private suspend fun allowed(client: ClientSessionOperations, id: ToolCallId, title: String, kind: ToolKind, raw: JsonElement): Boolean {
    val options =
      listOf(
        PermissionOption(PermissionOptionId("allow"), "Allow", PermissionOptionKind.ALLOW_ONCE),
        PermissionOption(PermissionOptionId("reject"), "Reject", PermissionOptionKind.REJECT_ONCE),
      )
    val outcome = client.requestPermissions(SessionUpdate.ToolCallUpdate(id, title, kind, ToolCallStatus.PENDING, rawInput = raw), options, null).outcome
    // Only choosing the allow option counts; a rejection or a cancelled request both leave the
    // tool failed.
    return outcome is RequestPermissionOutcome.Selected && outcome.optionId.value == "allow"
  }

  private suspend fun FlowCollector<Event>.declined(id: ToolCallId, what: String): String {
    endTool(id, ToolCallStatus.FAILED, "Not allowed")
    return "You did not allow me to $what, so I left it."
  }

  private suspend fun FlowCollector<Event>.startTool(title: String, kind: ToolKind, input: String): ToolCallId {
    val id = ToolCallId("standin-tool-${toolCalls.incrementAndGet()}")
    val raw = buildJsonObject { put("input", input) }
    emit(Event.SessionUpdateEvent(SessionUpdate.ToolCall(id, title, kind, ToolCallStatus.IN_PROGRESS, rawInput = raw)))
    return id
  }

  private suspend fun FlowCollector<Event>.endTool(id: ToolCallId, status: ToolCallStatus, output: String) {
    val result = listOf(ToolCallContent.Content(ContentBlock.Text(output)))
    emit(Event.SessionUpdateEvent(SessionUpdate.ToolCallUpdate(id, status = status, content = result)))
  }

  companion object {
    private val READ = Regex("""\bread (?:the )?file\s+(\S+)""", RegexOption.IGNORE_CASE)
    private val WRITE = Regex("""\bwrite (?:the )?file\s+(\S+)\s+with\s+(.+)""", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    private val FORM = Regex("""\bask form\s+(.+)""", RegexOption.IGNORE_CASE)
    private val RUN = Regex("""\brun\s+`([^`]+)`|\brun command\s+(.+)""", RegexOption.IGNORE_CASE)
  }
}
