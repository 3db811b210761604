/*
 * Tests the change review's editor tab. reviewed builds a two-file git change, runs the commit
 * panel's review action and waits for the session manager to open the .changereview file in a
 * ChangeReviewFileEditor. It then draws the editor's view model with ChangeReview into an
 * ImageComposeScene. Each test drives the view model's navigation, comment or fix controller and
 * polls with awaitUntil, which renders the scene on the Swing thread once it exists. Every test
 * calls reviewed first, and close skips whatever was never set.
 */
package com.google.tools.aiplugin.editor.changereview.editor

import androidx.compose.ui.ImageComposeScene
import com.google.aiplugin.agents.AgentNotificationService
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.tools.aiplugin.editor.changereview.ChangeReviewBundle
import com.google.tools.aiplugin.editor.changereview.agent.ChangeReviewAgentMode
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.ChangeReviewDocumentMutator
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.ChangeReviewViewModel
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.CommentAnchor
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.CommentAuthor
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.CommentThreadStatus
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.ContentPaneModel
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.DocumentSuggestionUpdate
import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewSessionManager
import com.google.tools.aiplugin.editor.changereview.session.FixState
import com.google.tools.aiplugin.editor.changereview.session.ReviewGenerationProgress
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.impl.EditorTabTitleProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.EditorNotificationPanel
import com.intellij.ui.EditorNotifications
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.SwingUtilities
import kotlin.io.path.createDirectories
import kotlin.io.path.listDirectoryEntries
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.StandInIde

/** The change review's editor tab as the plug-in opens it for a review of pending changes in the stand-in IDE. */
class ChangeReviewEditorTest {
  @TempDir lateinit var dir: Path
  /**
   * These are set by reviewed, and close checks each one before using it.
   */
  private lateinit var project: Project
  private lateinit var file: VirtualFile
  private lateinit var editor: ChangeReviewFileEditor
  private lateinit var scene: ImageComposeScene

  private fun git(folder: Path, vararg args: String) {
    val process = ProcessBuilder(listOf("git", "-c", "user.name=t", "-c", "user.email=t@t") + args).directory(folder.toFile()).inheritIO().start()
    check(process.waitFor() == 0) { "git ${args.toList()} failed" }
  }

