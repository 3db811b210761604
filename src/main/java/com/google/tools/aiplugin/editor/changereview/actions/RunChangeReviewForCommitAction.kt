package com.google.tools.aiplugin.editor.changereview.actions

import com.android.studio.ml.ChangeReviewEvent.EntryPoint
import com.android.studio.ml.vcs.CodeChangeService
import com.intellij.openapi.project.Project
import com.intellij.vcs.log.VcsFullCommitDetails

/** Reviews the changes of commits. */
class RunChangeReviewForCommitAction {
  companion object {
    /** Starts a review of the changes that [details] made, all of them together. */
    fun runReview(project: Project, entryPoint: EntryPoint, details: List<VcsFullCommitDetails>) {
      RunChangeReviewForPendingChangesAction.runReview(project, entryPoint) {
        CodeChangeService.getInstance(project).fromChanges(details.flatMap { it.changes })
      }
    }
  }
}
