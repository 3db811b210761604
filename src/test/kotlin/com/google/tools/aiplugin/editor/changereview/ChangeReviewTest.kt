/*
 * Runs the change review end to end in StandInIde on a real git repository; the git executable
 * must be on the PATH. repository commits A.kt and B.kt and then edits both, and the review starts
 * either from the commit panel action or from the chat's /review command. Results are read back
 * from the .changereview file that the session manager writes under the project's data path. saved
 * polls that file until its persisted progress and mode match, so the checks look at what was
 * written to disk. The settings test works instead through the configurable's Swing components,
 * checking the properties file and the settings service.
 */
package com.google.tools.aiplugin.editor.changereview

import com.google.studiobot.agentsdk.conversations.Conversation
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.conversations.ConversationStatus
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelApiProviderState
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.Severity
import com.google.studiobot.agentsdk.trajectory.UserLogStep
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.tools.aiplugin.editor.changereview.agent.ChangeReviewAgentMode
import com.google.tools.aiplugin.editor.changereview.model.ChangeReviewData
import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewSession
import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewSessionManager
import com.google.tools.aiplugin.editor.changereview.session.PersistedData
import com.google.tools.aiplugin.editor.changereview.session.ReviewGenerationProgress
import com.google.tools.aiplugin.editor.changereview.settings.ChangeReviewModelSelector
import com.google.tools.aiplugin.editor.changereview.settings.ChangeReviewSettings
import com.google.tools.aiplugin.editor.changereview.model.Importance
import com.intellij.notification.NotificationGroupManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.vfs.LocalFileSystem
import java.awt.Container
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JCheckBox
import javax.swing.JComboBox
import kotlin.io.path.createDirectories
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readText
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.StandInIde
import standin.StandInModelProvider

/** The change review as the plug-in runs it in the stand-in IDE, on a git repository with pending changes. */
class ChangeReviewTest {
  @TempDir lateinit var dir: Path

  /**
   * The -c options give commits a name and email without any global git setup, inheritIO shows
   * git's output in the test log, and a non-zero exit fails the test.
   */
  private fun git(folder: Path, vararg args: String) {
    val process = ProcessBuilder(listOf("git", "-c", "user.name=t", "-c", "user.email=t@t") + args).directory(folder.toFile()).inheritIO().start()
    check(process.waitFor() == 0) { "git ${args.toList()} failed" }
  }

  /** A repository with A.kt and B.kt committed, then both changed. */
  private fun repository(changed: Boolean = true): Path {
    // These properties are read when the IDE starts, so they are set before any project opens.
    System.setProperty("idea.system.path", dir.resolve("system").toString())
    System.setProperty("idea.config.path", dir.resolve("config").toString())
    System.setProperty("standin.model.delayMs", "1")
    val folder = dir.resolve("app").createDirectories()
    git(folder, "init", "-q")
    Files.writeString(folder.resolve("A.kt"), "fun a() = 1\n")
    Files.writeString(folder.resolve("B.kt"), "class B {\n  val x = 2\n}\n")
    git(folder, "add", ".")
    git(folder, "commit", "-q", "-m", "first")
    // With changed = false the working tree stays clean, which is what the settings test needs.
    if (changed) {
      // A.kt gains a function and B.kt's x goes from 2 to 3, which gives two changed files.
      Files.writeString(folder.resolve("A.kt"), "fun a() = 1\n\nfun twice(n: Int) = n * 2\n")
      Files.writeString(folder.resolve("B.kt"), "class B {\n  val x = 3\n}\n")
    }
    return folder
  }

  /**
   * Lists the review files, those ending in .changereview, in the project's review data directory.
   */
  private fun reviewFiles(project: Project) =
    ProjectUtil.getProjectDataPath(project, ChangeReviewSessionManager.CHANGE_REVIEW_DIRECTORY).listDirectoryEntries("*.changereview")

