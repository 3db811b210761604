package com.android.studio.ml.vcs

import com.android.tools.idea.studiobot.DiffInfo
import com.android.tools.idea.studiobot.FileChange
import com.github.difflib.DiffUtils
import com.github.difflib.UnifiedDiffUtils
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.google.studiobot.agentsdk.permissions.AiExcludeService
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.changes.CurrentContentRevision
import com.intellij.vcs.commit.CommitWorkflowUi
import java.nio.file.Files
import java.nio.file.Path

/** Turns VCS changes into the assistant's [FileChange]s: the file's text before and after and their unified diff. */
@Service(Service.Level.PROJECT)
class CodeChangeService(private val project: Project) {
  /** The changes and unversioned files ticked in the commit panel; unversioned files count as new. */
  fun getIncludedFileChanges(ui: CommitWorkflowUi): List<FileChange> =
    fromChanges(ui.includedChanges) +
      ui.includedUnversionedFiles.map { file -> fileChange(Path.of(file.path), null, runCatching { Files.readString(Path.of(file.path)) }.getOrNull()) }

  /** The changes ticked in the commit panel; unversioned files ticked there count as added files. */
  fun getChanges(ui: CommitWorkflowUi): List<Change> =
    ui.includedChanges + ui.includedUnversionedFiles.map { Change(null, CurrentContentRevision(it)) }

  /** [getChanges] without the files that `.aiexclude` files keep from the model. */
  fun getAllowedChanges(ui: CommitWorkflowUi): List<Change> =
    getChanges(ui).filter { change ->
      val path = (change.afterRevision ?: change.beforeRevision)!!.file.path
      AiExcludeService.getInstance(project).getExclusionStatus(Path.of(path), false) == AiExcludeService.ExclusionStatus.NOT_EXCLUDED
    }

  fun fromChanges(changes: Collection<Change>): List<FileChange> =
    changes.map { change ->
      val path = (change.afterRevision ?: change.beforeRevision)!!.file.path
      fileChange(Path.of(path), change.beforeRevision?.content, change.afterRevision?.content.takeIf { change.afterRevision != null })
    }

  private fun fileChange(path: Path, before: String?, after: String?): FileChange {
    val name = project.basePath?.let { runCatching { Path.of(it).relativize(path).toString() }.getOrNull() } ?: path.toString()
    val oldLines = before?.lines().orEmpty()
    val newLines = after?.lines().orEmpty()
    val patch = DiffUtils.diff(oldLines, newLines)
    val diff = UnifiedDiffUtils.generateUnifiedDiff("a/$name", "b/$name", oldLines, patch, 3).joinToString("\n")
    val deltas = patch.deltas
    return FileChange(
      trajectoryId = "",
      path = path,
      virtualFile = com.intellij.openapi.vfs.LocalFileSystem.getInstance().findFileByNioFile(path),
      diffInfo = DiffInfo(diff, deltas.sumOf { it.target.size() }, deltas.sumOf { it.source.size() }, before, after),
      isNewFile = before == null,
      isDeletion = after == null,
    )
  }

  companion object {
    fun getInstance(project: Project): CodeChangeService = project.service()
  }
}
