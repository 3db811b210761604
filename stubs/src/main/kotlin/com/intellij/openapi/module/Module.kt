// Stand-in for the IDE platform's modules: the project folder is the project's one module.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile

interface Module {
  val name: String
  val project: Project
}

/** The module of the project folder, named after the project. */
data class ProjectFolderModule(override val project: Project) : Module {
  override val name: String
    get() = project.name
}

object ModuleUtilCore {
  @JvmField val KEY_MODULE = Key<Module>("Module")

  /** The project's module for a file in the project folder; none for others (in-memory files among them). */
  @JvmStatic
  fun findModuleForFile(file: VirtualFile, project: Project): Module? =
    if (ProjectFileIndex.getInstance(project).isInContent(file)) ProjectFolderModule(project) else null
}
