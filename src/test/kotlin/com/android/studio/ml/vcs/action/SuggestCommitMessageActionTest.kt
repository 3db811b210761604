/*
 * Tests the commit dialog's suggest action on a git repository with staged changes. The action
 * runs on the EDT through StandInIde.perform. While a run is in progress, the project's user data
 * under SuggestCommitMessageAction.KEY holds its job; the key is cleared when the run ends or is
 * cancelled. A first click writes a message from the staged diff into the commit message field,
 * and a second click during a run cancels it. With the model provider Unavailable, a click shows
 * NoFastModelAssignedDialog and opens the Model Assignment settings.
 */
package com.android.studio.ml.vcs.action

import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelApiProviderState
import com.intellij.openapi.application.EDT
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.vcs.commit.StandInCommitWorkflowUi
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.StandInIde
import standin.StandInModelProvider

/** The commit dialog's action, as plugin.xml registers it, on a git repository with staged changes. */
class SuggestCommitMessageActionTest {
  @TempDir lateinit var dir: Path

  private fun git(repo: Path, vararg args: String) =
    assertEquals(0, ProcessBuilder(listOf("git", "-c", "user.name=T", "-c", "user.email=t@example.com") + args).directory(repo.toFile()).start().waitFor())

  @Test
  fun `the message is written from the staged diff, a second click cancels, and without a Fast model the dialog shows`(): Unit = runBlocking {
    System.setProperty("idea.system.path", dir.resolve("system").toString())
    val repo = dir.resolve("repo").createDirectories()
    git(repo, "init", "-q")
    repo.resolve("Greeting.kt").writeText("fun greet() = \"Hello\"\n")
    git(repo, "add", ".")
    git(repo, "commit", "-q", "-m", "Add greeting")
    repo.resolve("Greeting.kt").writeText("fun greet() = \"Hello, world\"\n")
    repo.resolve("Notes.md").writeText("Greets the world.\n")
    // One modified file and one new file are staged; the expected message names both, with "1
    // lines added, 1 removed" for the changed line.
    git(repo, "add", ".")
    val project = StandInIde.openProject(repo).first
    val message = StandInCommitWorkflowUi.of(project).commitMessageUi
    val click = suspend { withContext(Dispatchers.EDT) { StandInIde.perform(project, "SuggestCommitMessageAction") } }
    try {
      assertTrue(click())
      // Done only when the key is cleared and the field has text, within 10 seconds.
      withTimeout(10_000) { while (project.getUserData(SuggestCommitMessageAction.KEY) != null || message.text.isEmpty()) delay(20) }
      assertTrue(message.text.startsWith("Update Greeting.kt, Notes.md\n\n- Greeting.kt: 1 lines added, 1 removed\n- Notes.md:"), message.text)

      // Clearing the field lets the cancelled run show that it wrote nothing.
      withContext(Dispatchers.EDT) { message.setText("") }
      click()
      // The job is read between the two clicks, while the first run is still in progress.
      val job = project.getUserData(SuggestCommitMessageAction.KEY)!!.job
      click()
      assertTrue(job.isCancelled)
      assertNull(project.getUserData(SuggestCommitMessageAction.KEY))
      // Gives a cancelled run time to write a message if it still did.
      delay(500)
      assertEquals("", message.text)

      val provider = ModelApiProvider.EP_NAME.extensionList.filterIsInstance<StandInModelProvider>().single()
      // Unavailable leaves no Fast model; the finally block restores Available for the rest of the
      // suite.
      provider.state.value = ModelApiProviderState.Unavailable
      try {
        assertTrue(click())
        assertTrue(DialogWrapper.shown.last() is NoFastModelAssignedDialog)
        assertEquals("Model Assignment", ShowSettingsUtil.opened.last())
      } finally {
        provider.state.value = ModelApiProviderState.Available
      }
    } finally {
      project.dispose()
    }
  }
}
