package com.google.studiobot.agentsdk.utils

import com.intellij.ide.BrowserUtil
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem
import java.io.IOException

// The tools' path helpers. PathUtils.kt holds the fuller findVirtualFile and navigateToPath; it is not in the build
// yet (it needs the editor-window and navigation host API), and when it joins, these two give way to it.

/** The file at this path or URL, or null. */
fun String.findVirtualFile(): VirtualFile? = findVirtualFile(this)

/** The file at [pathOrUrl] in [fileSystem]; a blank path is an error unless [allowEmpty], then it finds nothing. */
fun findVirtualFile(pathOrUrl: String, fileSystem: VirtualFileSystem = LocalFileSystem.getInstance(), allowEmpty: Boolean = false): VirtualFile? {
  if (pathOrUrl.isBlank()) return if (allowEmpty) null else throw IOException("empty path")
  return fileSystem.findFileByPath(FileUtil.toSystemIndependentName(pathOrUrl.removePrefix("file://")))
}

/** Opens [pathOrUrl] (a web address in the browser, a file in the editor). */
fun navigateToPath(project: Project, pathOrUrl: String) {
  if (pathOrUrl.startsWith("http://") || pathOrUrl.startsWith("https://")) return BrowserUtil.browse(pathOrUrl)
  findVirtualFile(pathOrUrl.substringBefore('#'), allowEmpty = true)?.let { FileEditorManager.getInstance(project).openFile(it, true) }
}

/** Paths relative to the project's folder, as the tools show them; files outside it keep their absolute path. */
class ProjectRelativePathCalculator(private val project: Project) {
  fun getRelativePath(file: VirtualFile): String {
    val base = project.basePath?.let(FileUtil::toSystemIndependentName) ?: return file.path
    val path = FileUtil.toSystemIndependentName(file.path)
    return if (FileUtil.isAncestor(base, path, true)) path.removePrefix("$base/") else path
  }
}
