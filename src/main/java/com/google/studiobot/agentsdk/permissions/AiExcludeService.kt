package com.google.studiobot.agentsdk.permissions

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/**
 * Reads the project's `.aiexclude` files (gitignore syntax: globs, `**`, a trailing `/` for folders, `!` to re-include,
 * `#` comments). A file is excluded when a pattern of a `.aiexclude` in its folder or a parent folder up to the project
 * root matches its path relative to that folder.
 */
@Service(Service.Level.PROJECT)
class AiExcludeService(private val project: Project) {
  enum class ExclusionStatus {
    NOT_EXCLUDED,
    EXCLUDED_BY_AIEXCLUDE,
  }

  private class Rule(val regex: Regex, val negated: Boolean, val directoryOnly: Boolean)

  private val rulesCache = ConcurrentHashMap<Path, Pair<Long, List<Rule>>>()

  fun getExclusionStatus(file: VirtualFile): ExclusionStatus = getExclusionStatus(file.toNioPath(), file.isDirectory)

  fun getExclusionStatus(path: Path, isDirectory: Boolean = Files.isDirectory(path)): ExclusionStatus {
    val root = project.basePath?.let { Path.of(it).toAbsolutePath().normalize() } ?: return ExclusionStatus.NOT_EXCLUDED
    val file = path.toAbsolutePath().normalize()
    if (!file.startsWith(root) || file == root) return ExclusionStatus.NOT_EXCLUDED
    // Each ancestor folder's path is checked too, so a file below an excluded folder is excluded.
    var target: Path? = file
    while (target != null && target != root) {
      val targetIsDirectory = target != file || isDirectory
      var excluded = false
      var dir = target.parent
      while (dir != null && dir.startsWith(root)) {
        val relative = dir.relativize(target).toString().replace('\\', '/')
        for (rule in rules(dir.resolve(".aiexclude"))) {
          if ((!rule.directoryOnly || targetIsDirectory) && rule.regex.matches(relative)) excluded = !rule.negated
        }
        if (excluded) return ExclusionStatus.EXCLUDED_BY_AIEXCLUDE
        dir = dir.parent
      }
      target = target.parent
    }
    return ExclusionStatus.NOT_EXCLUDED
  }

  private fun rules(file: Path): List<Rule> {
    if (!Files.isRegularFile(file)) return emptyList()
    val modified = Files.getLastModifiedTime(file).toMillis()
    rulesCache[file]?.takeIf { it.first == modified }?.let { return it.second }
    val rules =
      Files.readAllLines(file).map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.map { line ->
        val negated = line.startsWith("!")
        var pattern = line.removePrefix("!")
        val directoryOnly = pattern.endsWith("/")
        pattern = pattern.trimEnd('/')
        // A pattern without an inner slash matches a name at any depth.
        val anchored = pattern.removePrefix("/").contains('/') || pattern.startsWith("/")
        val body = globToRegex(pattern.removePrefix("/"))
        Rule(Regex(if (anchored) body else "(?:.*/)?$body"), negated, directoryOnly)
      }
    rulesCache[file] = modified to rules
    return rules
  }

  private fun globToRegex(glob: String): String =
    buildString {
      var i = 0
      while (i < glob.length) {
        val c = glob[i]
        when {
          glob.startsWith("**/", i) -> { append("(?:.*/)?"); i += 2 }
          glob.startsWith("**", i) -> { append(".*"); i++ }
          c == '*' -> append("[^/]*")
          c == '?' -> append("[^/]")
          else -> append(Regex.escape(c.toString()))
        }
        i++
      }
    }

  companion object {
    fun getInstance(project: Project): AiExcludeService = project.service()
  }
}

/** Whether a tool must leave a file of this status alone. */
fun AiExcludeService.ExclusionStatus.isBlocked(checker: PermissionChecker): Boolean = this == AiExcludeService.ExclusionStatus.EXCLUDED_BY_AIEXCLUDE