  /** The saved state of [file] once it reads [progress]. */
  private suspend fun saved(file: Path, progress: String, mode: ChangeReviewAgentMode): PersistedData =
    withTimeout(60_000) {
      while (true) {
        // The file may be missing or half-written while it is being saved, so a failed read or
        // parse becomes null and is tried again.
        val data = runCatching { PersistedData.fromJson(Json.parseToJsonElement(file.readText())) }.getOrNull()
        // Progress and mode must both match: a COMPLETE check, for example, does not end a wait
        // for the walkthrough.
        if (data?.generationProgress?.name == progress && data.changeReviewData?.mode == mode) return@withTimeout data
        delay(50)
      }
      // Never reached, because the loop ends only by returning or by the 60-second timeout.
      @Suppress("UNREACHABLE_CODE") error("")
    }

  private suspend fun session(project: Project, file: Path): ChangeReviewSession =
    ChangeReviewSessionManager.getInstance(project).loadSession(LocalFileSystem.getInstance().findFileByNioFile(file)!!).await()!!

  @Test
  fun `the commit panel action reviews both changed files, the walkthrough follows, and the saved review loads back`() = runBlocking {
    val folder = repository()
    val (project, startup) = StandInIde.openProject(folder)
    // Project startup must finish before the action can be performed.
    startup.join()
    // perform reports whether the action ran.
    assertTrue(StandInIde.perform(project, "RunChangeReviewForPendingChangesAction"))
    // Waits up to 30 seconds for the review file, and single() requires that exactly one was
    // written.
    val file = withTimeout(30_000) { while (reviewFiles(project).isEmpty()) delay(20); reviewFiles(project).single() }

    val checked = saved(file, "COMPLETE", ChangeReviewAgentMode.CHECK_CHANGES)
    // The persisted changes cover exactly the two edited files.
    assertEquals(setOf(folder.resolve("A.kt"), folder.resolve("B.kt")), checked.fileChanges.map { it.path }.toSet())
    val summary = checked.changeReviewData!!.summary!!
    assertTrue(summary.description.isNotBlank())
    assertEquals(1, summary.suggestions.size)
    assertTrue(checked.changeReviewData!!.analysis!!.isNotBlank())

    val session = session(project, file)
    // The walkthrough runs on the first available model and writes into the same review file.
    session.launchAgent(ChangeReviewAgentMode.GUIDED_WALKTHROUGH, ModelApiProvider.getAvailableModels().first())
    val walked = saved(file, "COMPLETE", ChangeReviewAgentMode.GUIDED_WALKTHROUGH).changeReviewData!!
    val theme = walked.themes.single()
    // The theme holds exactly one code element, from one of the two files, plus some text.
    val code = theme.snippetElements.filterIsInstance<ChangeReviewData.ThemeSnippetCodeElement>().single()
    assertTrue(code.path in setOf(folder.resolve("A.kt").toString(), folder.resolve("B.kt").toString()))
    assertTrue(code.chunk.lines.isNotEmpty())
    assertTrue(theme.snippetElements.any { it is ChangeReviewData.ThemeSnippetTextElement })
    project.dispose()
    // As closing the review's editor does: the session no longer hangs on the file.
    LocalFileSystem.getInstance().findFileByNioFile(file)!!.putUserData(ChangeReviewSession.KEY, null)

    // The project is reopened with the review file open, so its session has to load from disk.
    val (reopened, restart) = StandInIde.openProject(folder, listOf(file))
    restart.join()
    val restored = session(reopened, file).state.value
    assertEquals(ReviewGenerationProgress.COMPLETE, restored.generationProgress.value)
    // What loads back must equal what the walkthrough saved.
    assertEquals(walked.themes, restored.changeReviewData.value!!.themes)
    assertEquals(summary, restored.changeReviewData.value!!.summary)
    reopened.dispose()
  }

