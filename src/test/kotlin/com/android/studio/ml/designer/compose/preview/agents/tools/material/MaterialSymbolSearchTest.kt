/*
 * Drives the chat UI without a window to test the material_symbol_search picker. An
 * ImageComposeScene renders TrajectoryUi from the controller's uiState, and the test pumps frames
 * on the Swing thread until the state it waits for appears. The query goes through
 * controller.handleEvent. The test waits for the picker's three images, clicks the card of the
 * first one, then reads the tool call's response from the conversation that the timeline has
 * selected. The symbol search is pointed, through the material.symbols.url property, at the
 * address MaterialSymbolsServer.start() returns.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools.material

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.controller.TrajectoryController
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.TrajectoryUiState
import com.google.studiobot.ui.api.ToolPresenterStore
import com.google.studiobot.ui.trajectory.TrajectoryUi
import java.nio.file.Path
import javax.swing.SwingUtilities
import kotlin.io.path.createDirectories
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.MaterialSymbolsServer
import standin.StandInIde

/** material_symbol_search in the chat: the sub-agent's search shows the picker in the timeline, and a click answers it. */
class MaterialSymbolSearchTest {
  @TempDir lateinit var dir: Path

  @Test
  fun `two keywords show the matching symbols in the chat and a click sends the selection`() {
    System.setProperty("idea.system.path", dir.resolve("system").toString())
    System.setProperty("material.symbols.url", MaterialSymbolsServer.start())
    val project = StandInIde.openProject(dir.resolve("app").createDirectories()).first
    val controller = TrajectoryController.getInstance(project)
    // collectAsState recomposes TrajectoryUi on each uiState emission, but the new tree only shows
    // after the next render call.
    val scene = ImageComposeScene(900, 800) {
      val state by controller.uiState.collectAsState()
      TrajectoryUi(state, ToolPresenterStore(project), controller::handleEvent, changesDrawer = {})
    }
    fun nodes(): List<SemanticsNode> =
      scene.semanticsOwners.flatMap { generateSequence(listOf(it.unmergedRootSemanticsNode)) { l -> l.flatMap { n -> n.children }.ifEmpty { null } }.flatten() }
    fun await(what: String, done: () -> Boolean) {
      val end = System.currentTimeMillis() + 20_000
      // Each round renders one frame on the Swing thread, fails with "no <what>" once 20 seconds
      // have passed, and sleeps 30 ms. done() is checked before the first frame, so a condition
      // that already holds renders nothing.
      while (!done()) SwingUtilities.invokeAndWait { scene.render(System.nanoTime()) }.also { check(System.currentTimeMillis() < end) { "no $what" }; Thread.sleep(30) }
    }
    val options = listOf("cottage", "theater_comedy", "masks")
    // Keeps content descriptions that have exactly one entry and are among the three options, in
    // tree order.
    fun images() = nodes().mapNotNull { it.config.getOrNull(SemanticsProperties.ContentDescription)?.singleOrNull() }.filter { it in options }

    await("the timeline") { controller.uiState.value is TrajectoryUiState.Timeline }
    controller.handleEvent(TrajectoryEvent.SubmitQuery("Find an icon: material_symbol_search keywords=cottage,mask format=kotlin"))
    await("the picker's images") { images().toSet() == options.toSet() }
    // Waiting compares sets; this assertion also requires the picker to show the symbols in the
    // listed order.
    assertEquals(options, images())
    var card: SemanticsNode? = nodes().first { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf(options.first()) }
    // The image node itself carries no OnClick, so the loop climbs to the nearest clickable
    // ancestor, the card.
    while (card != null && SemanticsActions.OnClick !in card.config) card = card.parent
    card!!.config[SemanticsActions.OnClick].action!!.invoke()

    // The conversation created by SubmitQuery is the one the timeline has selected.
    val id = (controller.uiState.value as TrajectoryUiState.Timeline).timelineState.selectedConversationId!!
    fun search() = ConversationManager.getInstance(project).getConversation(id)!!.state.value.trajectory.steps.filterIsInstance<ToolCallStep>().single()
    // The tool call stays unfinished until the click answers the picker.
    await("the tool's answer") { search().status == StepStatus.DONE }
    val answer = search().response.message!!
    assertTrue(answer.contains("The user picked the Material Symbol 'cottage'"), answer)
    // Closed on the Swing thread, where every frame was rendered.
    SwingUtilities.invokeAndWait { scene.close() }
    project.dispose()
  }
}
