// Stand-in for the IDE platform's Project and ProjectUtil: a project folder with its own service container.
package com.intellij.openapi.project

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.ComponentManager
import java.nio.file.Path

interface Project : ComponentManager, com.intellij.openapi.util.UserDataHolder {
  val name: String
  val basePath: String?
  val locationHash: String
}

object ProjectUtil {
  @JvmStatic
  fun guessProjectDir(project: Project): com.intellij.openapi.vfs.VirtualFile? =
    project.basePath?.let { com.intellij.openapi.vfs.LocalFileSystem.getInstance().findFileByPath(it) }

  /** One folder per project under the system directory; the folder is created when first asked. */
  @JvmStatic
  fun getProjectDataPath(project: Project, dataDirName: String): Path =
    PathManager.getSystemDir().resolve("projects").resolve(project.locationHash).resolve(dataDirName).also {
      it.toFile().mkdirs()
    }
}
