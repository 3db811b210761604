/*
 * Tests the chat's tool UI by rendering TrajectoryUi into an ImageComposeScene and reading back
 * its semantics tree. nodes flattens every semantics owner, label reduces a node to its text or
 * content description, and click climbs from a label to the nearest node with an OnClick action
 * and invokes it. Queries go to the registered TrajectoryController as SubmitQuery events, written
 * as a tool name followed by arguments. await renders on the Swing thread until a condition holds,
 * and awaitTurnEnd waits for the selected conversation to be idle and READY. Each test gets a
 * fresh project holding Main.kt, and each must assign scene, either through showChat or with a
 * hand-built state, because close uses it.
 */
package com.google.studiobot.ui.trajectory

import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.google.aiplugin.rag.doc.KbSearchArgs
import com.google.aiplugin.rag.doc.KbSearchPayload
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.agents.AgentToolInfo
import com.google.studiobot.agentsdk.conversations.ConversationStatus
import com.google.studiobot.agentsdk.conversations.ConversationsState
import com.google.studiobot.datamodel.tools.ToolSetId
import kotlinx.coroutines.runBlocking
import com.google.studiobot.agentsdk.tools.AuthMethodOption
import com.google.studiobot.agentsdk.tools.AuthMethodSelectorRequest
import com.google.studiobot.agentsdk.tools.ElicitationField
import com.google.studiobot.agentsdk.tools.ElicitationFormRequest
import com.google.studiobot.agentsdk.trajectory.ImmutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.agentsdk.trajectory.progressui.domain.ProgressUI
import com.google.studiobot.controller.TrajectoryController
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.google.studiobot.ui.TimelineUiState
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.TrajectoryUiState
import com.google.studiobot.ui.UserInputAreaUiState
import com.google.studiobot.ui.api.KnowledgeResult
import com.google.studiobot.ui.api.ToolPresenterStore
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.SwingUtilities
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.StandInIde

/** The chat's task-progress UI, approval card and tool payload renderers, drawn off screen through the registered controller. */
class ChatToolsUiTest {
  /**
   * JUnit's per-test temporary directory holds the system path and the project folder.
   */
  @TempDir lateinit var dir: Path
  /**
   * This is the project root, which holds the Main.kt that the edit test changes.
   */
  private lateinit var folder: Path
  private lateinit var project: Project
  private lateinit var scene: ImageComposeScene
  /**
   * A getter, so the controller always belongs to the current test's project.
   */
  private val controller get() = TrajectoryController.getInstance(project)

  @BeforeEach
  fun open() {
    System.setProperty("idea.system.path", dir.resolve("system").toString())
    folder = dir.resolve("app").createDirectories()
    // Main.kt contains a println("Hello") line for replace_text to target.
    Files.writeString(folder.resolve("Main.kt").also { it.parent.createDirectories() }, "fun main() {\n  println(\"Hello\")\n}\n")
    // Only the project is kept from the pair that openProject returns.
    project = StandInIde.openProject(folder).first
  }

  @AfterEach
  fun close() {
    // scene is closed without a check, so every test must have assigned it.
    SwingUtilities.invokeAndWait { scene.close() }
    project.dispose()
  }

  private fun showChat() {
    // The scene is 900 by 800 and collects uiState, so each render shows the controller's latest
    // state.
    scene = ImageComposeScene(900, 800) {
      val state by controller.uiState.collectAsState()
      TrajectoryUi(state, ToolPresenterStore(project), controller::handleEvent, changesDrawer = {})
    }
  }

  /**
   * This is a depth-first walk that adds each parent before its children, across every semantics
   * owner of the scene.
   */
  private fun nodes(): List<SemanticsNode> {
    val out = mutableListOf<SemanticsNode>()
    // The unmerged tree is used, so text inside a clickable keeps its own node and its own label.
    fun walk(node: SemanticsNode) { out += node; node.children.forEach(::walk) }
    scene.semanticsOwners.forEach { walk(it.unmergedRootSemanticsNode) }
    return out
  }

  /**
   * Text strings win over the content description, and several strings are joined with spaces. A
   * node with neither gives "", and an icon described as "Expand task progress" gives exactly that
   * label.
   */
  private fun SemanticsNode.label() =
    (config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: config.getOrNull(SemanticsProperties.ContentDescription)).orEmpty().joinToString(" ")

  /**
   * Empty labels are dropped, so "x in texts()" compares against whole, non-empty labels.
   */
  private fun texts() = nodes().map { it.label() }.filter { it.isNotEmpty() }