  /**
   * The deadline is thirty seconds, and the scene is rendered only once reviewed has built it,
   * since the earlier waits run before it exists.
   */
  private fun awaitUntil(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!condition()) {
      check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
      if (::scene.isInitialized) SwingUtilities.invokeAndWait { scene.render() }
      Thread.sleep(20)
    }
  }

  /** A repository with A.kt and B.kt changed, reviewed by the commit panel's action; the review's editor open and drawn. */
  private fun reviewed(): ChangeReviewViewModel {
    // These properties are read when the IDE starts, so they are set before the project opens.
    System.setProperty("idea.system.path", dir.resolve("system").toString())
    System.setProperty("idea.config.path", dir.resolve("config").toString())
    System.setProperty("standin.model.delayMs", "1")
    val folder = dir.resolve("app").createDirectories()
    git(folder, "init", "-q")
    Files.writeString(folder.resolve("A.kt"), "fun a() = 1\n")
    Files.writeString(folder.resolve("B.kt"), "class B {\n  val x = 2\n}\n")
    git(folder, "add", ".")
    git(folder, "commit", "-q", "-m", "first")
    // A.kt gains a function and B.kt's x goes from 2 to 3, so the review sees two changed files.
    Files.writeString(folder.resolve("A.kt"), "fun a() = 1\n\nfun twice(n: Int) = n * 2\n")
    Files.writeString(folder.resolve("B.kt"), "class B {\n  val x = 3\n}\n")
    val (opened, startup) = StandInIde.openProject(folder)
    project = opened
    // Project startup must finish before the action is performed.
    runBlocking { startup.join() }
    assertTrue(StandInIde.perform(project, "RunChangeReviewForPendingChangesAction"))
    val reviews = ProjectUtil.getProjectDataPath(project, ChangeReviewSessionManager.CHANGE_REVIEW_DIRECTORY)
    awaitUntil("the review file") { reviews.listDirectoryEntries("*.changereview").isNotEmpty() }
    // single() requires that the action wrote exactly one review file.
    file = LocalFileSystem.getInstance().findFileByNioFile(reviews.listDirectoryEntries("*.changereview").single())!!
    // The session manager opens the review file; the registered provider gives it the review's editor.
    awaitUntil("the review's editor") { FileEditorManager.getInstance(project).getEditors(file).isNotEmpty() }
    // The file must have exactly one editor, and the cast fails if it is not the review's.
    editor = FileEditorManager.getInstance(project).getEditors(file).single() as ChangeReviewFileEditor
    // The view model is set some time after the editor is created.
    awaitUntil("the view model") { editor.viewModel != null }
    val vm = editor.viewModel!!
    scene = ImageComposeScene(1200, 800) { ChangeReview(vm) }
    // The check must be COMPLETE and have a summary before any test uses the view model.
    awaitUntil("the check") { vm.generationProgress.value == ReviewGenerationProgress.COMPLETE && vm.changeReviewData.value?.summary != null }
    return vm
  }

  @AfterEach
  fun close() {
    // Closing can trip over a layout node that the last state change detached; the checks are done by then.
    if (::scene.isInitialized) runCatching { SwingUtilities.invokeAndWait { scene.close() } }
    if (::project.isInitialized) project.dispose()
  }

  @Test
  fun `the editor tab shows the review, walks through its themes, and flags changes made since`() {
    val vm = reviewed()
    // The title comes from the first registered EditorTabTitleProvider that gives one for this
    // file.
    assertEquals(ChangeReviewBundle.message("change.review.file.tab.title"), EditorTabTitleProvider.EP_NAME.extensionList.firstNotNullOf { it.getEditorTabTitle(project, file) })
    // The check's conversation is the active one: the progress view's preview and the toolbar's conversation button show it.
    awaitUntil("the check's conversation") { vm.activeConversation.value != null }
    awaitUntil("the walkthrough to be runnable") { vm.isGuidedWalkthroughRunnable.value }

    // Starts the walkthrough on the same session that the check ran in.
    vm.triggerReview(ChangeReviewAgentMode.GUIDED_WALKTHROUGH)
    val nav = vm.navigationController
    awaitUntil("the walkthrough") { vm.generationProgress.value == ReviewGenerationProgress.COMPLETE && nav.isNavigationEnabled.value }
    // The walkthrough opens on the overview, and the first selectNext moves to the first theme.
    assertTrue(nav.isOverviewSelected.value)
    nav.selectNext()
    awaitUntil("the first theme's diffs") { nav.contentPanelElements.value.any { it is ContentPaneModel.Code } }
    // The selected item is derived apart from the content pane: wait for it to be the theme's first.
    awaitUntil("the theme's first item") { nav.selectedNavigationItem.value.let { it != null && it == nav.selectedNavigationGroup.value?.codeItems?.first() } }
    // Past the last item the walk returns to the overview, and back from the overview to the last item.
    repeat(nav.flattenedVisibleNavigationItems.value.size) { nav.selectNext() }
    awaitUntil("the overview") { nav.isOverviewSelected.value }
    nav.selectPrevious()
    // Each flattened entry is a pair whose second element is the item.
    awaitUntil("the last item") { nav.selectedNavigationItem.value == nav.flattenedVisibleNavigationItems.value.last().second }

    // No banner is shown before any change to the reviewed files.
    assertTrue(EditorNotifications.getInstance(project).collect(file, editor).isEmpty())
    // Editing A.kt after the review (n * 2 becomes n * 3) makes the review out of date.
    Files.writeString(Path.of(project.basePath!!, "A.kt"), "fun a() = 1\n\nfun twice(n: Int) = n * 3\n")
    awaitUntil("the out-of-date banner") { vm.showOutOfDateBanner.value }
    val banner = EditorNotifications.getInstance(project).collect(file, editor).single() as EditorNotificationPanel
    assertEquals(ChangeReviewBundle.message("change.review.out.of.date.banner"), banner.text)
    vm.dismissBanner()
    // Once dismissed, the banner no longer appears among the editor's notifications.
    assertTrue(EditorNotifications.getInstance(project).collect(file, editor).isEmpty())
  }

  @Test
  fun `a comment on a suggestion card gets the agent's reply and can be resolved and reopened`() {
    val vm = reviewed()
    val suggestion = vm.changeReviewData.value!!.summary!!.suggestions.first()
    val comments = vm.commentController
    // The thread is anchored to the suggestion's recommended fix and opens with the user's
    // question.
    comments.createCardThread(suggestion.id, CommentAnchor.TargetType.RECOMMENDED_FIX, "Why does this matter?")
    // singleOrNull allows for no thread at all yet, and an OPEN status marks the agent's reply as
    // arrived.
    awaitUntil("the agent's reply") { comments.commentThreads.value.singleOrNull()?.status == CommentThreadStatus.OPEN }
    val thread = comments.commentThreads.value.single()
    // There are exactly two comments: the user's question, then the agent's reply.
    assertEquals(listOf(CommentAuthor.USER, CommentAuthor.AGENT), thread.comments.map { it.author })
    // The reply must not be the fallback text used for a failed reply.
    assertNotEquals(ChangeReviewBundle.message("change.review.comments.error.fallback"), thread.comments.last().text)
    // The reply came through the comment agent's tool (the stand-in model fills it from the prompt, which names the
    // card), not from the model's closing text about the tool's result.
    val reply = thread.comments.last().text
    assertTrue(reply.contains(suggestion.id) && !reply.startsWith("The tool"), reply)

    // Resolving and reopening each change the status that the comment controller reports.
    comments.resolveThread(thread.id)
    awaitUntil("the thread resolved") { comments.commentThreads.value.single().status == CommentThreadStatus.RESOLVED }
    comments.reopenThread(thread.id)
    awaitUntil("the thread reopened") { comments.commentThreads.value.single().status == CommentThreadStatus.OPEN }
  }

  @Test
  fun `selected suggestions go to one chat conversation as a numbered prompt, and fail when it cannot take them`() {
    val vm = reviewed()
    // The session has already loaded, so getCompleted gives its state directly.
    val state = editor.session.getCompleted()!!.state.value
    // Adds a second suggestion to the review data, so that two fixes are sent.
    state.setChangeReviewData { data ->
      ChangeReviewDocumentMutator.updateDocumentSuggestions(data!!, listOf(DocumentSuggestionUpdate("Name the constant", "3 is magic.", "Make 3 a named constant.")))
    }
    awaitUntil("the second suggestion") { vm.changeReviewData.value!!.summary!!.suggestions.size == 2 }
    val suggestions = vm.changeReviewData.value!!.summary!!.suggestions
    // Every suggestion is marked SELECTED before sending.
    suggestions.forEach { vm.fixController.updateFixState(it.id, FixState.SELECTED) }
    // Waits for the sending job to finish.
    runBlocking { vm.fixController.sendSelectedFixes().join() }

    // Every sent suggestion must end up SENT_TO_AGENT.
    awaitUntil("the fixes sent") { vm.fixController.suggestionFixStates.value == suggestions.associate { it.id to FixState.SENT_TO_AGENT } }
    val conversationId = state.fixConversationId.value!!
    // The notification service shows the fix conversation to the user.
    assertEquals(conversationId, AgentNotificationService.getInstance(project)!!.shownConversationId)
    val conversation = ConversationManager.getInstance(project).getConversation(conversationId)!!
    awaitUntil("the prompt in the conversation") { conversation.state.value.trajectory.steps.any { it is UserQueryStep } }
    val prompt = conversation.state.value.trajectory.steps.filterIsInstance<UserQueryStep>().first().text
    // The prompt's heading counts the fixes, here 2.
    assertTrue(prompt.startsWith("Please apply the following 2 fixes:"), prompt)
    // Fixes are numbered from 1, each with its suggestion's summary as its heading.
    suggestions.forEachIndexed { i, it -> assertTrue(prompt.contains("### Fix ${i + 1}: ${it.summary}"), prompt) }

    // A fix conversation that was closed can take no more prompts: the fixes sent to it fail.
    runBlocking { conversation.shutdown(save = false) }
    // Only the last suggestion is selected again.
    vm.fixController.updateFixState(suggestions.last().id, FixState.SELECTED)
    runBlocking { vm.fixController.sendSelectedFixes().join() }
    awaitUntil("the last fix failed") { vm.fixController.suggestionFixStates.value[suggestions.last().id] == FixState.FAILED }
    // The first suggestion keeps its earlier SENT_TO_AGENT state, so only the fix that was sent
    // again fails.
    assertEquals(FixState.SENT_TO_AGENT, vm.fixController.suggestionFixStates.value[suggestions.first().id])
  }
}
