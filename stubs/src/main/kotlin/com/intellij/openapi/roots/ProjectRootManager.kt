// Stand-in for the IDE platform's project roots: the project folder is the one content root.
package com.intellij.openapi.roots

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile

class ProjectRootManager(private val project: Project) {
  val contentRoots: Array<VirtualFile>
    get() = listOfNotNull(project.basePath?.let { LocalFileSystem.getInstance().findFileByPath(it) }).toTypedArray()

  companion object {
    @JvmStatic fun getInstance(project: Project) = ProjectRootManager(project)
  }
}