  private fun await(what: String, done: () -> Boolean) {
    // Fifteen-second deadline.
    val end = System.currentTimeMillis() + 15_000
    while (true) {
      // Drawn on the UI thread, as the IDE draws: the timeline's effects, which the UI thread's snapshot writes resume
      // there, then never lay the scene out while a frame is drawn elsewhere. State written outside a composition (the
      // test's, the controller's) reaches the scene first.
      var finished = false
      SwingUtilities.invokeAndWait {
        Snapshot.sendApplyNotifications()
        scene.render(System.nanoTime())
        // done runs in the same UI-thread task as the render, so it reads the tree that was just
        // drawn.
        finished = done()
      }
      if (finished) return
      // On timeout, the message lists every label on screen.
      check(System.currentTimeMillis() < end) { "no $what in ${texts()}" }
      Thread.sleep(30)
    }
  }

  private fun clickable(label: String): SemanticsNode {
    // first() throws if no node has exactly this label.
    var node: SemanticsNode? = nodes().first { it.label() == label }
    // A label often sits on a child of the clickable node, so the loop climbs parents until it
    // finds an OnClick action; running out of parents fails at the !!.
    while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
    return node!!
  }

  /**
   * The click action is invoked directly, without any pointer events.
   */
  private fun click(label: String) = clickable(label).config[SemanticsActions.OnClick].action!!.invoke()

  /**
   * This throws unless the UI shows a timeline with a selected conversation that the manager
   * knows.
   */
  private fun conversation() = ConversationManager.getInstance(project).getConversation((controller.uiState.value as TrajectoryUiState.Timeline).timelineState.selectedConversationId!!)!!

  private fun send(text: String) {
    // The query is sent only after a timeline is shown.
    await("the timeline") { controller.uiState.value is TrajectoryUiState.Timeline }
    controller.handleEvent(TrajectoryEvent.SubmitQuery(text))
  }

  private fun awaitTurnEnd() =
    await("the end of the turn") { (controller.uiState.value as TrajectoryUiState.Timeline).timelineState.let { it.selectedConversationId != null && !it.isGenerating } && conversation().state.value.metadata.status == ConversationStatus.READY }

  @Test
  fun `update_progress_ui shows the status bar and sidebar, its steps advance, and closing dismisses the plan`() {
    showChat()
    // The sidebar widens the chat's tool window by its width, and gives it back when it collapses.
    val stretched = java.util.concurrent.CopyOnWriteArrayList<Int>()
    SwingUtilities.invokeAndWait { ToolWindowManager.getInstance(project).getToolWindow("Agent")!!.onStretchWidth = { stretched += it } }
    // There is one phase, "Work", holding the two steps in the order read, then edit.
    val phases = "[{\"name\":\"Work\",\"stepIds\":[\"read\",\"edit\"]}]"
    val steps = "[{\"id\":\"read\",\"name\":\"Read the code\"},{\"id\":\"edit\",\"name\":\"Edit Main.kt\"}]"
    // INITIALIZE sets up the task and starts "read", so the status bar reads "Step 1 of 2".
    send("update_progress_ui action=INITIALIZE taskName=Rename phases='$phases' steps='$steps' stepId=read status=RUNNING")
    await("the status bar") { "Step 1 of 2" in texts() && "Read the code" in texts() }
    click("Expand task progress")
    await("the sidebar") { listOf("Task progress", "Work", "Read the code", "Edit Main.kt", "Pending").all { it in texts() } }
    awaitTurnEnd()
    // The turn has ended, so the next query is sent only once "read" has moved from RUNNING to
    // PAUSED.
    await("the paused step") { conversation().state.value.progressUI.let { it is ProgressUI.Active && it.steps.getValue("read").status == ProgressUI.ProgressUIStep.StepStatus.PAUSED } }
    send("update_progress_ui action=UPDATE_STEP stepId=edit status=RUNNING")
    // With "edit" running, the bar reads "Step 2 of 2" and the earlier step shows as Completed.
    await("the next step") { "Step 2 of 2" in texts() && "Completed" in texts() }
    click("Collapse task progress")
    await("the status bar again") { "Dismiss task progress" in texts() }
    // Expanding stretched the window by 300 and collapsing gave back 300; an exact list also rules
    // out any other stretch.
    await("the tool window's width back") { stretched == listOf(300, -300) }
    // At the turn's end the project's sync listener pauses the running step.
    await("the paused step") { "Paused" in texts() }
    click("Dismiss task progress")
    // Dismissing both sets the state to Dismissed and removes the status bar.
    await("the dismissal") { conversation().state.value.progressUI is ProgressUI.Dismissed && "Step 2 of 2" !in texts() }
  }

