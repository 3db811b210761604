// Stand-in for the IDE platform's project VCS log: ready at once when the project folder is in a git work tree.
package com.intellij.vcs.log.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.ProjectLevelVcsManager
import com.intellij.vcs.log.data.VcsLogData

class VcsProjectLog(private val project: Project) {
  val dataManager: VcsLogData?
    get() = ProjectLevelVcsManager.getInstance(project).getAllVcsRoots().takeIf { it.isNotEmpty() }?.let { roots -> VcsLogData(roots.map { it.path }) }

  companion object {
    @JvmStatic fun getInstance(project: Project) = VcsProjectLog(project)

    suspend fun awaitLogIsReady(project: Project): VcsProjectLog? = getInstance(project).takeIf { it.dataManager != null }
  }
}
