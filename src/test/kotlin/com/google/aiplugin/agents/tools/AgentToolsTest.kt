/*
 * Exercises the agent's file tools by chatting with the first available model in a conversation
 * created by ConversationManager. Each user message is a tool name followed by key=value
 * arguments. The tests read the resulting ToolCallStep's payload, response message and execution
 * status. The set-up writes a three-file project in a temp folder and records every conversation
 * event under a lock. ask() submits a query, answers one approval card when told to, and waits for
 * the turn to end. The tests cover find_files, grep, replace_text approvals, .aiexclude,
 * stale-file checks, supervisor mode and update_progress_ui.
 */
package com.google.aiplugin.agents.tools

import com.google.aiplugin.agents.tools.search.FindFilesPayload
import com.google.aiplugin.agents.tools.search.GrepPayload
import com.google.studiobot.agentsdk.conversations.Conversation
import com.google.studiobot.agentsdk.conversations.ConversationEvent
import com.google.studiobot.agentsdk.conversations.ConversationListener
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.conversations.ConversationStatus
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.permissions.PermissionMode
import com.google.studiobot.agentsdk.tools.PermissionUserRequest
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.agentsdk.trajectory.progressui.ProgressUIService
import com.google.studiobot.agentsdk.trajectory.progressui.domain.ProgressUI
import com.google.studiobot.agentsdk.trajectory.progressui.domain.ProgressUI.ProgressUIStep.StepStatus
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.StandInIde

/** The agent's tools as the stand-in model calls them in a conversation of the plug-in's conversation manager. */
class AgentToolsTest {
  @TempDir lateinit var dir: Path
  private lateinit var folder: Path
  private lateinit var project: Project
  private lateinit var conversation: Conversation
  /**
   * The conversation's event thread fills this list and the test thread reads it, so every access
   * is synchronized on the list.
   */
  val events = mutableListOf<ConversationEvent>()

  @BeforeEach
  fun open() = runBlocking {
    System.setProperty("idea.system.path", dir.resolve("system").toString())
    folder = dir.resolve("app").createDirectories()
    Files.writeString(folder.resolve("src").createDirectories().resolve("Main.kt"), "fun main() {\n  println(\"Hello\")\n}\n")
    Files.writeString(folder.resolve("src/Util.kt"), "object Util {\n  fun hello() = \"hello\"\n}\n")
    Files.writeString(folder.resolve("notes.txt"), "nothing here\n")
    project = StandInIde.openProject(folder).first
    conversation = ConversationManager.getInstance(project).createConversation()
    val model = ModelApiProvider.getAvailableModels().first()
    // Configures the conversation with a default RunConfig and the agent's default generation
    // config.
    conversation.configureWith(ModelId.getId(model.config), RunConfig(), GenerationConfig.defaultForAgent())
    conversation.addListener(object : ConversationListener { override fun onEvent(event: ConversationEvent) { synchronized(events) { events += event } } })
  }

  @AfterEach fun close() = project.dispose()

  /** Sends [text]; answers each approval card with the option titled [approve] (null: none asked for). */
  private suspend fun ask(text: String, approve: String? = null): ToolCallStep {
    // Counts the steps before the query so only this turn's steps are examined afterwards.
    val before = conversation.state.value.trajectory.steps.size
    conversation.submitUserQuery(text, emptyList(), emptyList())
    withTimeout(20_000) {
      if (approve != null) {
        // Waits until exactly one request is pending and casts it to PermissionUserRequest; single
        // throws if more than one card is open.
        val request = conversation.state.first { it.pendingUserRequests.isNotEmpty() }.pendingUserRequests.values.single() as PermissionUserRequest
        request.respond(request.approvalOptions.options.first { it.title == approve })
      }
      // Done when the model has answered after the tool's result.
      conversation.state.first { state ->
        val turn = state.trajectory.steps.drop(before)
        // READY alone would already match the state before the turn runs, so a tool call and a
        // finished model response after it are also required.
        state.metadata.status == ConversationStatus.READY && turn.any { it is ToolCallStep } &&
          (turn.last() as? ModelResponseStep)?.status == com.google.studiobot.agentsdk.trajectory.StepStatus.DONE
      }
    }
    // Each query is expected to produce exactly one tool call; single fails otherwise.
    return conversation.state.value.trajectory.steps.drop(before).filterIsInstance<ToolCallStep>().single()
  }

