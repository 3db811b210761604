/*
 * Finds project files whose name or path matches a literal or glob query, dropping anything whose
 * exclusion status from AiExcludeService is blocked for the caller's PermissionChecker. findFiles
 * picks the search route: an index search over a GlobalSearchScope, or a recursive walk of one
 * directory. The index route gathers candidate names from FilenameIndex, feeds them through a
 * channel to 16 worker coroutines, and collects the matching files into a concurrent set until
 * maxResults is reached. A monitor job reports sorted partial results along the way. FilePattern
 * makes the final decision for each file by asking its strategies in order.
 */
package com.google.aiplugin.agents.tools.search

import com.google.studiobot.agentsdk.permissions.AiExcludeService
import com.google.studiobot.agentsdk.permissions.PermissionChecker
import com.google.studiobot.agentsdk.permissions.isBlocked
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.utils.ProjectRelativePathCalculator
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ContentIterator
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileFilter
import com.intellij.openapi.vfs.VirtualFileVisitor
import com.intellij.psi.search.FilenameIndex
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.GlobalSearchScopesCore
import com.intellij.util.Processor
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/** Utilities for finding files. */
interface FindFilesTool {
  companion object {
    /**
     * Writes one file per line using the full VirtualFile path; directories get a trailing "/" and
     * the text from getFormattedLineCount goes in parentheses when it is non-null, e.g. "/p/A.kt
     * (N)".
     */
    fun formatResponse(
      files: List<VirtualFile>,
      budget: LineCountBudget,
    ): String =
      files.joinToString("\n") {
        val relativePath = it.path
        val lineCount = getFormattedLineCount(relativePath, budget)?.let { " ($it)" } ?: ""
        val suffix = if (it.isDirectory) "/" else ""
        "$relativePath$suffix$lineCount"
      }

    /**
     * Looks up the exact file name in the index within a read action, then keeps only files that
     * match the pattern and pass the permission check.
     */
    private suspend fun collectFilePathsMatchingName(
      name: String,
      scope: GlobalSearchScope,
      fileMatches: (VirtualFile) -> Boolean,
      permissionCheck: (VirtualFile) -> Boolean,
    ): Set<VirtualFile> =
      readAction {
        FilenameIndex.getVirtualFilesByName(name, scope)
          .filter { fileMatches(it) }
          .filter { permissionCheck(it) }
          .toSet()
      }

    /**
     * A blank query gives an empty list. With a directory, an unresolvable directory gives an
     * empty list. maxDepth > 0 forces a depth-limited walk, and an empty index result falls back
     * to an unlimited walk. With no directory, only the project-scope index search runs.
     */
    suspend fun findFiles(
      context: ToolContext,
      query: String,
      projectRelativePathCalculator: ProjectRelativePathCalculator = ProjectRelativePathCalculator(context.project),
      maxResults: Int = 1600,
      directory: String = "",
      validationResult: PathValidationResult?,
      maxDepth: Int = 0,
      monitorAction: (List<VirtualFile>) -> Unit = {},
    ): List<VirtualFile> {
      if (query.isBlank()) return emptyList()
      val project = context.project
      val pattern = FilePattern(query, project, projectRelativePathCalculator)
      val aiExcludeService = AiExcludeService.getInstance(project)
      val permissions = context.permissionChecker

      if (directory.isNotEmpty()) {
        // Search with directory scope
        val dir = findDirectory(permissions, project, directory, validationResult) ?: return emptyList()
        val scope = GlobalSearchScopesCore.directoryScope(project, dir, true)

        // With a depth limit, skip the index search and traverse the directory directly.
        if (maxDepth > 0) {
          return findFilesByDirectory(permissions, pattern, aiExcludeService, project, maxResults, dir, maxDepth)
        }

        val scopeFiles =
          findFilesByScope(context, pattern, aiExcludeService, scope, maxResults, monitorAction)
        if (scopeFiles.isNotEmpty()) {
          return scopeFiles
        }
        // Fall back to directory traversal if the index search finds nothing
        return findFilesByDirectory(permissions, pattern, aiExcludeService, project, maxResults, dir, 0)
      } else {
        // Use project scope if no directory is specified
        val scope = GlobalSearchScope.projectScope(project)
        return findFilesByScope(context, pattern, aiExcludeService, scope, maxResults, monitorAction)
      }
    }

    /**
     * Walks the directory inside a read action. The filter rejects blocked entries, and a rejected
     * directory is not descended into. Results are sorted by path.
     */
    private suspend fun findFilesByDirectory(
      permissions: PermissionChecker,
      pattern: FilePattern,
      aiExcludeService: AiExcludeService,
      project: Project,
      maxResults: Int,
      dir: VirtualFile,
      maxDepth: Int = 0,
    ): List<VirtualFile> =
      readAction {
        val results = mutableSetOf<VirtualFile>()
        val filter = VirtualFileFilter { fileOrDir ->
          val exclusionStatus = aiExcludeService.getExclusionStatus(fileOrDir)
          !exclusionStatus.isBlocked(permissions)
        }
        val iterator = ContentIterator { fileOrDir ->
          if (results.size >= maxResults) return@ContentIterator false
          if (pattern.matches(fileOrDir) && results.size < maxResults) {
            results.add(fileOrDir)
          }
          // Returning false stops the whole walk once the cap is reached.
          results.size < maxResults
        }
        val options = mutableListOf<VirtualFileVisitor.Option>()
        // Skip the root directory itself
        options.add(VirtualFileVisitor.SKIP_ROOT)
        if (maxDepth > 0) {
          // Clamps the depth to 1..10, so a maxDepth of 25 walks only 10 levels. At maxDepth 0 no
          // limit option is added.
          val limit = maxDepth.coerceIn(1, 10)
          options.add(VirtualFileVisitor.limit(limit))
        }

        VfsUtilCore.iterateChildrenRecursively(
          dir,
          filter,
          iterator,
          *options.toTypedArray(),
        )
        results.sortedBy { it.path }
      }

    private suspend fun findFilesByScope(
      context: ToolContext,
      pattern: FilePattern,
      aiExcludeService: AiExcludeService,
      searchScope: GlobalSearchScope,
      maxResults: Int,
      monitorAction: (List<VirtualFile>) -> Unit,
    ): List<VirtualFile> {
      // Uses the text after the last '/' of both the raw and the separator-normalized query. For
      // raw "src\\A.kt", namePart is the whole string while the normalized part is "A.kt", and
      // both are kept if they differ.
      val namePart = pattern.query.substringAfterLast('/')
      val normalizedNamePart = pattern.normalizedQuery.substringAfterLast('/')
      val nameGlobRegex =
        if (!isLiteral(normalizedNamePart)) convertGlobToRegex(normalizedNamePart) else null
      val nameParts =
        listOf(namePart, normalizedNamePart).filter { it.isNotEmpty() }.distinct()
      val fileNameCollector = FileNameCollector(nameParts, nameGlobRegex, searchScope)
      val fileMatches = { file: VirtualFile -> pattern.matches(file) }
      val permissionCheck = { file: VirtualFile ->
        sequenceOf(file)
          .map { aiExcludeService.getExclusionStatus(it) }
          .none { it.isBlocked(context.permissionChecker) }
      }

      val files = ConcurrentHashMap.newKeySet<VirtualFile>()

      // Collects every candidate name before any channel starts. The collector always returns
      // true, so the whole index is visited.
      readAction {
        FilenameIndex.processAllFileNames(
          fileNameCollector,
          searchScope,
          null,
        )
      }
      val nameChannel = Channel<String>(Channel.UNLIMITED)
      val nameSenderJob =
        context.scope.launch {
          for (name in fileNameCollector.names) {
            nameChannel.send(name)
          }
        }
      // Closing the name channel after the sender finishes, or is cancelled, ends the workers'
      // for-loops.
      nameSenderJob.invokeOnCompletion { nameChannel.close() }

      val fileChannel = Channel<VirtualFile>(Channel.UNLIMITED)

      // The last worker to finish closes the file channel.
      val activeWorkers = AtomicInteger(16)

      val fileWorkerJobs =
        List(16) {
          context.scope.launch {
            try {
              for (name in nameChannel) {
                // Checked before each name lookup. Files already sent may still arrive after the
                // cap and are dropped when the loop breaks.
                if (files.size >= maxResults) break
                val matches = collectFilePathsMatchingName(name, searchScope, fileMatches, permissionCheck)
                for (file in matches) {
                  fileChannel.send(file)
                }
              }
            } finally {
              // The last worker to exit closes fileChannel. Without this, the consumer loop would
              // wait forever whenever fewer than maxResults files are found.
              if (activeWorkers.decrementAndGet() == 0) {
                fileChannel.close()
              }
            }
          }
        }

      // The monitor sees a sorted snapshot of the concurrent set. monitorJob may be null, hence
      // the safe call on cancel.
      val monitorJob =
        context.scope.createMonitorJob(
          currentResultsProvider = { files.toList().sortedBy { it.path } },
          monitorAction = { results -> monitorAction(results) },
        )

      try {
        for (file in fileChannel) {
          files.add(file)
          if (files.size >= maxResults) break
        }
      } finally {
        // Runs even when the consumer stops at the cap or throws, so no sender, worker or monitor
        // outlives the search.
        nameSenderJob.cancel()
        fileWorkerJobs.forEach { it.cancel() }
        monitorJob?.cancel()
      }
      // Sorting makes the order deterministic despite concurrent workers, and take trims any
      // overshoot.
      return files.sortedBy { it.path }.take(maxResults)
    }

    /**
     * Processor over every indexed file name, keeping candidate names in discovery order.
     */
    private class FileNameCollector(
      val nameParts: List<String>,
      val nameGlobRegex: Regex?,
      val scope: GlobalSearchScope,
    ) : Processor<String> {
      val names = mutableListOf<String>()

      override fun process(name: String): Boolean {
        // Case-insensitive substring match, e.g. part "main" accepts "MainActivity.kt". The early
        // return stops the same name from being added twice.
        if (nameParts.any { name.contains(it, ignoreCase = true) }) {
          names.add(name)
          return true
        }
        // Regex.matches requires the whole name to match the glob regex.
        if (nameGlobRegex?.matches(name) == true) {
          names.add(name)
        }
        return true
      }
    }

    /**
     * The strategies are built once at construction, from whether the normalized query is a glob.
     */
    private data class FilePattern(
      val query: String,
      val project: Project,
      val projectRelativePathCalculator: ProjectRelativePathCalculator,
    ) {
      val normalizedQuery = FileUtil.toSystemIndependentName(query)
      val globRegex =
        if (!isLiteral(normalizedQuery)) convertGlobToRegex(normalizedQuery) else null
      private val strategies =
        buildList<FileMatchingStrategy> {
          if (globRegex == null) {
            add(FileMatchingStrategy.LiteralMatchingStrategy(query, normalizedQuery))
          } else {
            // For a glob query, any non-empty text before the first character in
            // REGEX_SPECIAL_CHAR_ARRAY becomes a required literal prefix.
            val firstWildcardIndex =
              normalizedQuery.indexOfAny(REGEX_SPECIAL_CHAR_ARRAY)
            if (firstWildcardIndex > 0) {
              val literalPrefix = normalizedQuery.substring(0, firstWildcardIndex)
              add(FileMatchingStrategy.LiteralPrefixRequiredStrategy(literalPrefix))
            }
            // The name-only glob strategy is added only when the query has no '/'; the fallback
            // glob strategy always comes last.
            if (!normalizedQuery.contains('/')) {
              add(FileMatchingStrategy.NoSlashGlobStrategy(globRegex))
            }
            add(FileMatchingStrategy.FallbackGlobStrategy(globRegex, projectRelativePathCalculator))
          }
        }

      /**
       * The first strategy returning non-null decides, so an earlier false vetoes later
       * strategies. If every strategy returns null, the file does not match.
       */
      fun matches(file: VirtualFile): Boolean {
        for (strategy in strategies) {
          val result = strategy.matches(file)
          if (result != null) {
            return result
          }
        }
        return false
      }
    }
  }
}
