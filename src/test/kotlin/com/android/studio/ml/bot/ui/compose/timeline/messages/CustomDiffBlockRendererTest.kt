/*
 * Renders the chat timeline into an offscreen Compose scene, types a query holding a diff block,
 * sends it with Enter and waits until a model reply has finished. It then counts pixels near two
 * fixed colours to check that the inserted and deleted line bands were drawn. awaitUntil drives
 * rendering by hand, rendering on the Swing thread every 20 ms until its condition holds or 10
 * seconds pass.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.controller.TrajectoryController
import com.google.studiobot.ui.TrajectoryUiState
import com.google.studiobot.ui.api.ToolPresenterStore
import com.google.studiobot.ui.trajectory.TrajectoryUi
import java.nio.file.Path
import javax.swing.SwingUtilities
import kotlin.io.path.createDirectories
import kotlin.math.abs
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.StandInIde

/** A diff code block in a chat reply, drawn by the chat tool window's timeline. */
@OptIn(ExperimentalComposeUiApi::class, InternalComposeUiApi::class)
class CustomDiffBlockRendererTest {
  @TempDir lateinit var dir: Path

  @Test
  fun `a diff block in a reply is drawn with inserted and deleted line bands`() {
    System.setProperty("idea.system.path", dir.resolve("system").toString())
    val project = StandInIde.openProject(dir.resolve("app").createDirectories()).first
    val controller = TrajectoryController.getInstance(project)
    val scene =
      ImageComposeScene(600, 700) {
        val state by controller.uiState.collectAsState()
        TrajectoryUi(state, ToolPresenterStore(), controller::handleEvent, changesDrawer = {})
      }
    fun timeline() = controller.uiState.value as? TrajectoryUiState.Timeline
    fun awaitUntil(condition: () -> Boolean) {
      val end = System.currentTimeMillis() + 10_000
      while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out: ${controller.uiState.value}" }
        SwingUtilities.invokeAndWait { scene.render() }
        Thread.sleep(20)
      }
    }
    awaitUntil { timeline() != null }
    // The hunk has one context line, one deleted line and one inserted line, so both kinds of band
    // should appear.
    timeline()!!.queryBoxState.textFieldState.setTextAndPlaceCursorAtEnd("Check this change\n```diff\n@@ -1,2 +1,2 @@\n val a = 1\n-val b = 2\n+val b = 3\n```")
    SwingUtilities.invokeAndWait { scene.render() }
    // Enter is sent as a key-down and a key-up event carrying the newline code point, which
    // submits the query.
    for (type in listOf(KeyEventType.KeyDown, KeyEventType.KeyUp)) scene.sendKeyEvent(KeyEvent(Key.Enter, type, codePoint = '\n'.code))
    // The reply has ended once a model response step exists and generation has stopped.
    awaitUntil { timeline()!!.timelineState.steps.any { it is ModelResponseStep } && !timeline()!!.timelineState.isGenerating }
    lateinit var pixels: org.jetbrains.skia.Bitmap
    // Renders five times before the captured frame, then closes the scene within the same Swing
    // call.
    SwingUtilities.invokeAndWait { repeat(5) { scene.render() }; pixels = org.jetbrains.skia.Bitmap.makeFromImage(scene.render()); scene.close() }
    project.dispose()

    // The scheme's DIFF_INSERTED and DIFF_CONFLICT backgrounds at 40 % over the code block's background.
    fun count(r: Int, g: Int, b: Int): Int =
      (0 until pixels.width).sumOf { x ->
        (0 until pixels.height).count { y ->
          val c = pixels.getColor(x, y)
          // Each channel must be within 3 of the target, taking red from bits 16–23, green from
          // bits 8–15 and blue from bits 0–7 of the colour int.
          abs((c shr 16 and 0xFF) - r) < 4 && abs((c shr 8 and 0xFF) - g) < 4 && abs((c and 0xFF) - b) < 4
        }
      }
    // A band needs more than 500 matching pixels across the whole image.
    assertTrue(count(178, 212, 182) > 500, "inserted band")
    assertTrue(count(233, 188, 189) > 500, "deleted band")
  }
}