  private fun edit(path: Path, from: String, to: String) =
    "replace_text absolutePath=$path replacementChunks='[{\"targetContent\":\"$from\",\"replacementContent\":\"$to\"}]'"

  @Test
  fun `find files by glob and by literal name, leaving out files in aiexclude`() = runBlocking {
    // Util.kt is excluded by name, so only Main.kt remains among the .kt files.
    Files.writeString(folder.resolve(".aiexclude"), "Util.kt\n")
    val glob = ask("find_files pattern=*.kt")
    assertEquals(listOf("src/Main.kt"), (glob.payload as FindFilesPayload).files)
    // The message uses absolute paths with line counts, while the payload lists paths relative to
    // the project folder.
    assertTrue(glob.response.message!!.contains("$folder/src/Main.kt (3 lines)"), glob.response.message)
    assertEquals(listOf("src/Main.kt"), (ask("find_files pattern=src/**/*.kt").payload as FindFilesPayload).files)
    val literal = ask("find_files pattern=notes.txt")
    assertEquals(listOf("notes.txt"), (literal.payload as FindFilesPayload).files)
  }

  @Test
  fun `grep finds lines in two files and a blank pattern is a malformed call`() = runBlocking {
    val step = ask("grep pattern=hello")
    val payload = step.payload as GrepPayload
    assertEquals(listOf("src/Main.kt" to 2, "src/Util.kt" to 2), payload.results.map { it.relativePath to it.line }.sortedBy { it.first })
    assertTrue(step.response.message!!.contains("2: fun hello() = \"hello\""), step.response.message)
    // An empty pattern gives MALFORMATTED_TOOL_CALL instead of a search.
    assertEquals(ToolExecutionStatus.MALFORMATTED_TOOL_CALL, ask("grep pattern=\"\"").response.executionStatus)
  }

  @Test
  fun `an edit asks for approval, writes when allowed, leaves the file when not, and refuses an excluded file`() = runBlocking {
    val main = folder.resolve("src/Main.kt")
    // Allow applies this one edit; Do not allow gives ERR_USER_REJECTED_PROPOSAL and leaves the
    // file as it was.
    val allowed = ask(edit(main, "Hello", "Hi"), approve = "Allow")
    assertEquals(ToolExecutionStatus.SUCCESS, allowed.response.executionStatus, allowed.response.message)
    assertTrue(main.readText().contains("println(\"Hi\")"))
    val denied = ask(edit(main, "Hi", "Bye"), approve = "Do not allow")
    assertEquals(ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL, denied.response.executionStatus)
    assertTrue(main.readText().contains("println(\"Hi\")"))
    // Once src/ is excluded, the edit is refused with no approval card, so ask is called without
    // approve.
    Files.writeString(folder.resolve(".aiexclude"), "src/\n")
    val excluded = ask(edit(main, "Hi", "Bye"))
    assertTrue(excluded.response.message!!.contains("excluded"), excluded.response.message)
    assertTrue(main.readText().contains("println(\"Hi\")"))
  }

  @Test
  fun `always allow is kept as a rule of the project`() = runBlocking {
    val main = folder.resolve("src/Main.kt")
    ask(edit(main, "Hello", "Hi"), approve = "Always allow")
    // No approve argument is given, so if the earlier Always allow were not kept, an unanswered
    // card would make ask time out.
    val again = ask(edit(main, "Hi", "Hey"))
    assertEquals(ToolExecutionStatus.SUCCESS, again.response.executionStatus, again.response.message)
    assertTrue(main.readText().contains("println(\"Hey\")"))
  }

