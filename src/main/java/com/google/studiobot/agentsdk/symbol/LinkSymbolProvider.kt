package com.google.studiobot.agentsdk.symbol

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.extension
import kotlin.io.path.name
import kotlin.io.path.nameWithoutExtension

/** The kind of symbol a link names. */
enum class SymbolType {
  CLASS,
  METHOD,
  FIELD,
  UNKNOWN,
}

/** Resolves the symbols that links in the agent's answers name (`com.example.Foo`, `Foo#bar`, `Foo.bar`). */
object LinkSymbolProvider {
  private val SOURCE_EXTENSIONS = setOf("kt", "java")

  /**
   * The source files declaring the class that [symbol] names (for a method or field, the class before its last `.`
   * or `#`). Files outside the project are searched too when [includeNonProjectItems] is set; the project folder is
   * all there is to search here.
   */
  fun getSymbols(project: Project, symbol: String, includeNonProjectItems: Boolean, type: SymbolType): List<PsiElement> {
    val parts = symbol.split('.', '#').filter { it.isNotBlank() }
    val className =
      when (type) {
        SymbolType.METHOD, SymbolType.FIELD -> parts.dropLast(1).lastOrNull()
        else -> parts.lastOrNull()
      } ?: return emptyList()
    val root = project.basePath?.let { Path.of(it) }?.takeIf { Files.isDirectory(it) } ?: return emptyList()
    val files =
      Files.walk(root).use { paths ->
        paths
          .filter { path -> root.relativize(path).none { it.name.startsWith(".") || it.name == "build" } }
          .filter { it.extension in SOURCE_EXTENSIONS && it.nameWithoutExtension == className }
          .toList()
      }
    return files.mapNotNull { LocalFileSystem.getInstance().findFileByNioFile(it)?.let(PsiManager.getInstance(project)::findFile) }
  }
}
