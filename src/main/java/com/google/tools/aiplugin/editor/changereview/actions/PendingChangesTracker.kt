/*
 * Polls the commit panel's included file changes on the IO dispatcher. It emits them paired with
 * their new contents, and only when they differ from the last emission.
 */
package com.google.tools.aiplugin.editor.changereview.actions

import com.android.studio.ml.vcs.CodeChangeService
import com.google.tools.aiplugin.editor.changereview.session.FileChangesAndContents
import com.intellij.openapi.project.Project
import com.intellij.vcs.commit.CommitWorkflowUi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/** The changes included in the commit panel, emitted again whenever they change (checked every [pollMillis]). */
class PendingChangesTracker(private val project: Project, private val ui: CommitWorkflowUi, private val pollMillis: Long = 2_000) {
  /**
   * Cold and endless: every collector gets its own loop, stopped only by cancellation, and
   * distinctUntilChanged drops polls equal to the last one by FileChangesAndContents equality.
   */
  val flow: Flow<FileChangesAndContents> =
    flow {
        while (true) {
          val fileChanges = CodeChangeService.getInstance(project).getIncludedFileChanges(ui)
          // Changes whose newContent is null stay in the list but get no entry in the
          // path-to-content map.
          emit(FileChangesAndContents(fileChanges, fileChanges.mapNotNull { change -> change.newContent?.let { change.path to it } }.toMap()))
          delay(pollMillis)
        }
      }
      .distinctUntilChanged()
      .flowOn(Dispatchers.IO)
}