  @Test
  fun `the start of a slash command lists the commands it may be, and the one clicked starts the query`() {
    showChat()
    await("the timeline") { controller.uiState.value is TrajectoryUiState.Timeline }
    val box = (controller.uiState.value as TrajectoryUiState.Timeline).queryBoxState
    // Writing the text state directly behaves as typing "/he" would.
    box.textFieldState.setTextAndPlaceCursorAtEnd("/he")
    // Each list entry is labelled with its command followed by more text, so the prefix "/help "
    // picks the help entry.
    await("the command list") { texts().any { it.startsWith("/help ") } }
    click(texts().first { it.startsWith("/help ") })
    // Clicking puts "/help " into the box and closes the list.
    await("the command taken") { box.text == "/help " && texts().none { it.startsWith("/help ") } }
  }

  @Test
  fun `a replacement edit shows the approval card, whose buttons allow and deny it`() {
    showChat()
    val main = folder.resolve("Main.kt")
    // Builds a replace_text query whose JSON replaces from with to in Main.kt; the values go in
    // unescaped, so they must not contain quotes.
    fun edit(from: String, to: String) = "replace_text absolutePath=$main replacementChunks='[{\"targetContent\":\"$from\",\"replacementContent\":\"$to\"}]'"
    send(edit("Hello", "Hi"))
    // The card offers Allow, with a message about permission to write.
    await("the approval card") { "Allow" in texts() && texts().any { "permission to write" in it } }
    click("Allow")
    awaitTurnEnd()
    // Allowing applies the edit, turning "Hello" into "Hi", and the card then goes away.
    assertTrue(main.readText().contains("println(\"Hi\")"))
    assertFalse("Allow" in texts())
    send(edit("Hi", "Bye"))
    await("the approval card") { "Do not allow" in texts() }
    click("Do not allow")
    awaitTurnEnd()
    // After the denial, the file still holds the previous edit.
    assertTrue(main.readText().contains("println(\"Hi\")"))
    val denied = conversation().state.value.trajectory.steps.filterIsInstance<ToolCallStep>().last()
    // The refused call is recorded as ERR_USER_REJECTED_PROPOSAL.
    assertEquals(ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL, denied.response.executionStatus)
  }

  @Test
  fun `ask_user shows its question and options in place of the query box, and the option submitted is the tool's result`() {
    showChat()
    // The options are given comma-separated, so Maven and Gradle each become a choice.
    send("ask_user question=\"Which build tool?\" options=Maven,Gradle")
    await("the question") { "Which build tool?" in texts() && "Gradle" in texts() }
    click("Gradle")
    click("Submit")
    awaitTurnEnd()
    // The tool's response message is exactly the option that was submitted.
    assertEquals("Gradle", conversation().state.value.trajectory.steps.filterIsInstance<ToolCallStep>().last().response.message)
    // Once answered, the input area is the query box again.
    assertTrue((controller.uiState.value as TrajectoryUiState.Timeline).userInputAreaUiState is UserInputAreaUiState.QueryBox)
  }

  @Test
  fun `a sub-agent's ask_user is asked and answered in the caller's chat, and Stop ends a sub-agent's call without an exception`() {
    // Every uncaught exception from any thread is collected here until the previous handler is
    // restored near the end.
    val uncaught = java.util.concurrent.CopyOnWriteArrayList<Throwable>()
    val handler = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught += e }
    // The sub-agent may use only ASK_USER, and the caller sees it as a tool named
    // gather_tradeoffs_agent.
    val asker = AgentConfigurations.customAgent(tools = listOf(ToolSetId.ASK_USER), toolInfo = AgentToolInfo("gather_tradeoffs_agent", null, null, null))
    val manager = ConversationManager.getInstance(project)
    // The caller has no tools of its own, so its one route is the sub-agent.
    val caller = runBlocking { manager.createConversation(AgentConfigurations.customAgent(tools = emptyList(), subAgents = listOf(asker))) }
    showChat()
    // The caller is selected so that send goes into its conversation.
    controller.handleEvent(TrajectoryEvent.SelectConversation(caller.id))
    // The prefix names the sub-agent, and the rest is the query passed to it.
    val query = "gather_tradeoffs_agent: ask_user question=\"Which build tool?\" options=Maven,Gradle"
    send(query)
    await("the sub-agent's question") { "Which build tool?" in texts() && "Gradle" in texts() }
    click("Gradle")
    click("Submit")
    awaitTurnEnd()
    // single() requires the caller to have made exactly one tool call, and its result must carry
    // the answer.
    val call = caller.state.value.trajectory.steps.filterIsInstance<ToolCallStep>().single()
    assertTrue(call.response.message!!.contains("Gradle"), call.response.message)

