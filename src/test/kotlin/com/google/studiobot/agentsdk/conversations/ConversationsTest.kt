/*
 * Exercises the built-in agent through the project's ConversationManager. Each test opens a
 * project on a temp folder, creates conversations and sends queries with ask. Before each submit,
 * ask configures the first available model, then waits for the turn's UserQueryFinished event and
 * for a state holding a finished reply. The tests cover renaming, bundle export and import,
 * reloading after the project is disposed and reopened on the same folder, and context
 * compression. They also cover a sub-agent writing under its caller's policy, the local /help
 * answer, and the context steps added for AGENTS.md and for the module of the file asked about.
 * The answers depend on the query text, for example a reply that repeats the query, so the
 * assertions look for pieces of it.
 */
package com.google.studiobot.agentsdk.conversations

import com.android.studio.ml.designer.compose.preview.agents.layoutmigration.LayoutMigrationConstants
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.agents.AgentToolInfo
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.trajectory.AgentsMdContextStepImpl
import com.google.studiobot.agentsdk.trajectory.CompressedContextStepImpl
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.ModuleContextStepImpl
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.UserChatMessage
import com.google.studiobot.datamodel.tools.ToolSetId
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.StandInIde

/** The built-in agent's conversations as the plug-in's conversation manager runs them. */
class ConversationsTest {
  @TempDir lateinit var dir: Path

  /**
   * Opens a project on [folder] and pairs it with its conversation manager; reopening the same
   * folder after dispose is how the tests get a restart.
   */
  private fun manager(folder: Path) =
    StandInIde.openProject(folder).first.let { it to ConversationManager.getInstance(it) }

  /**
   * Waits for the manager to finish loading saved conversations; the cast cannot fail because
   * first only returns a Loaded state.
   */
  private suspend fun ConversationManager.loaded() =
    (conversationsState.first { it is ConversationsState.Loaded } as ConversationsState.Loaded).conversations

  /** Sends [text] and waits until the agent has answered. */
  private suspend fun Conversation.ask(text: String, payloads: List<UserQueryStep.UserQueryPayload> = emptyList()) {
    // Configuring on every ask keeps each turn on the first available model, whichever
    // conversation it is called on.
    val model = ModelApiProvider.getAvailableModels().first()
    configureWith(ModelId.getId(model.config), RunConfig(), GenerationConfig.defaultForAgent())
    val before = state.value.trajectory.steps.size
    // The status may lag behind the steps, so the turn's end is its UserQueryFinished.
    val finished = kotlinx.coroutines.CompletableDeferred<Unit>()
    addListener { if (it is ConversationEvent.UserQueryFinished) finished.complete(Unit) }
    submitUserQuery(text, emptyList(), payloads)
    withTimeout(10_000) {
      // Waits for the event first, then for the state to catch up with the finished reply; both
      // share one 10 second timeout.
      finished.await()
      state.first {
        val last = it.trajectory.steps.lastOrNull()
        it.metadata.status == ConversationStatus.READY && it.trajectory.steps.size > before + 1 &&
          last is ModelResponseStep && last.status == StepStatus.DONE
      }
    }
  }

  /**
   * Text of the newest model response, or an empty string when it has none.
   */
  private fun reply(conversation: Conversation) =
    conversation.state.value.trajectory.steps.filterIsInstance<ModelResponseStep>().last().text.orEmpty()

  @Test
  fun `a conversation is answered, renamed, kept across a restart, and exported and imported whole`() = runBlocking {
    System.setProperty("idea.system.path", dir.resolve("system").toString())
    val folder = dir.resolve("app").createDirectories()
    val (project, conversations) = manager(folder)
    conversations.loaded()
    val conversation = conversations.createConversation()
    conversation.ask("How do I test a coroutine?")
    assertTrue(reply(conversation).contains("How do I test a coroutine?"))
    // metadata is a flow; first waits until a title is set, which is expected to be the first
    // query's text.
    assertEquals("How do I test a coroutine?", conversation.metadata.first { it.title != null }.title)
    conversation.rename("Coroutine tests")
    // Snapshot of the steps after one turn, compared against both the imported copy and the
    // reloaded conversation.
    val steps = conversation.state.value.trajectory.steps
    // Each !! fails the test if saving or importing returns null, and the import must reproduce
    // the steps exactly.
    val imported = conversations.importConversationBundle(conversations.saveConversationBundle(conversation)!!)!!
    assertEquals(steps, imported.state.value.trajectory.steps)
    // This turn makes the agent call grep, so the saved trajectory holds a tool call that the
    // reload below checks.
    conversation.ask("grep pattern=coroutine")
    project.dispose()

    val (restarted, reloaded) = manager(folder)
    // single by id fails if the conversation was not saved, or was loaded twice.
    val again = reloaded.loaded().single { it.id == conversation.id }
    assertEquals("Coroutine tests", again.metadata.value.title)
    // Only a prefix is compared, because the grep turn added steps after the snapshot was taken.
    assertEquals(steps, again.state.value.trajectory.steps.take(steps.size))
    // A finished tool call is kept as finished.
    assertEquals(StepStatus.DONE, again.state.value.trajectory.steps.filterIsInstance<ToolCallStep>().single().status)
    restarted.dispose()
  }

