/*
 * Creates and loads Change Review sessions, each backed by a `<id>.changereview` file in the
 * project's data directory. `createSession` picks a model, reads the first batch of changes,
 * creates the file, saves the initial state, starts the agent and opens the file in the editor.
 * The session is stored on the file as a `Deferred` under `ChangeReviewSession.KEY`. `loadSession`
 * returns that stored value when it is not cancelled, and otherwise starts loading the session
 * from the file.
 */
package com.google.tools.aiplugin.editor.changereview.session

import com.android.studio.ml.ChangeReviewEvent
import com.google.studiobot.agentsdk.models.ModelId
import com.google.tools.aiplugin.editor.changereview.agent.ChangeReviewAgentMode
import com.google.tools.aiplugin.editor.changereview.settings.ChangeReviewModelSelector
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/** Manages the lifecycle of Change Review sessions. */
@Service(Service.Level.PROJECT)
class ChangeReviewSessionManager(
  internal val project: Project,
  internal val coroutineScope: CoroutineScope,
  internal val ioDispatcher: CoroutineContext,
  private val edtDispatcher: CoroutineContext,
) {

  /**
   * Default wiring runs file I/O on `Dispatchers.IO` and editor calls on the EDT; the primary
   * constructor lets callers inject other dispatchers.
   */
  constructor(
    project: Project,
    coroutineScope: CoroutineScope,
  ) : this(project, coroutineScope, Dispatchers.IO, Dispatchers.EDT)

  companion object {
    const val CHANGE_REVIEW_DIRECTORY = "change_review"

    fun getInstance(project: Project): ChangeReviewSessionManager =
      project.service<ChangeReviewSessionManager>()
  }

  /**
   * Returns the launched job at once; none of the setup below has happened when this returns.
   */
  fun createSession(
    entryPoint: ChangeReviewEvent.EntryPoint,
    fetchChanges: Flow<FileChangesAndContents>,
    sourceConversationId: String? = null,
  ): Job {
    return coroutineScope.launch {
      // A null model ends the job quietly, so no file or session is created.
      val model =
        ChangeReviewModelSelector.getInstance(project).getModelWithNotification(sourceConversationId)
          ?: return@launch
      // Only the first emission is taken; the whole flow is kept in the metadata.
      val (fileChanges, targetFileContents) = fetchChanges.first()
      val id = UUID.randomUUID().toString()
      val sessionFile = withContext(ioDispatcher) { createFile(id) }
      val session =
        ChangeReviewSessionImpl(
          initialState =
            ChangeReviewState(
              fileChanges = fileChanges,
              fixConversationId = sourceConversationId,
            ),
          metadata =
            SessionMetadata(
              sessionId = id,
              entryPoint = entryPoint,
              modelId = ModelId.getId(model.config),
              originatingChangesFlow = fetchChanges,
              sourceConversationId = sourceConversationId,
            ),
          virtualFile = sessionFile,
          targetFileContents = targetFileContents,
          project = project,
          coroutineScope = coroutineScope,
          ioDispatcher = ioDispatcher,
        )

      // The key is set before the editor opens the file, so `loadSession` returns this live
      // session through its fast path instead of reading the file.
      sessionFile.putUserData(ChangeReviewSession.KEY, CompletableDeferred(session))
      session.saveInitialStateToFile()

      // Explicitly launch the agent once the session and the file are fully set up.
      session.launchAgent(ChangeReviewAgentMode.CHECK_CHANGES, model)

      // Open the session file in the editor.
      withContext(edtDispatcher) {
        // The `true` argument asks the editor to take focus.
        FileEditorManager.getInstance(project).openFile(sessionFile, true)
      }
    }
  }

  /** A new, empty `<id>.changereview` file in the project's change review directory. */
  private fun createFile(id: String): VirtualFile {
    val path = ProjectUtil.getProjectDataPath(project, CHANGE_REVIEW_DIRECTORY).resolve("$id.changereview")
    Files.createDirectories(path.parent)
    Files.writeString(path, "")
    // Throws if the file system cannot find the file it just wrote.
    return LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)!!
  }

  /**
   * A cancelled entry on the file is treated as absent, so a failed or cancelled load can be
   * retried.
   */
  fun loadSession(virtualFile: VirtualFile): Deferred<ChangeReviewSession?> {
    // Fast path that avoids blocking.
    val deferred = virtualFile.getUserData(ChangeReviewSession.KEY)?.takeIf { it.isCancelled == false }
    if (deferred != null) {
      return deferred
    }

    // Slow path that will block.
    return synchronized(this) {
      // The entry is checked again under the lock, so two callers racing past the fast path share
      // one load instead of starting two.
      virtualFile.getUserData(ChangeReviewSession.KEY)?.takeIf { it.isCancelled == false }
        ?: coroutineScope.async {
          ChangeReviewSessionImpl.loadFromFile(
            virtualFile,
            project,
            coroutineScope,
            ioDispatcher
          )
        }.also { newDeferred ->
          virtualFile.putUserData(ChangeReviewSession.KEY, newDeferred)
        }
    }
  }
}
