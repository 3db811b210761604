package com.android.studio.ml.linkify

import com.intellij.openapi.project.Project
import java.io.File

private val PATH_LIKE = Regex("""(?<![\w/.-])[\w.-]+(?:/[\w.-]+)*\.\w{1,10}(?![\w/])""")
private val CODE_SPAN = Regex("`([^`\n]+)`")

/** The project files that a text may name, by their path relative to [basePath] (and by their bare name). */
class PathTracker(private val basePath: String?) {
  private val byName = LinkedHashMap<String, File>()

  fun trackPath(file: File) {
    val absolute = file.absoluteFile
    val relative = basePath?.let { absolute.relativeToOrNull(File(it).absoluteFile)?.invariantSeparatorsPath }
    relative?.takeIf { !it.startsWith("..") }?.let { byName[it] = absolute }
    byName.putIfAbsent(absolute.name, absolute)
  }

  /** Tracks the existing project files that [text] names by a relative path. */
  fun addPathsFromText(project: Project, text: String) {
    val base = (basePath ?: project.basePath)?.let(::File) ?: return
    PATH_LIKE.findAll(text).map { File(base, it.value) }.filter { it.isFile }.forEach(::trackPath)
  }

  /** The tracked file of [name] (a relative path or a bare name, a `:line` or `#line` suffix allowed). */
  fun resolve(name: String): File? = byName[name.substringBefore(':').substringBefore('#').trim()]
}

/**
 * The Markdown with its names of tracked files made links to them: `code spans` naming one, and with [includeBarePaths]
 * also plain words naming one. Fenced code blocks are left as they are.
 */
fun String.linkifyMarkdown(includeBarePaths: Boolean, project: Project, tracker: PathTracker): String =
  split("```").mapIndexed { index, part ->
    if (index % 2 == 1) part
    else {
      val spans = CODE_SPAN.replace(part) { m -> tracker.resolve(m.groupValues[1])?.let { "[${m.value}](${it.path})" } ?: m.value }
      if (!includeBarePaths) spans
      else spans.split(Regex("(?=\\[`)|(?<=\\))")).joinToString("") { piece ->
        if (piece.startsWith("[`")) piece
        else PATH_LIKE.replace(piece) { m -> tracker.resolve(m.value)?.let { "[${m.value}](${it.path})" } ?: m.value }
      }
    }
  }.joinToString("```")
