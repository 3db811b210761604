// Stand-in for the IDE platform's VCS log data: the getter of a commit's details.
package com.intellij.vcs.log.data

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.vcs.log.Hash
import com.intellij.vcs.log.VcsFullCommitDetails
import com.intellij.vcs.log.readCommit

class CommitDetailsGetter

class VcsLogData {
  val commitDetailsGetter = CommitDetailsGetter()
}

object AbstractDataGetter {
  @JvmStatic
  fun getCommitDetails(getter: CommitDetailsGetter, hash: Hash, root: VirtualFile): VcsFullCommitDetails? = readCommit(root.toNioPath(), hash)
}
