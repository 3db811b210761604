package com.google.aiplugin.agents.tools.search

import com.google.studiobot.agentsdk.permissions.AiExcludeService
import com.google.studiobot.agentsdk.permissions.PermissionChecker
import com.google.studiobot.agentsdk.permissions.isBlocked
import com.google.studiobot.agentsdk.utils.ProjectRelativePathCalculator
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.find.FindInProjectUtil
import com.intellij.find.FindModel
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.usageView.UsageInfo
import com.intellij.util.Processor
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable

/** The telemetry key of the length of the results' JSON that a grep response held. */
const val KEY_RAW_RESULT_LENGTH = "grep_raw_result_length"

/** Characters that make a search pattern a glob or a regular expression rather than plain text. */
val REGEX_SPECIAL_CHAR_ARRAY = charArrayOf('*', '?', '[', ']', '{', '}', '(', ')', '+', '|', '^', '$', '\\')

fun isLiteral(pattern: String): Boolean = pattern.none { it in REGEX_SPECIAL_CHAR_ARRAY }

@JvmName("isLiteralText") fun String.isLiteral(): Boolean = isLiteral(this)

/** Removes control characters (but tabs) that a model may put in a pattern. */
fun String.sanitize(): String = filterNot { it.isISOControl() && it != '\t' }

/** A glob as a regular expression: `**` any path, `*` and `?` within a name, `{a,b}` either, `[...]` a class. */
fun convertGlobToRegex(glob: String): Regex {
  val out = StringBuilder()
  var i = 0
  var inBraces = false
  while (i < glob.length) {
    val c = glob[i]
    when {
      glob.startsWith("**/", i) -> { out.append("(?:.*/)?"); i += 2 }
      glob.startsWith("**", i) -> { out.append(".*"); i++ }
      c == '*' -> out.append("[^/]*")
      c == '?' -> out.append("[^/]")
      c == '{' -> { out.append("(?:"); inBraces = true }
      c == '}' && inBraces -> { out.append(")"); inBraces = false }
      c == ',' && inBraces -> out.append("|")
      c == '[' || c == ']' -> out.append(c)
      else -> out.append(Regex.escape(c.toString()))
    }
    i++
  }
  return Regex(out.toString(), RegexOption.IGNORE_CASE)
}

/** Bounds how much file text is read to count lines for one response. */
class LineCountBudget(var remainingBytes: Long = 20_000_000)

/** "N lines" for the file at [path], or null when it is no readable file or the budget is spent. */
fun getFormattedLineCount(path: String, budget: LineCountBudget): String? {
  val file = Path.of(path)
  if (!Files.isRegularFile(file)) return null
  val size = Files.size(file)
  if (size > budget.remainingBytes) return null
  budget.remainingBytes -= size
  val text = runCatching { Files.readString(file) }.getOrNull() ?: return null
  val lines = if (text.isEmpty()) 0 else text.count { it == '\n' } + if (text.endsWith('\n')) 0 else 1
  return "$lines lines"
}

@JvmName("getFormattedLineCountOfPath") fun String.getFormattedLineCount(budget: LineCountBudget): String? = getFormattedLineCount(this, budget)

fun VirtualFile?.getFormattedLineCount(budget: LineCountBudget): String? = this?.let { getFormattedLineCount(it.path, budget) }

/** One way of telling whether a file matches a find-files pattern; null leaves it to the next. */
sealed class FileMatchingStrategy {
  abstract fun matches(file: VirtualFile): Boolean?

  /** A plain name: the file's name holds it; with a slash, the path ends with it. */
  class LiteralMatchingStrategy(val query: String, val normalizedQuery: String) : FileMatchingStrategy() {
    override fun matches(file: VirtualFile): Boolean =
      if (normalizedQuery.contains('/')) file.path.endsWith("/" + normalizedQuery.trimStart('/')) || file.path == normalizedQuery
      else file.name.contains(query, ignoreCase = true)
  }