  private suspend fun Conversation.ask(text: String): String {
    // Every query first configures the conversation with the first available model and default run
    // and generation configs.
    configureWith(ModelId.getId(ModelApiProvider.getAvailableModels().first().config), RunConfig(), GenerationConfig.defaultForAgent())
    val before = state.value.trajectory.steps.size
    submitUserQuery(text, emptyList(), emptyList())
    withTimeout(10_000) { state.first {
      // The turn counts as done once the conversation is READY, has gained at least two steps (the
      // query and a reply) and has no step still running.
      it.metadata.status == ConversationStatus.READY && it.trajectory.steps.size > before + 1 &&
        it.trajectory.steps.none { step -> step.status == StepStatus.RUNNING }
    } }
    // Returns the last model response's text, or "" if it has none.
    return state.value.trajectory.steps.filterIsInstance<ModelResponseStep>().last().text.orEmpty()
  }

  @Test
  fun `review in the chat starts a review of the pending changes, and warns when there are none`() = runBlocking {
    val folder = repository()
    val (project, startup) = StandInIde.openProject(folder)
    startup.join()
    val conversation = ConversationManager.getInstance(project).createConversation()
    assertTrue(conversation.ask("/review --pending").contains("Started review in the editor."))
    val file = withTimeout(30_000) { while (reviewFiles(project).isEmpty()) delay(20); reviewFiles(project).single() }
    // The chat-started review covers both changed files.
    assertEquals(2, saved(file, "COMPLETE", ChangeReviewAgentMode.CHECK_CHANGES).fileChanges.size)

    // Committing both edits leaves nothing pending.
    git(folder, "commit", "-q", "-am", "second")
    conversation.ask("/review --pending")
    val warning = conversation.state.value.trajectory.steps.filterIsInstance<UserLogStep>().last()
    assertEquals("There are no currently edited files or pending changes to review." to Severity.WARNING, warning.message to warning.severity)
    // No second review file was written.
    assertEquals(1, reviewFiles(project).size)
    project.dispose()
  }

  @Test
  fun `the settings section keeps its two options, and without a model the selector warns`() = runBlocking {
    val folder = repository(changed = false)
    val (project, startup) = StandInIde.openProject(folder)
    startup.join()
    val page = StandInIde.configurables(project).getValue("com.android.studio.ml.editor")
    // Flattens the page breadth-first: each level is the children of the containers in the level
    // before, and the walk stops at the first empty level.
    val components = generateSequence(listOf<java.awt.Component>(page.createComponent()!!)) { level -> level.filterIsInstance<Container>().flatMap { it.components.toList() }.ifEmpty { null } }.flatten()
    // The page has exactly one checkbox and one combo box, and single() fails otherwise.
    components.filterIsInstance<JCheckBox>().single().isSelected = false
    components.filterIsInstance<JComboBox<*>>().single().selectedItem = Importance.MODERATE
    assertTrue(page.isModified())
    page.apply()
    // The properties file is read from the config path that repository() set.
    val saved = dir.resolve("config/options/properties.properties").readText()
    assertTrue("change.review.show.reviewed.chunks=false" in saved && "change.review.auto.collapse.threshold=MODERATE" in saved)
    assertEquals(Importance.MODERATE, ChangeReviewSettings.getInstance().autoCollapseDiffChunksThreshold.value)

    val provider = ModelApiProvider.EP_NAME.extensionList.filterIsInstance<StandInModelProvider>().single()
    // With the provider unavailable there is no model, so the selector returns null and shows a
    // notification.
    provider.state.value = ModelApiProviderState.Unavailable
    try {
      assertNull(ChangeReviewModelSelector.getInstance(project).getModelWithNotification(null))
      assertEquals("Change Review", NotificationGroupManager.shown.last().groupId)
    } finally {
      // The finally block makes the provider available again even if an assertion fails.
      provider.state.value = ModelApiProviderState.Available
    }
    project.dispose()
  }
}
