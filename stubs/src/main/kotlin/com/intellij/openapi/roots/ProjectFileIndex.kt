// Stand-in for the IDE platform's project content index: the project folder is the one content root.
package com.intellij.openapi.roots

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile

fun interface ContentIterator {
  fun processFile(fileOrDir: VirtualFile): Boolean
}

class ProjectFileIndex(private val project: Project) {
  fun isInContent(file: VirtualFile): Boolean = project.basePath?.let { FileUtil.isAncestor(it, file.path, false) } == true

  fun getContentRootForFile(file: VirtualFile): VirtualFile? =
    if (isInContent(file)) project.basePath?.let { LocalFileSystem.getInstance().findFileByPath(it) } else null

  companion object {
    @JvmStatic fun getInstance(project: Project) = ProjectFileIndex(project)
  }
}