  /** The text before a glob's first wildcard must begin the name (or, with a slash, the project-relative path). */
  class LiteralPrefixRequiredStrategy(val prefix: String, private val calculator: ProjectRelativePathCalculator? = null) : FileMatchingStrategy() {
    override fun matches(file: VirtualFile): Boolean? {
      // A prefix with a slash is undecided without the project to take the relative path from.
      val target = if (prefix.contains('/')) calculator?.getRelativePath(file) ?: return null else file.name
      return if (target.startsWith(prefix.trimStart('/'), ignoreCase = true) || file.path.startsWith(prefix)) null else false
    }
  }

  /** A glob without a slash matches names. */
  class NoSlashGlobStrategy(val regex: Regex) : FileMatchingStrategy() {
    override fun matches(file: VirtualFile): Boolean? = if (regex.matches(file.name)) true else null
  }

  /** Else the glob must match the project-relative path (or the absolute one). */
  class FallbackGlobStrategy(val regex: Regex, val calculator: ProjectRelativePathCalculator) : FileMatchingStrategy() {
    override fun matches(file: VirtualFile): Boolean = regex.matches(calculator.getRelativePath(file)) || regex.matches(file.path)
  }
}

/** Hands the results so far to [monitorAction] every half second until cancelled. */
fun <T> CoroutineScope.createMonitorJob(currentResultsProvider: () -> List<T>, monitorAction: (List<T>) -> Unit): Job? =
  launch {
    while (isActive) {
      delay(500)
      monitorAction(currentResultsProvider())
    }
  }

sealed class PathValidationResult {
  data class Success(val file: VirtualFile) : PathValidationResult()

  data class Failure(val message: String, val status: ToolExecutionStatus) : PathValidationResult()
}

/** Finds [path] (absolute, or relative to the project) and checks that tools may look at it. */
fun validatePath(checker: PermissionChecker, project: Project, path: String): PathValidationResult {
  val resolved = File(path).let { if (it.isAbsolute) it else File(project.basePath ?: "", path) }
  val file =
    LocalFileSystem.getInstance().findFileByPath(resolved.path)
      ?: return PathValidationResult.Failure("path $path does not exist", ToolExecutionStatus.ERR_FILE_NOT_FOUND)
  if (AiExcludeService.getInstance(project).getExclusionStatus(file).isBlocked(checker)) {
    return PathValidationResult.Failure("path $path is excluded from AI access by .aiexclude", ToolExecutionStatus.ERROR_OCCURRED)
  }
  return PathValidationResult.Success(file)
}

/** The directory to search: the validated one, else [dir] when it is a folder tools may look at. */
fun findDirectory(checker: PermissionChecker, project: Project, dir: String, validationResult: PathValidationResult?): VirtualFile? {
  val result = validationResult ?: validatePath(checker, project, dir)
  return (result as? PathValidationResult.Success)?.file?.takeIf { it.isDirectory }
}

@Serializable
data class SearchResult(val path: String, val relativePath: String, val line: Int, val lineText: String, val lineCount: String? = null)

data class GrepToolResult(val path: String, val results: List<ResultInPath>, val lineCount: String?) {
  data class ResultInPath(val line: String, val number: Int)
}

@Serializable data class RawGrepToolResult(val path: String, val line: String, val lineNumber: Int, val lineCount: String?)

/** The longest head of [list] (at most [max]) whose formatted text fits [maxChars], with that text. */
fun <T> takeResultsNotExceedingFormattedLimit(list: List<T>, max: Int, maxChars: Int, format: (List<T>) -> String): Pair<List<T>, String> {
  var count = minOf(max, list.size)
  var text = format(list.take(count))
  while (text.length > maxChars && count > 0) {
    count = minOf(count - 1, count * 3 / 4)
    text = format(list.take(count))
  }
  return list.take(count) to text
}

