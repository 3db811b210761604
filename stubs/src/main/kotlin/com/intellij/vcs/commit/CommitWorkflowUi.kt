// Stand-in for the IDE platform's commit panel: the changes and unversioned files ticked for commit (all of them here).
package com.intellij.vcs.commit

import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.changes.ChangeListManager

interface CommitWorkflowUi {
  val includedChanges: List<Change>
  val includedUnversionedFiles: List<FilePath>
}

/** The stand-in IDE's commit panel: every pending change and unversioned file is included. */
class StandInCommitWorkflowUi(private val project: Project) : CommitWorkflowUi {
  override val includedChanges: List<Change>
    get() = ChangeListManager.getInstance(project).allChanges.toList()

  override val includedUnversionedFiles: List<FilePath>
    get() = ChangeListManager.getInstance(project).unversionedFilesPaths
}
