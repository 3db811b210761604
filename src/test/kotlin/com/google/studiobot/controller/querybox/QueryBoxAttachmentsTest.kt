/*
 * Drives the chat's query box through TrajectoryController events in one test. It attaches a small
 * PNG, an image over the size limit and a Kotlin source file, then checks where each one lands and
 * the error printed for the large one. It renders the UI once, submits a query and checks what the
 * user query step and the reply carry. Last, it opens a code reference and an image preview in the
 * editor. Standard error is caught in a buffer during the attach, and restored after the check and
 * again in finally, where the project is also disposed.
 */
package com.google.studiobot.controller.querybox

import androidx.compose.ui.ImageComposeScene
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.controller.TrajectoryController
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.TrajectoryUiState
import com.google.studiobot.ui.api.ToolPresenterStore
import com.google.studiobot.ui.querybox.CodeSnippetReference
import com.google.studiobot.ui.querybox.FileReference
import com.google.studiobot.ui.querybox.QueryBoxEvent
import com.google.studiobot.ui.querybox.attachments.ImageFileAttachment
import com.google.studiobot.ui.trajectory.TrajectoryUi
import com.intellij.openapi.fileEditor.FileEditorManager
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.io.RandomAccessFile
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.io.path.readBytes
import kotlin.io.path.writeText
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.StandInIde

/** The chat's query box attaches images and files, refuses too-large images, sends them with the query, and its chips open the file. */
class QueryBoxAttachmentsTest {
  @TempDir lateinit var dir: Path

  /**
   * Polls [condition] every 20 ms and fails with a timeout after 10 seconds.
   */
  private suspend fun until(condition: () -> Boolean) = withTimeout(10_000) { while (!condition()) delay(20) }

  @Test
  fun `pasted files become attachments and references, a reference opens its file at its line`(): Unit = runBlocking {
    System.setProperty("idea.system.path", dir.resolve("system").toString())
    val app = dir.resolve("app").toFile().apply { mkdirs() }.toPath()
    // A 4 by 4 RGB image written as a real PNG, small enough to be attached.
    val png = app.resolve("screen.png").also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it.toFile()) }
    // setLength extends the file to 26 MiB, 27,262,976 bytes, without writing any content, which
    // is past the 25 MB named in the expected message.
    val big = app.resolve("huge.png").also { RandomAccessFile(it.toFile(), "rw").use { f -> f.setLength(26L * 1024 * 1024) } }
    val source = app.resolve("Main.kt").also { it.writeText((1..10).joinToString("\n") { "// line $it" }) }

    val project = StandInIde.openProject(app).first
    val err = ByteArrayOutputStream()
    val stderr = System.err
    try {
      val chat = TrajectoryController.getInstance(project)
      // The query box only exists in the Timeline state, so the test waits for that state.
      val timeline = withTimeout(10_000) { chat.uiState.first { it is TrajectoryUiState.Timeline } } as TrajectoryUiState.Timeline
      val box = timeline.queryBoxState
      // Redirected only once the timeline is up, so output from the project's start does not end
      // up in err.
      System.setErr(PrintStream(err, true))
      chat.handleEvent(TrajectoryEvent.QueryBox(QueryBoxEvent.AttachFiles(listOf(png.toFile(), big.toFile(), source.toFile()))))
      // The attach has not finished when handleEvent returns, so the test waits for both the
      // reference and the error message.
      until { box.references.isNotEmpty() && err.toString().contains("Attachment Too Large") }
      System.setErr(stderr)
      // Of the three files, only the small PNG becomes an image attachment: the large one is
      // refused and Main.kt becomes a file reference.
      assertEquals(listOf(png), box.attachments.map { (it as ImageFileAttachment).file })
      assertEquals(listOf(source), box.references.map { (it as FileReference).path })
      assertTrue(err.toString().contains("Attachment Too Large: huge.png is larger than 25 MB and cannot be attached."), err.toString())

      // A single render in an offscreen scene shows that the timeline composes with attachments
      // present; the scene is closed right after.
      val scene = ImageComposeScene(600, 400) { TrajectoryUi(timeline, ToolPresenterStore(), chat::handleEvent, changesDrawer = {}) }
      scene.render()
      scene.close()

      // The images (as the conversation's blobs) and the references go with the query, and the box lets go of them.
      box.textFieldState.setTextAndPlaceCursorAtEnd("What is on the screen?")
      chat.handleEvent(TrajectoryEvent.SubmitQuery())
      val query = withTimeout(10_000) { chat.uiState.first { (it as? TrajectoryUiState.Timeline)?.timelineState?.steps?.any { s -> s is UserQueryStep } == true } }
        .let { (it as TrajectoryUiState.Timeline).timelineState.steps.filterIsInstance<UserQueryStep>().single() }
      // The image is expected to reach the query step as one blob with the same bytes as the file.
      assertEquals(png.readBytes().toList(), query.blobs.single().blobBytes().toList())
      assertEquals(listOf(source.toString()), query.payloads.map { (it as UserQueryStep.UserQueryPayload.Reference).detailedName })
      assertTrue(box.attachments.isEmpty() && box.references.isEmpty())
      // The model is sent the file's path under "Context:" and the image: the stand-in's reply names both.
      val reply = withTimeout(10_000) { chat.uiState.first { (it as TrajectoryUiState.Timeline).timelineState.steps.any { s -> s is ModelResponseStep && s.status == StepStatus.DONE } } }
        .let { (it as TrajectoryUiState.Timeline).timelineState.steps.filterIsInstance<ModelResponseStep>().single().text!! }
      // The reply must contain the file path on the line after "Context:" and the image's MIME
      // type.
      assertTrue(reply.contains("Context:\n$source") && reply.contains("You gave me 1 image: image/png"), reply)

      // The test expects the caret's zero-based logical line to equal the 3 given in this
      // reference.
      chat.handleEvent(TrajectoryEvent.QueryBox(QueryBoxEvent.OpenReference(CodeSnippetReference(source.toString(), 3))))
      val editors = FileEditorManager.getInstance(project)
      // The caret moves once the editor is open.
      until { editors.selectedTextEditor?.caretModel?.logicalPosition?.line == 3 }
      // Main.kt must be the only open file, so the reference opened nothing else.
      assertEquals(source, editors.openFiles.single().toNioPath())
      assertEquals(3, editors.selectedTextEditor!!.caretModel.logicalPosition.line)
      // A click on an image chip opens the image.
      chat.handleEvent(TrajectoryEvent.OpenImageAttachmentPreview(png))
      until { editors.openFiles.any { it.toNioPath() == png } }
    } finally {
      System.setErr(stderr)
      project.dispose()
    }
  }
}
