// Stand-in for the IDE platform's VCS changes: the pending changes of the project folder, read with the `git` command.
package com.intellij.openapi.vcs.changes

import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vcs.git
import java.nio.file.Files
import java.nio.file.Path

interface ContentRevision {
  val content: String?
  val file: FilePath
}

/** A file's text at a git revision (`git show REV:path`), or on disk when [revision] is null. */
class GitContentRevision(private val root: Path, override val file: FilePath, private val revision: String?) : ContentRevision {
  override val content: String?
    get() =
      if (revision == null) runCatching { Files.readString(Path.of(file.path)) }.getOrNull()
      else git(root, "show", "$revision:${root.relativize(Path.of(file.path))}")
}

/** A file's text on disk. */
class CurrentContentRevision(override val file: FilePath) : ContentRevision {
  override val content: String?
    get() = runCatching { Files.readString(Path.of(file.path)) }.getOrNull()
}

class Change(val beforeRevision: ContentRevision?, val afterRevision: ContentRevision?) {
  val virtualFile
    get() = afterRevision?.file?.virtualFile
}

/** The project's pending changes: `git status` against HEAD, tracked files only. */
class ChangeListManager(private val project: Project) {
  val allChanges: Collection<Change>
    get() = changes(Path.of(project.basePath!!))

  /** Files that git does not track (`??` in `git status`). */
  val unversionedFilesPaths: List<FilePath>
    get() = status(Path.of(project.basePath!!)).filter { it.first == "??" }.map { FilePath(Path.of(project.basePath!!).resolve(it.second).toString()) }

  companion object {
    @JvmStatic fun getInstance(project: Project) = ChangeListManager(project)

    fun status(root: Path): List<Pair<String, String>> =
      git(root, "status", "--porcelain=v1", "-z", "--untracked-files=all")
        ?.split('\u0000')
        ?.filter { it.length > 3 }
        ?.map { it.substring(0, 2) to it.substring(3) }
        .orEmpty()

    fun changes(root: Path): List<Change> {
      val hasHead = git(root, "rev-parse", "--verify", "HEAD") != null
      return status(root).filter { it.first != "??" }.map { (code, relative) ->
        val file = FilePath(root.resolve(relative).toString())
        val added = 'A' in code || !hasHead
        val deleted = 'D' in code
        Change(if (added) null else GitContentRevision(root, file, "HEAD"), if (deleted) null else GitContentRevision(root, file, null))
      }
    }
  }
}
