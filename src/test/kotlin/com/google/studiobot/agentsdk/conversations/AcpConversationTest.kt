package com.google.studiobot.agentsdk.conversations

import com.google.aiplugin.acp.config.AcpAgentInstaller
import com.google.aiplugin.acp.config.LocalAcpServerRegistry
import com.google.aiplugin.acp.config.RemoteAcpRegistryService
import com.google.studiobot.agentsdk.acp.AcpProcessManager
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.tools.PermissionUserRequest
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.Severity
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.agentsdk.trajectory.UserLogStep
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.StandInIde

/** A conversation with the stand-in ACP agent of acp.json, as the chat starts it through the plug-in's managers. */
class AcpConversationTest {
  @TempDir lateinit var dir: Path
  private lateinit var project: Project
  private lateinit var app: Path

  @BeforeEach
  fun open() = runBlocking {
    // These are set before the project opens and before the registry is fetched, so the fetch and
    // install below work against the temp directory and the registry file in the test resources.
    System.setProperty("idea.system.path", dir.resolve("system").toString())
    System.setProperty("acp.agents.dir", dir.resolve("agents").toString())
    System.setProperty("acp.registry.url", javaClass.getResource("/acp-registry/registry.json")!!.toString())
    app = dir.resolve("app").createDirectories()
    project = StandInIde.openProject(app).first
    // Fetches with an empty first argument and true, then picks the entry by id; first throws if
    // the registry has no such entry.
    val entry = RemoteAcpRegistryService.getInstance().fetchRegistry("", true).first { it.id == "stand-in-agent" }
    // Installing the entry is what lets getAvailableAgents list it in newConversation.
    LocalAcpServerRegistry.getInstance().installAgent(entry.id, AcpAgentInstaller.installAgent(entry))
  }

  @AfterEach fun close() = project.dispose()

  /**
   * single fails if no available agent, or more than one, has the id; the conversation then gets
   * the first available model, a default RunConfig and the agent's default generation config.
   */
  private suspend fun newConversation(): AcpConversationImpl {
    val manager = AcpConversationManager.getInstance(project)
    val conversation = manager.createConversation(manager.getAvailableAgents().single { it.id == "stand-in-agent" })
    conversation.configureWith(ModelId.getId(ModelApiProvider.getAvailableModels().first().config), RunConfig(), GenerationConfig.defaultForAgent())
    return conversation
  }

  /** Sends [text]; [answer] answers each approval the agent asks for; returns once the conversation is ready again. */
  private suspend fun Conversation.ask(text: String, answer: (PermissionUserRequest) -> Unit = {}) {
    // A finished turn adds at least the query step and a reply, which is why the wait below needs
    // more than before + 1 steps.
    val before = state.value.trajectory.steps.size
    // Each request is answered once: a state that lags behind an answer may still list it.
    val answered = mutableSetOf<PermissionUserRequest>()
    submitUserQuery(text, emptyList(), emptyList())
    withTimeout(30_000) {
      // The predicate runs on each new state, so approvals are answered from inside the wait; a
      // turn held by an unanswered approval would never reach READY and the timeout would fire.
      state.first { state ->
        state.pendingUserRequests.values.filterIsInstance<PermissionUserRequest>().filter(answered::add).forEach(answer)
        val last = state.trajectory.steps.lastOrNull()
        // READY alone is not enough: every check here guards against an earlier state that is
        // READY but does not yet hold the new, finished reply.
        state.metadata.status == ConversationStatus.READY && state.trajectory.steps.size > before + 1 &&
          last is ModelResponseStep && last.status == StepStatus.DONE
      }
    }
  }

  /**
   * The newest model response; last throws when there is none.
   */
  private fun Conversation.reply() = state.value.trajectory.steps.filterIsInstance<ModelResponseStep>().last()