  @Test
  fun `compressing sends the model a summary in place of the conversation so far, also after a restart`() = runBlocking {
    System.setProperty("idea.system.path", dir.resolve("system").toString())
    val folder = dir.resolve("app").createDirectories()
    val (project, conversations) = manager(folder)
    val conversation = conversations.createConversation()
    conversation.ask("How do I test a coroutine?")
    conversation.compress()
    // The state follows the trajectory a moment later.
    val steps = withTimeout(10_000) { conversation.state.first { s -> s.trajectory.steps.any { it is CompressedContextStepImpl } } }.trajectory.steps
    val summary = steps.filterIsInstance<CompressedContextStepImpl>().single()
    conversation.ask("And a flow?")
    // toMessages gives what the model is sent: the summary must be the first user message, and the
    // only user message after it the new query, so the first turn's query is no longer sent.
    val sent = conversation.state.value.trajectory.steps.toMessages()
    assertEquals(summary.text, (sent.first() as UserChatMessage).text)
    assertEquals(listOf("And a flow?"), sent.drop(1).filterIsInstance<UserChatMessage>().map { it.text })
    project.dispose()

    val (restarted, reloaded) = manager(folder)
    // The summary step must survive the reload, equal by value to the one from before the restart.
    assertTrue(summary in reloaded.loaded().single { it.id == conversation.id }.state.value.trajectory.steps)
    restarted.dispose()
  }

  @Test
  fun `a sub-agent writes with no approval card when the policy of the agent calling it covers the write`() = runBlocking {
    System.setProperty("idea.system.path", dir.resolve("system").toString())
    val folder = dir.resolve("app").createDirectories()
    val (project, conversations) = manager(folder)
    // The writer is a custom agent whose only tool is write_file, offered to callers under the
    // tool name coder_agent.
    val writer = AgentConfigurations.customAgent(tools = listOf(ToolSetId.WRITE_FILE), toolInfo = AgentToolInfo("coder_agent", null, null, null))
    // The caller has no tools of its own, only the sub-agent, and runs under
    // SCOPED_WRITE_PERMISSIONS, which is expected to cover a write to Out.kt in the project
    // folder.
    val caller = conversations.createConversation(AgentConfigurations.customAgent(tools = emptyList(), subAgents = listOf(writer), policy = LayoutMigrationConstants.SCOPED_WRITE_PERMISSIONS))
    val out = folder.resolve("Out.kt")
    // A card would hold the turn until ask's timeout.
    caller.ask("coder_agent: write_file absolutePath=$out text=done")
    // trim lets a trailing newline in the written file pass.
    assertEquals("done", Files.readString(out).trim())
    project.dispose()
  }

  @Test
  fun `help is answered locally with the registered slash commands`() = runBlocking {
    System.setProperty("idea.system.path", dir.resolve("system").toString())
    val (project, conversations) = manager(dir.resolve("app").createDirectories())
    val conversation = conversations.createConversation()
    conversation.ask("/help")
    // single fails unless /help produces exactly one model response.
    val answer = conversation.state.value.trajectory.steps.filterIsInstance<ModelResponseStep>().single()
    assertTrue(answer.text!!.startsWith("`/help`"))
    // No model usage shows the answer was made locally, without a model call.
    assertEquals(null, answer.modelUsage)
    project.dispose()
  }

  @Test
  fun `a query about a file brings the AGENTS md and the module of that file once`() = runBlocking {
    System.setProperty("idea.system.path", dir.resolve("system").toString())
    val folder = dir.resolve("app").createDirectories()
    // AGENTS.md sits at the root, and the build.gradle.kts in lib is what makes lib a module
    // holding Lib.kt.
    Files.writeString(folder.resolve("AGENTS.md"), "Use tabs.")
    val module = folder.resolve("lib").createDirectories()
    Files.writeString(module.resolve("build.gradle.kts"), "")
    val source = Files.writeString(module.resolve("Lib.kt"), "class Lib")
    val (project, conversations) = manager(folder)
    val conversation = conversations.createConversation()
    // The reference carries the source path both as its path and as its detailedName.
    val reference = UserQueryStep.UserQueryPayload.Reference(source.toString(), detailedName = source.toString())
    conversation.ask("Explain Lib", listOf(reference))
    // A second query with the same reference must not add the context again, hence single for both
    // context steps below.
    conversation.ask("And again", listOf(reference))
    val steps = conversation.state.value.trajectory.steps
    // The AGENTS.md step is expected to read the header with the file's path, a newline, then the
    // file's content.
    assertEquals("Instructions from ${folder.resolve("AGENTS.md")}:\nUse tabs.", steps.filterIsInstance<AgentsMdContextStepImpl>().single().text)
    assertEquals(setOf("lib"), steps.filterIsInstance<ModuleContextStepImpl>().single().modules)

    // With no reference, the file asked about is the one of the selected editor tab, not of the tab opened last.
    val other = folder.resolve("other").createDirectories().also { Files.writeString(it.resolve("build.gradle.kts"), "") }
    val editors = FileEditorManager.getInstance(project)
    val lib = LocalFileSystem.getInstance().findFileByNioFile(source)!!
    editors.openFile(lib, false)
    editors.openFile(LocalFileSystem.getInstance().findFileByNioFile(Files.writeString(other.resolve("Other.kt"), "class Other"))!!, false)
    // Lib.kt was opened first and Other.kt last; this brings Lib.kt to the front with focus, so
    // the selected tab and the last-opened tab differ.
    editors.openTextEditor(OpenFileDescriptor(project, lib), true)
    val second = conversations.createConversation()
    second.ask("Explain this file")
    // The new conversation must get lib as its module, taken from the selected tab and not from
    // other.
    assertEquals(setOf("lib"), second.state.value.trajectory.steps.filterIsInstance<ModuleContextStepImpl>().single().modules)
    project.dispose()
  }
}