/** The grep response: a count line, then the matches grouped by content root and file. */
fun formatSearchResults(
  project: Project,
  grouped: Map<String, List<GrepToolResult>>,
  shown: Int,
  total: Int,
  resultsFile: String?,
  budget: LineCountBudget,
): String =
  buildString {
    if (total == 0) return "No matches found."
    append("Found $total matching line${if (total == 1) "" else "s"}")
    if (shown < total) append(", showing the first $shown") 
    resultsFile?.let { append("; all of them are listed in $it") }
    appendLine(".")
    for ((root, files) in grouped) {
      appendLine("$root:")
      for (file in files) {
        appendLine("  ${file.path}${file.lineCount?.let { " ($it)" } ?: ""}:")
        for (result in file.results) appendLine("    ${result.number}: ${result.line}")
      }
    }
  }.trimEnd()

/** Whether the file's name or project-relative path matches one of the comma-separated globs. */
fun matchesPattern(project: Project, file: VirtualFile, glob: String): Boolean {
  val relative = ProjectRelativePathCalculator(project).getRelativePath(file)
  return glob.split(',').map { it.trim() }.filter { it.isNotEmpty() }.any { convertGlobToRegex(it).let { r -> r.matches(file.name) || r.matches(relative) } }
}

object FindModelCreator {
  fun getFindModel(textToFind: String, absolutePath: String, fileFilter: String, isRegularExpressions: Boolean): FindModel =
    FindModel().apply {
      stringToFind = textToFind
      this.isRegularExpressions = isRegularExpressions
      isCaseSensitive = false
      if (absolutePath.isNotEmpty()) {
        directoryName = absolutePath
        isProjectScope = false
      }
      this.fileFilter = fileFilter.ifBlank { null }
    }
}

/** Runs the IDE's find-in-files for [findModel], handing each match to [processor]. */
suspend fun sendMatches(findModel: FindModel, handler: GrepToolHandler, processor: Processor<UsageInfo>) {
  readAction { FindInProjectUtil.findUsages(findModel, handler.context.project, processor) }
}

/** Turns matches into (match, line and text, content root); the last worker to end closes [processedChannel]. */
suspend fun runWorker(
  matchChannel: Channel<UsageInfo>,
  processedChannel: Channel<Triple<UsageInfo, Pair<Int, String>, String>>,
  activeWorkers: AtomicInteger,
  handler: GrepToolHandler,
) {
  try {
    for (usage in matchChannel) {
      val file = usage.virtualFile ?: continue
      val lineAndText = readAction { with(handler) { usage.lineAndText() } }
      processedChannel.send(Triple(usage, lineAndText, SemanticRoot.getContentRootWithLabel(handler.context.project, file)))
    }
  } finally {
    if (activeWorkers.decrementAndGet() == 0) processedChannel.close()
  }
}

object SemanticRoot {
  /** The content root the file lies in, or "(outside the project)". */
  fun getContentRootWithLabel(project: Project, file: VirtualFile): String =
    ProjectFileIndex.getInstance(project).getContentRootForFile(file)?.path ?: "(outside the project)"
}

val DEFAULT_LINE_AND_TEXT: Pair<Int, String> = 0 to ""

/**
 * The 1-based line of [offset] in this element's file and its text, with [before]/[after] (at least [context]) lines
 * around it; a long line is cut to [maxCharBound] characters around the offset.
 */
fun PsiElement.lineWithSource(offset: Int, context: Int, before: Int, after: Int, maxCharBound: Int): Pair<Int, String>? {
  val document = containingFile?.viewProvider?.document ?: return null
  if (offset !in 0..document.textLength) return null
  val line = document.getLineNumber(offset)
  val first = (line - maxOf(before, context)).coerceAtLeast(0)
  val last = (line + maxOf(after, context)).coerceAtMost(document.lineCount - 1)
  val text =
    (first..last).joinToString("\n") { l ->
      val start = document.getLineStartOffset(l)
      val lineText = document.text.substring(start, document.getLineEndOffset(l))
      if (lineText.length <= 2 * maxCharBound) lineText
      else {
        val at = if (l == line) offset - start else 0
        lineText.substring((at - maxCharBound).coerceAtLeast(0), (at + maxCharBound).coerceAtMost(lineText.length))
      }
    }
  return line + 1 to text
}
