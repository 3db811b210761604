// Stand-in for the IDE platform's VCS log data: the getter of a commit's details and the storage of commit ids (read with `git rev-list`).
package com.intellij.vcs.log.data

import com.intellij.openapi.vcs.git
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.vcs.log.CommitId
import com.intellij.vcs.log.Hash
import com.intellij.vcs.log.VcsFullCommitDetails
import com.intellij.vcs.log.readCommit
import java.util.function.Predicate

class CommitDetailsGetter

/** The commits of the roots, newest first; iteration stops when the predicate returns false. */
class VcsLogStorage(private val roots: List<VirtualFile>) {
  fun iterateCommits(consumer: Predicate<in CommitId>) {
    for (root in roots) {
      for (hash in git(root.toNioPath(), "rev-list", "HEAD").orEmpty().lines().filter { it.isNotBlank() }) {
        if (!consumer.test(CommitId(Hash(hash), root))) return
      }
    }
  }
}

class VcsLogData(roots: List<VirtualFile> = emptyList()) {
  val commitDetailsGetter = CommitDetailsGetter()
  val storage = VcsLogStorage(roots)
}

object AbstractDataGetter {
  @JvmStatic
  fun getCommitDetails(getter: CommitDetailsGetter, hash: Hash, root: VirtualFile): VcsFullCommitDetails? = readCommit(root.toNioPath(), hash)
}