  /**
   * Responds with the option whose title matches exactly, such as "Allow" or "Do not allow"; first
   * throws if no option has that title.
   */
  private fun PermissionUserRequest.choose(title: String) = respond(approvalOptions.options.first { it.title == title })

  /**
   * The latest tool call step with that tool name, so after several calls of one tool only the
   * most recent is checked.
   */
  private fun Conversation.tool(name: String) = state.value.trajectory.steps.filterIsInstance<ToolCallStep>().last { it.toolName == name }

  @Test
  fun `the agent picked in the chat streams its reply`() = runBlocking {
    val conversation = newConversation()
    // The ACP conversation is expected to be reachable through the general ConversationManager as
    // the very same instance.
    assertTrue(ConversationManager.getInstance(project).getConversation(conversation.id) === conversation)

    conversation.ask("Hello there, agent")
    // The agent is expected to echo the query with its word count: "Hello there, agent" splits
    // into 3 words.
    assertEquals("You wrote 3 words: \"Hello there, agent\".", conversation.reply().text)
    assertEquals(StepStatus.DONE, conversation.reply().status)
    // The same query again is a new turn of its own.
    conversation.ask("Hello there, agent")
    assertEquals(2, conversation.state.value.trajectory.steps.count { it is UserQueryStep })
  }

  @Test
  fun `the agent's file reads and writes run as the conversation's read_file and write_file, after approval, not for an excluded file`() = runBlocking {
    val conversation = newConversation()
    app.resolve("notes.txt").writeText("The build uses Maven.")
    conversation.ask("Please read file notes.txt")
    assertTrue(conversation.reply().text!!.contains("The build uses Maven."), conversation.reply().text)
    // The agent's read is expected to show up as a read_file tool call whose response message is
    // the file text.
    assertEquals("The build uses Maven.", conversation.tool("read_file").response.message)

    val out = app.resolve("out.txt")
    // Rejecting the write must leave out.txt absent, and the agent is expected to say it was not
    // allowed.
    conversation.ask("write file out.txt with first text") { it.choose("Do not allow") }
    assertFalse(out.exists())
    assertTrue(conversation.reply().text!!.contains("did not allow"), conversation.reply().text)
    conversation.ask("write file out.txt with second text") {
      // This runs while the approval is still pending, so a file present here would mean the write
      // happened before consent.
      assertFalse(out.exists(), "written before the approval")
      it.choose("Allow")
    }
    assertEquals("second text", out.readText())
    assertEquals(ToolExecutionStatus.SUCCESS, conversation.tool("write_file").response.executionStatus)

    // The .aiexclude line names secret.txt, so the read_file call is expected to be refused with a
    // message containing "excluded", and the file's text must not reach the reply.
    app.resolve(".aiexclude").writeText("secret.txt\n")
    app.resolve("secret.txt").writeText("hidden words")
    conversation.ask("read file secret.txt")
    assertTrue(conversation.tool("read_file").response.message!!.contains("excluded"), conversation.tool("read_file").response.message)
    assertFalse(conversation.reply().text!!.contains("hidden words"), conversation.reply().text)
  }

  @Test
  fun `a command output comes back, and a stopped agent starts again`() = runBlocking {
    val conversation = newConversation()
    // The command is expected to run only after "Allow" is chosen, and its echo output must reach
    // the reply.
    conversation.ask("run `echo hi from the terminal`") { it.choose("Allow") }
    assertTrue(conversation.reply().text!!.contains("hi from the terminal"), conversation.reply().text)

    // Kills the agent's process and waits for it to exit, so the next ask has to go through a
    // freshly started agent; each !! fails the test if there is no connection or process handler.
    AcpProcessManager.getInstance(project).getConnection("stand-in-agent")!!.processHandler!!.process.destroyForcibly().waitFor()
    conversation.ask("Are you back?")
    // "Are you back?" also splits into 3 words, so the same echo reply shows the agent is
    // answering again.
    assertEquals("You wrote 3 words: \"Are you back?\".", conversation.reply().text)
  }
}
