// Stand-in for the IDE platform's find-in-files model and search: a plain scan of the project folder's text files.
package com.intellij.find

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiManager
import com.intellij.psi.search.DirectoryScope
import com.intellij.psi.search.FilenameIndex
import com.intellij.usageView.UsageInfo
import com.intellij.util.Processor
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.util.regex.Pattern

class FindModel {
  var stringToFind: String = ""
  var isRegularExpressions = false
  var isCaseSensitive = false
  var directoryName: String? = null
  var isWithSubdirectories = true
  var isProjectScope = true
  var fileFilter: String? = null
}

object FindInProjectUtil {
  /** Hands each match of [model] in the text files of its folder (or the project) to [processor] until it says stop. */
  @JvmStatic
  fun findUsages(model: FindModel, project: Project, processor: Processor<UsageInfo>) {
    val root = model.directoryName?.takeIf { it.isNotEmpty() } ?: project.basePath
    val flags = if (model.isCaseSensitive) 0 else Pattern.CASE_INSENSITIVE
    val pattern = Pattern.compile(model.stringToFind, flags or if (model.isRegularExpressions) Pattern.MULTILINE else Pattern.LITERAL)
    val masks = model.fileFilter?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.map { FileSystems.getDefault().getPathMatcher("glob:$it") }.orEmpty()
    for (path in FilenameIndex.files(DirectoryScope(project, root))) {
      if (!Files.isRegularFile(path) || (masks.isNotEmpty() && masks.none { it.matches(path.fileName) })) continue
      val bytes = Files.readAllBytes(path)
      if (bytes.take(1024).any { it == 0.toByte() }) continue
      val psi = LocalFileSystem.getInstance().findFileByNioFile(path)?.let { PsiManager.getInstance(project).findFile(it) } ?: continue
      val matcher = pattern.matcher(String(bytes))
      while (matcher.find()) if (!processor.process(UsageInfo(psi, matcher.start(), matcher.end()))) return
    }
  }
}
