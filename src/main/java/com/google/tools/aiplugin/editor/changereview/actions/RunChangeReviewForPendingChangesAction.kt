/*
 * Action in the commit workflow that starts a change review session for the included changes and
 * unversioned files. update sets visibility from the feature flag and enablement from the project
 * and the included items; actionPerformed passes a PendingChangesTracker flow to the project's
 * ChangeReviewSessionManager, and runReview does the same for a suspend supplier of changes.
 */
package com.google.tools.aiplugin.editor.changereview.actions

import com.android.studio.ml.ChangeReviewEvent.EntryPoint
import com.android.studio.ml.bot.StudioBotFlags
import com.android.tools.idea.studiobot.FileChange
import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewSessionManager
import com.google.tools.aiplugin.editor.changereview.session.FileChangesAndContents
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.VcsDataKeys
import com.intellij.vcs.commit.CommitWorkflowUi
import kotlinx.coroutines.flow.flow

/**
 * Runs a [ChangeReviewSession] for the changes included in the commit workflow.
 */
class RunChangeReviewForPendingChangesAction : AnAction() {

  /**
   * BGT runs update off the UI thread, where it reads the flag and the workflow's included items.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    super.update(e)

    // With the flag off, the action is hidden as well as disabled; past this point it stays
    // visible and only enablement changes.
    if (!StudioBotFlags.getInstance().isChangeReviewAgentEnabled) {
      e.presentation.isEnabledAndVisible = false
      return
    }
    e.presentation.isVisible = true
    val project = e.project
    if (project == null) {
      e.presentation.isEnabled = false
      return
    }
    val workflowUi = e.getData(VcsDataKeys.COMMIT_WORKFLOW_UI)
    // Enabled when at least one change or unversioned file is included; a missing workflow UI
    // makes both checks false.
    e.presentation.isEnabled =
      workflowUi?.includedChanges?.isNotEmpty() == true ||
        workflowUi?.includedUnversionedFiles?.isNotEmpty() == true
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val workflowUi = e.getData(VcsDataKeys.COMMIT_WORKFLOW_UI) ?: return

    val pendingChangesTracker = PendingChangesTracker(project, workflowUi)
    ChangeReviewSessionManager.getInstance(project)
      .createSession(EntryPoint.PENDING_CHANGES, pendingChangesTracker.flow)
  }

  companion object {
    /**
     * Starts a change review session for the file changes returned by [fileChangesGetter].
     */
    fun runReview(
      project: Project,
      entryPoint: EntryPoint,
      fileChangesGetter: suspend () -> List<FileChange>) {
      ChangeReviewSessionManager.getInstance(project)
        .createSession(
          entryPoint,
          flow {
            // The supplier runs only when the flow is collected, and each collection emits one
            // value; changes without new content stay in the list but are left out of the
            // path-to-content map.
            val fileChanges = fileChangesGetter()
            emit(FileChangesAndContents(
              fileChanges,
              fileChanges.mapNotNull { fileChange ->
                fileChange.newContent?.let { newContent -> fileChange.path to newContent }
              }.toMap()
            ))
          }
        )
    }
  }
}
