/*
 * Drives the registered Agent chat tool window end to end. It opens a project through StandInIde
 * and renders TrajectoryUi into an off-screen ImageComposeScene that reads the controller's
 * uiState. Input arrives in two ways: by writing the query box's text state and sending Enter key
 * events, or by sending TrajectoryEvents straight to the controller. Every check polls, because
 * awaitUntil re-renders on the Swing thread until a condition on uiState holds or ten seconds
 * pass. The single test runs its steps in a fixed order, since each step relies on the
 * conversations left by the one before.
 */
package com.google.studiobot.ui.trajectory

import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.conversations.ConversationsState
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.UserLogStep
import com.google.studiobot.controller.TrajectoryController
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.TrajectoryUiState
import com.google.studiobot.ui.api.ToolPresenterStore
import com.intellij.openapi.wm.ToolWindowManager
import java.nio.file.Path
import javax.swing.SwingUtilities
import kotlin.io.path.createDirectories
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.StandInIde

/** The agent chat tool window as the plug-in registers it, driven through its screen. */
@OptIn(ExperimentalComposeUiApi::class, InternalComposeUiApi::class)
class ChatToolWindowTest {
  /**
   * JUnit gives each test a fresh temporary directory, and the IDE's system path and the project
   * folder both live under it.
   */
  @TempDir lateinit var dir: Path

  @Test
  fun `a typed query is answered into the timeline, an empty one is not sent, stop ends a reply, and an answer out of sight is unread`() {
    // This is set before the project opens, so the IDE writes its system data under the temporary
    // directory.
    System.setProperty("idea.system.path", dir.resolve("system").toString())
    // openProject returns a pair, and only the project is kept here.
    val project = StandInIde.openProject(dir.resolve("app").createDirectories()).first
    // The host opens tool windows on the event thread, as a click would.
    SwingUtilities.invokeAndWait {
      // A count of exactly one shows that the Agent tool window was registered and filled when the
      // project opened; the !! fails the test if no window has that id.
      assertEquals(1, ToolWindowManager.getInstance(project).getToolWindow("Agent")!!.contentManager.contentCount)
    }
    val controller = TrajectoryController.getInstance(project)
    // The composition collects uiState, so each render draws the controller's latest state at 500
    // by 700 pixels.
    val scene =
      ImageComposeScene(500, 700) {
        val state by controller.uiState.collectAsState()
        TrajectoryUi(state, ToolPresenterStore(), controller::handleEvent, changesDrawer = {})
      }
    // This is null while the UI state is anything other than a timeline, so callers that use !!
    // rely on an earlier awaitUntil having seen one.
    fun timeline() = controller.uiState.value as? TrajectoryUiState.Timeline
    // Drawn on the UI thread, as the IDE draws, where the timeline's effects also run; state written outside a
    // composition reaches the scene first.
    fun render() = SwingUtilities.invokeAndWait { Snapshot.sendApplyNotifications(); scene.render() }
    fun awaitUntil(condition: () -> Boolean) {
      // On timeout, the message carries the current UI state.
      val end = System.currentTimeMillis() + 10_000
      while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out: ${controller.uiState.value}" }
        // Each pass renders because composition effects may be what moves the state on; the short
        // sleep gives background work time to run.
        render()
        Thread.sleep(20)
      }
    }
    fun pressEnter() {
      SwingUtilities.invokeAndWait {
        // Both key down and key up are sent, as a real press would send them.
        for (type in listOf(KeyEventType.KeyDown, KeyEventType.KeyUp)) {
          scene.sendKeyEvent(KeyEvent(Key.Enter, type, codePoint = '\n'.code))
        }
      }
      // The render after the press lets the submit reach the scene's state.
      render()
    }
    // Enter right after typing, before the box is drawn again.
    fun type(text: String) {
      timeline()!!.queryBoxState.textFieldState.setTextAndPlaceCursorAtEnd(text)
      pressEnter()
    }

    // Typing dereferences timeline() with !!, so the timeline must exist first.
    awaitUntil { timeline() != null }
    // A query of only spaces must not be sent; no state change shows the refusal, so the test
    // waits a fixed 200 ms and then checks that no conversation was created.
    type("   ")
    Thread.sleep(200)
    assertEquals(ConversationsState.Loaded(emptyList()), ConversationManager.getInstance(project).conversationsState.value)

    type("How do I write a test?")
    // A model response appearing proves the query went out, and by then the box must have been
    // cleared.
    awaitUntil { timeline()!!.timelineState.steps.any { it is ModelResponseStep } }
    assertEquals("", timeline()!!.queryBoxState.text)
    awaitUntil { !timeline()!!.timelineState.isGenerating }
    // single() requires exactly one model response after one query, and its text is expected to
    // quote the query.
    val reply = timeline()!!.timelineState.steps.filterIsInstance<ModelResponseStep>().single().text!!
    assertTrue(reply.contains("How do I write a test?"), reply)

    // This delay keeps generation running long enough for StopGeneration to arrive mid-reply; the
    // finally block clears it so the later steps run without it.
    System.setProperty("standin.model.delayMs", "300")
    try {
      type("Explain every part of the build of this project, step by step, in detail")
      awaitUntil { timeline()!!.timelineState.isGenerating }
      controller.handleEvent(TrajectoryEvent.StopGeneration)
      // The conversation is ready again and tells that the reply was stopped.
      awaitUntil { !timeline()!!.timelineState.isGenerating && timeline()!!.timelineState.steps.last() is UserLogStep }
    } finally {
      System.clearProperty("standin.model.delayMs")
    }

    // An answer given while another conversation is shown stays unread until its conversation has been shown: the idle
    // conversation is drawn, and so presented, first.
    repeat(3) { render() }
    // The first conversation's id is kept so the test can return to it.
    val first = timeline()!!.timelineState.selectedConversationId!!
    controller.handleEvent(TrajectoryEvent.NewConversation)
    // The wait is for a new non-null id, not merely for any selection.
    awaitUntil { timeline()!!.timelineState.selectedConversationId.let { it != null && it != first } }
    val second = timeline()!!.timelineState.selectedConversationId!!
    // The query is submitted through the manager, outside the UI, so the first conversation
    // answers while the second one is shown.
    runBlocking { ConversationManager.getInstance(project).getConversation(first)!!.submitUserQuery("And a second test?", emptyList(), emptyList()) }
    // Both the bar-wide flag and the first conversation's own entry must show the unread answer.
    awaitUntil { timeline()!!.topBarState.hasUnreadResponses && timeline()!!.topBarState.conversations.single { it.id == first }.hasUnreadResponse }
    controller.handleEvent(TrajectoryEvent.SelectConversation(first))
    awaitUntil { timeline()!!.timelineState.selectedConversationId == first }
    // These renders, made while the first conversation is shown, present it so that its unread
    // flag can clear.
    repeat(3) { render() }
    controller.handleEvent(TrajectoryEvent.SelectConversation(second))
    awaitUntil { timeline()!!.timelineState.selectedConversationId == second && !timeline()!!.topBarState.hasUnreadResponses }
    // The scene is closed on the event thread, where it was drawn.
    SwingUtilities.invokeAndWait { scene.close() }
    project.dispose()
  }
}
