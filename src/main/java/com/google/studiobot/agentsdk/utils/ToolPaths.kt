package com.google.studiobot.agentsdk.utils

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem
import java.io.IOException

// The tools' path helpers: findVirtualFile in the form ReplacementChunkHandler calls it (a blank path allowed),
// beside PathUtils.kt's fuller one.

/** The file at this path or URL, or null. */
fun String.findVirtualFile(): VirtualFile? = findVirtualFile(this)

/** The file at [pathOrUrl] in [fileSystem]; a blank path is an error unless [allowEmpty], then it finds nothing. */
fun findVirtualFile(pathOrUrl: String, fileSystem: VirtualFileSystem = LocalFileSystem.getInstance(), allowEmpty: Boolean = false): VirtualFile? {
  if (pathOrUrl.isBlank()) return if (allowEmpty) null else throw IOException("empty path")
  return fileSystem.findFileByPath(FileUtil.toSystemIndependentName(pathOrUrl.removePrefix("file://")))
}

/** Paths relative to the project's folder, as the tools show them; files outside it keep their absolute path. */
class ProjectRelativePathCalculator(private val project: Project) {
  fun getRelativePath(file: VirtualFile): String {
    val base = project.basePath?.let(FileUtil::toSystemIndependentName) ?: return file.path
    val path = FileUtil.toSystemIndependentName(file.path)
    return if (FileUtil.isAncestor(base, path, true)) path.removePrefix("$base/") else path
  }
}
