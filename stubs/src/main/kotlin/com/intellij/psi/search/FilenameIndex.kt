// Stand-in for the IDE platform's file-name index and search scopes: a plain walk of the project folder (.git and .idea left out).
package com.intellij.psi.search

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Processor
import com.intellij.util.indexing.IdFilter
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name

abstract class GlobalSearchScope(val project: Project?) {
  abstract fun contains(file: VirtualFile): Boolean

  /** The folder the scope's files lie under. */
  abstract val root: String?

  companion object {
    @JvmStatic fun projectScope(project: Project): GlobalSearchScope = DirectoryScope(project, project.basePath)
  }
}

class DirectoryScope(project: Project?, override val root: String?) : GlobalSearchScope(project) {
  override fun contains(file: VirtualFile) = root != null && FileUtil.isAncestor(root, file.path, true)
}

object GlobalSearchScopesCore {
  /**
   * withSubdirectories is ignored here, so every file under the directory at any depth is in the
   * scope; in the platform, false keeps only the directory's direct children.
   */
  @JvmStatic fun directoryScope(project: Project, directory: VirtualFile, withSubdirectories: Boolean): GlobalSearchScope = DirectoryScope(project, directory.path)
}

object FilenameIndex {
  internal fun files(scope: GlobalSearchScope): List<Path> {
    val root = scope.root?.let { Path.of(it) }?.takeIf { Files.isDirectory(it) } ?: return emptyList()
    return Files.walk(root).use { paths ->
      paths.filter { p -> p != root && root.relativize(p).none { it.name == ".git" || it.name == ".idea" } }.toList()
    }
  }

  @JvmStatic
  fun getVirtualFilesByName(name: String, scope: GlobalSearchScope): Collection<VirtualFile> =
    files(scope).filter { it.name == name }.mapNotNull { LocalFileSystem.getInstance().findFileByNioFile(it) }

  @JvmStatic
  fun processAllFileNames(processor: Processor<in String>, scope: GlobalSearchScope, filter: IdFilter?): Boolean =
    files(scope).map { it.name }.distinct().all { processor.process(it) }
}