    send(query)
    await("the sub-agent's question") { "Which build tool?" in texts() }
    // Stop is sent while the sub-agent is still waiting for an answer.
    controller.handleEvent(TrajectoryEvent.StopGeneration)
    awaitTurnEnd()
    // The sub-agent's conversation must be gone from the manager, leaving only the caller.
    await("the sub-agent's end") { (manager.conversationsState.value as ConversationsState.Loaded).conversations == listOf(caller) }
    // The pause gives exceptions thrown late on other threads time to reach the handler.
    Thread.sleep(500)
    Thread.setDefaultUncaughtExceptionHandler(handler)
    assertEquals(emptyList<Throwable>(), uncaught)
  }

  @Test
  fun `the form and sign-in panels send the values typed, the method picked, and their cancels`() {
    // Events go to this list instead of to a controller.
    val events = mutableListOf<TrajectoryEvent>()
    // city is a required string and zip an optional integer.
    val fields = listOf(ElicitationField("city", "City", "string", true, null), ElicitationField("zip", "Zip", "integer", false, null))
    // A snapshot state is used, so that writing it later swaps the panel in the drawn scene.
    val input = mutableStateOf<UserInputAreaUiState>(UserInputAreaUiState.Elicitation(ElicitationFormRequest("Where to?", fields)))
    scene = ImageComposeScene(700, 600) {
      TrajectoryUi(TrajectoryUiState.Timeline(userInputAreaUiState = input.value), ToolPresenterStore(project), { events += it }, changesDrawer = {})
    }
    // Required fields are labelled with a trailing " *".
    await("the form") { "Where to?" in texts() && "City *" in texts() }
    // Submit stays disabled while the required city is empty.
    assertTrue(SemanticsProperties.Disabled in clickable("Submit").config, "Submit without the required city")
    fun type(field: String, text: String) =
      nodes().first { it.config.getOrNull(SemanticsProperties.TestTag) == "elicitation.field.$field" }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
    type("city", "Paris")
    type("zip", "75001")
    // The wait lets the typed values reach the field state before Submit reads them.
    await("the typed values") { nodes().any { it.config.getOrNull(SemanticsProperties.EditableText)?.text == "Paris" } }
    click("Submit")
    click("Cancel")
    assertEquals(
      listOf(TrajectoryEvent.ElicitationSubmitted(mapOf("city" to "Paris", "zip" to 75001L)), TrajectoryEvent.ElicitationCancelled, TrajectoryEvent.StopGeneration),
      events,
    )
    events.clear()
    val methods = listOf(AuthMethodOption("browser", "Browser sign-in", null), AuthMethodOption("token", "Token", "With a token"))
    // The new request replaces the form with the sign-in method picker.
    input.value = UserInputAreaUiState.AuthMethodSelector(AuthMethodSelectorRequest("stand-in-agent", "Stand-in agent", methods))
    await("the sign-in methods in place of the form") { "Token" in texts() && "Where to?" !in texts() }
    click("Token")
    click("Cancel")
    assertEquals(
      listOf(TrajectoryEvent.AuthMethodSelected("stand-in-agent", "token"), TrajectoryEvent.AuthMethodCancelled("stand-in-agent"), TrajectoryEvent.StopGeneration),
      events,
    )
  }

  @Test
  fun `a knowledge-base payload renders through its registered renderer and follows the step`() {
    val found = KbSearchPayload(KbSearchArgs("compose"), listOf(KnowledgeResult("Compose basics", "https://example.test/compose")))
    // The step is held in snapshot state, so a copy written later recomposes the scene.
    val step = mutableStateOf(ImmutableToolCallStep("s1", "kb_search", payload = found))
    val store = ToolPresenterStore(project)
    scene = ImageComposeScene(700, 500) {
      // The timeline has a single conversation, "c1", holding this one step.
      TrajectoryUi(TrajectoryUiState.Timeline(timelineState = TimelineUiState("c1", listOf(step.value))), store, {}, changesDrawer = {})
    }
    // The text is checked as the renderer writes it, with a count of one and the result's title.
    await("the renderer's results") { texts().any { "Searched the knowledge base for \"compose\": 1 articles" in it } && texts().any { "Compose basics" in it } }
    // A second result is appended, and the rendered count and list must follow the new payload.
    step.value = step.value.copy(payload = found.copy(results = found.results + KnowledgeResult("Layouts")))
    await("the updated results") { texts().any { "2 articles" in it } && texts().any { "Layouts" in it } }
  }
}
