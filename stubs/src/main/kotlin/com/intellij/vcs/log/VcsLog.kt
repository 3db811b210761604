// Stand-in for the IDE platform's VCS log: commit hashes and a commit's details (its changes), read with the `git` command.
package com.intellij.vcs.log

import com.intellij.openapi.components.Service
import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.changes.GitContentRevision
import com.intellij.openapi.vcs.git
import java.nio.file.Path

data class Hash(val value: String) {
  fun asString() = value
}

@Service(Service.Level.PROJECT)
class VcsLogObjectsFactory {
  /** A hash of 4 to 40 hex digits; anything else throws. */
  fun createHash(text: String): Hash {
    require(Regex("[0-9a-fA-F]{4,40}").matches(text)) { "not a hash: $text" }
    return Hash(text.lowercase())
  }
}

data class CommitId(val hash: Hash, val root: com.intellij.openapi.vfs.VirtualFile)

class VcsFullCommitDetails(val id: Hash, val fullMessage: String, val changes: Collection<Change>)

/** `git show` of [hash] in [root]: the commit's message and its changes against its first parent. */
internal fun readCommit(root: Path, hash: Hash): VcsFullCommitDetails? {
  val full = git(root, "rev-parse", "--verify", "${hash.value}^{commit}")?.trim() ?: return null
  val message = git(root, "log", "-1", "--format=%B", full).orEmpty().trim()
  val hasParent = git(root, "rev-parse", "--verify", "$full^") != null
  val changes =
    git(root, "show", "--name-status", "--format=", full).orEmpty().lines().filter { it.isNotBlank() }.map { line ->
      val status = line.substringBefore('\t')
      val file = FilePath(root.resolve(line.substringAfterLast('\t')).toString())
      Change(
        if (status.startsWith("A") || !hasParent) null else GitContentRevision(root, file, "$full^"),
        if (status.startsWith("D")) null else GitContentRevision(root, file, full),
      )
    }
  return VcsFullCommitDetails(Hash(full), message, changes)
}
