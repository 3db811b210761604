// Stand-in for the IDE platform's ProjectFileIndex: the project folder is the one content root.
package com.intellij.openapi.roots

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.vfs.VirtualFile

class ProjectFileIndex private constructor(private val project: Project) {
  fun getContentRootForFile(file: VirtualFile): VirtualFile? =
    ProjectUtil.guessProjectDir(project)?.takeIf { file.toNioPath().startsWith(it.toNioPath()) }

  companion object {
    @JvmStatic fun getInstance(project: Project): ProjectFileIndex = ProjectFileIndex(project)
  }
}