  @Test
  fun `an edit of a file changed outside since is refused until read_file reads it again`() = runBlocking {
    val main = folder.resolve("src/Main.kt")
    ask(edit(main, "Hello", "Hi"), approve = "Always allow")
    // The file is changed outside the tool, so it no longer matches what the tool last read.
    Files.writeString(main, main.readText() + "// changed outside\n")
    assertTrue(ask(edit(main, "Hi", "Hey")).response.message!!.contains("modified since you last read it"))
    // read_file brings the tool's view of the file up to date; after that the same edit succeeds
    // and keeps the appended line.
    assertTrue(ask("read_file absolutePath=$main").response.message!!.endsWith("// changed outside\n"))
    val again = ask(edit(main, "Hi", "Hey"))
    assertEquals(ToolExecutionStatus.SUCCESS, again.response.executionStatus, again.response.message)
    assertTrue(main.readText().contains("println(\"Hey\")\n}\n// changed outside"))
  }

  @Test
  fun `in supervisor mode the model's verdict decides`() = runBlocking {
    // In AGENT_SUPERVISION an edit inside the project gets a SAFE verdict and runs with no card,
    // while the edit of a file outside the project folder still raises one.
    conversation.setPermissionMode(PermissionMode.AGENT_SUPERVISION)
    val main = folder.resolve("src/Main.kt")
    val safe = ask(edit(main, "Hello", "Hi"))
    assertEquals(ToolExecutionStatus.SUCCESS, safe.response.executionStatus, safe.response.message)
    // Events reach listeners on the conversation's event thread.
    val verdicts = withTimeout(5_000) {
      // Polls every 20 ms because the event can arrive on its own thread after the turn's state is
      // already READY.
      while (synchronized(events) { events.none { it is ConversationEvent.PermissionEvaluated } }) delay(20)
      synchronized(events) { events.filterIsInstance<ConversationEvent.PermissionEvaluated>() }
    }
    assertEquals(ConversationEvent.PermissionEvaluated.AuditorDecision.SAFE, verdicts.single().auditorDecision)
    // The file sits in the temp folder but outside the app project folder.
    val outside = Files.writeString(dir.resolve("outside.txt"), "Hello\n")
    val review = ask(edit(outside, "Hello", "Hi"), approve = "Do not allow")
    assertEquals(ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL, review.response.executionStatus)
    assertEquals("Hello\n", outside.readText())
  }

  @Test
  fun `update_progress_ui shows the plan, its steps advance, and closing dismisses it`() = runBlocking {
    // One phase, Work, holding steps read and edit; both lists are passed as JSON strings inside
    // the tool arguments.
    val phases = "[{\"name\":\"Work\",\"stepIds\":[\"read\",\"edit\"]}]"
    val steps = "[{\"id\":\"read\",\"name\":\"Read\"},{\"id\":\"edit\",\"name\":\"Edit\"}]"
    ask("update_progress_ui action=INITIALIZE taskName=Rename phases='$phases' steps='$steps' stepId=read status=RUNNING")
    // When the turn ends, the project's sync listener pauses the running step.
    awaitSteps(StepStatus.PAUSED, StepStatus.PENDING)
    ask("update_progress_ui action=UPDATE_STEP stepId=edit status=RUNNING")
    // The earlier step is completed when a later one runs.
    awaitSteps(StepStatus.COMPLETED, StepStatus.PAUSED)
    ProgressUIService.getInstance(project).dismissProgressUI(conversation.id)
    val dismissed = withTimeout(5_000) { conversation.state.first { it.progressUI is ProgressUI.Dismissed } }.progressUI
    assertEquals(ProgressUI.Dismissed.Status.ABANDONED, (dismissed as ProgressUI.Dismissed).status)
    // After dismissal, updating a step of the closed plan gives ERROR_OCCURRED.
    assertEquals(ToolExecutionStatus.ERROR_OCCURRED, ask("update_progress_ui action=UPDATE_STEP stepId=edit status=COMPLETED").response.executionStatus)
  }

  private suspend fun awaitSteps(vararg statuses: StepStatus) =
    withTimeout(5_000) { conversation.state.first { (it.progressUI as? ProgressUI.Active)?.orderedSteps?.map { s -> s.status } == statuses.toList() } }
}
