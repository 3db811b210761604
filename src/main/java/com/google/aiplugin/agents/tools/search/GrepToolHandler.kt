/*
 * Runs a case-insensitive text or regular-expression search for the tool call and turns the
 * matches into the step's payload and response message. run validates the pattern and the optional
 * path, then calls handle. handle either greps a single file's document text directly or runs a
 * project-wide find. In the project-wide case, a visitor filters usages into a channel that 16
 * worker coroutines consume, and the calling coroutine deduplicates and collects their output
 * within match and character limits. The sorted results are cut down by prepareResponse to what
 * fits the response limits, and the payload is refreshed during the search and again at the end. A
 * single LineCountBudget is passed to every line-count lookup in the handler.
 */
package com.google.aiplugin.agents.tools.search

import com.android.studio.ml.bot.StudioBotFlags
import com.google.studiobot.agentsdk.permissions.AiExcludeService
import com.google.studiobot.agentsdk.permissions.isBlocked
import com.google.studiobot.agentsdk.tools.MutableToolExecutionDataHolder
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.agentsdk.utils.ProjectRelativePathCalculator
import com.google.studiobot.agentsdk.utils.findVirtualFile
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.application.readAction
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.usageView.UsageInfo
import com.intellij.util.Processor
import com.intellij.util.concurrency.annotations.RequiresReadLock
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException
import kotlinx.coroutines.isActive
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** Handles the execution logic for [GrepTool]. */
open class GrepToolHandler(
  val context: ToolContext,
  val args: GrepToolArgs,
  val maxResults: Int,
  val maxResultsInResponse: Int,
) : ToolHandler {

  /**
   * Orders results by file path, then line number, then text, so the final order does not depend
   * on which worker produced a match first.
   */
  private val comparator = Comparator.comparing(GrepTool.InternalGrepResult::file)
    .thenComparingInt(GrepTool.InternalGrepResult::line)
    .thenComparing(GrepTool.InternalGrepResult::text)

  private val projectRelativePathCalculator = ProjectRelativePathCalculator(context.project)
  /**
   * Shared by every getFormattedLineCount call in this handler, across run, prepareResponse,
   * handle and the single-file search.
   */
  private val lineCountBudget = LineCountBudget()

    override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
      // The payload is set before validation so the step records the arguments even when the call
      // is rejected below.
      val payload = GrepPayload(args)
      step.updatePayload(payload)

      val pattern = args.pattern
      // A pattern of only spaces, such as "   ", is rejected as a malformed call, not as a runtime
      // error.
      if (pattern.isBlank()) {
        step.setResponse(
          Response.error(
            "pattern parameter is required and cannot be blank",
            ToolExecutionStatus.MALFORMATTED_TOOL_CALL,
          )
        )
        return
      }
      // The length check counts characters of the raw pattern, so a 1001-character pattern fails
      // here before sanitizing.
      if (pattern.length > MAX_PATTERN_LENGTH) {
        step.setResponse(
          Response.error(
            "pattern parameter is too long, the limit is 1000 characters",
            ToolExecutionStatus.ERROR_OCCURRED,
          )
        )
        return
      }
      // An empty absolutePath means no scope restriction and leaves the validation result null; a
      // Success result carries the file that handle uses to choose between single-file and project
      // search.
      val abs = if (args.absolutePath.isEmpty()) null else args.absolutePath
      var absValidationResult: PathValidationResult? = null
      if (abs != null) {
        absValidationResult = validatePath(context.permissionChecker, context.project, abs)
        if (absValidationResult is PathValidationResult.Failure) {
          step.setResponse(Response.error(absValidationResult.message, absValidationResult.status))
          return
        }
      }

      // Only the sanitized pattern is searched; the blank and length checks above applied to the
      // raw one.
      val sanitizedPattern = pattern.sanitize()
      val sortedList = handle(step, payload, sanitizedPattern, absValidationResult)

      // resultsInResponse can be shorter than sortedList when the count or character limits cut it
      // down.
      val (resultsInResponse, responseMessage) = prepareResponse(step, sortedList)

      // When a stored path no longer resolves to a VirtualFile, the relative path falls back to
      // the stored path string and a null file is passed for the line count.
      val finalSearchResults =
        resultsInResponse.map {
          val file = it.file.findVirtualFile()
          val relativePath =
            file?.let { projectRelativePathCalculator.getRelativePath(it) } ?: it.file
          SearchResult(
            path = it.file,
            relativePath = relativePath,
            line = it.line,
            lineText = it.text,
            lineCount = file.getFormattedLineCount(lineCountBudget),
          )
        }

      // The final payload carries only the results shown but the count of all matches, e.g. 50
      // shown with totalResultsCount 200.
      updatePayload(step, finalSearchResults, sortedList.size)

      step.setResponse(Response.success(responseMessage))
    }

  /**
   * Processes a flat list of search results, formats them, writes the full results to session storage
   * when needed, and builds the final string response for the step.
   */
  internal suspend fun prepareResponse(
    step: MutableToolCallStep,
    sortedList: List<GrepTool.InternalGrepResult>
  ): Pair<List<GrepTool.InternalGrepResult>, String> {
    // Line counts are computed once per distinct file and reused by the formatter, the results
    // file and the metrics.
    val lineCounts = sortedList.map { it.file }.distinct().associateWith { it.getFormattedLineCount(lineCountBudget) }

    // Lazy, so session storage is written only when formatGrepResults actually asks for the file.
    val resultsFile by lazy {
      context.sessionStorage.writePlainText(
        step,
        sortedList.map { result ->
          val lineCount = lineCounts[result.file] ?: result.file.getFormattedLineCount(lineCountBudget)
          // A file with no count gets no parenthetical, giving "path: 5: text" in place of "path
          // (count): 5: text".
          val formattedLineCount = lineCount?.let { " ($lineCount)" } ?: ""
          "${result.file}${formattedLineCount}: ${result.line}: ${result.text}"
        },
      )
    }

    // Groups a candidate sublist by content root, then by file, and reuses the precomputed line
    // counts for each file.
    fun formatGrepResults(subList: List<GrepTool.InternalGrepResult>): String {
      val subSortedList = subList
      val subLineCounts = subSortedList.map { it.file }.distinct().associateWith { lineCounts[it] }
      val groupedResults =
        subSortedList
          .groupBy { it.contentRootPath }
          .mapValues { (_, resultsInRoot) ->
            resultsInRoot.groupBy { it.file }.map { (path, results) ->
              GrepToolResult(
                path = path,
                results =
                  results.map { GrepToolResult.ResultInPath(line = it.text, number = it.line) },
                lineCount = subLineCounts[path],
              )
            }
          }
      // The results file is referenced, and so written, only when the sublist is shorter than the
      // full list; e.g. 30 of 80 writes it, while 80 of 80 passes null.
      val actualResultsFile = if (sortedList.size > subSortedList.size) resultsFile else null
      return formatSearchResults(
        context.project,
        groupedResults,
        subSortedList.size,
        sortedList.size,
        actualResultsFile,
        lineCountBudget,
      )
    }

    // The helper gets the full sorted list, the count cap, the character cap and the formatter,
    // and returns the results it kept with their formatted text.
    val (resultsInResponse, responseMessage) =
      takeResultsNotExceedingFormattedLimit(
        sortedList,
        maxResultsInResponse,
        context.outputLimits.maxOutputChars,
      ) {
        formatGrepResults(it)
      }

    // Metrics describe only the results that made it into the response.
    reportMetrics(resultsInResponse, lineCounts)
    return resultsInResponse to responseMessage
  }

  /**
   * Does nothing unless the telemetry flag is on and the execution data is mutable; it records the
   * length of the serialized JSON, not the number of results.
   */
  private suspend fun reportMetrics(resultsInResponse: List<GrepTool.InternalGrepResult>, lineCounts: Map<String, String?>) {
    if (!StudioBotFlags.getInstance().isAgentV2TelemetryEnabled()) return
    val holder = context.executionData as? MutableToolExecutionDataHolder ?: return
    val rawResults = resultsInResponse.map {
      RawGrepToolResult(
        path = it.file,
        line = it.text,
        lineNumber = it.line,
        lineCount = lineCounts[it.file],
      )
    }
    val rawJsonString = Json.encodeToString(ListSerializer(RawGrepToolResult.serializer()), rawResults)
    holder.set(KEY_RAW_RESULT_LENGTH, rawJsonString.length)
  }

  /**
   * Open so that the search strategy can be overridden; it returns results sorted by the
   * comparator.
   */
  open suspend fun handle(
    step: MutableToolCallStep,
    payload: GrepPayload,
    pattern: String,
    validationResult: PathValidationResult?,
  ): List<GrepTool.InternalGrepResult> {
    // Optimization: If searching a single file, perform direct PSI search.
    val file = (validationResult as? PathValidationResult.Success)?.file
    // A single regular file skips the find model, but the same include and exclude filters as the
    // project visitor still apply.
    if (file != null && !file.isDirectory) {
      if (args.include.isNotEmpty() && !matchesPattern(context.project, file, args.include)) {
        return emptyList()
      }
      if (args.exclude.isNotEmpty() && matchesPattern(context.project, file, args.exclude)) {
        return emptyList()
      }
      return runDirectSingleFileGrep(step, file, pattern)
    }

    // Empty when no path was given, which disables the path-substring filter in the processor.
    val absolutePath = file?.path ?: ""

    // Literal patterns are searched as plain text, and all others as regular expressions.
    val findModel =
      FindModelCreator.getFindModel(
        textToFind = pattern,
        absolutePath = absolutePath,
        fileFilter = args.fileFilter,
        isRegularExpressions = !pattern.isLiteral(),
      )

    val internalGrepResults = ConcurrentLinkedQueue<GrepTool.InternalGrepResult>()
    // searchResults is also read by the monitor's results provider while this coroutine adds to
    // it.
    val searchResults = ConcurrentLinkedQueue<SearchResult>()
    val aiExcludeService = AiExcludeService.getInstance(context.project)

    // Counters for limiting results
    val resultCount = AtomicInteger(0)
    // totalChars is increased by the collecting loop below and read by the processor, so the
    // search stops once the collected text passes the output limit.
    val totalChars = AtomicInteger(0)

    // Thread-safe channel to decouple IntelliJ's synchronous visitor from our concurrent workers.
    val matchChannel = Channel<UsageInfo>(Channel.Factory.UNLIMITED)

    // Returning false stops the whole search, while returning true skips this usage and keeps
    // searching.
    val processor =
      Processor<UsageInfo> { usageInfo ->
        if (context.project.isDisposed || !context.scope.isActive)
          return@Processor false

        if (totalChars.get() > context.outputLimits.maxOutputChars) return@Processor false

        // Every filter runs before the counter, so only accepted usages count toward maxResults,
        // and trySend reports failure once the channel is closed, which also stops the search.
        val file = usageInfo.virtualFile ?: return@Processor true

        // This is a substring test on the path, so any file whose path contains the given path
        // string passes.
        if (absolutePath.isNotEmpty() && !file.path.contains(absolutePath)) return@Processor true

        val exclusionStatus = aiExcludeService.getExclusionStatus(file)
        if (exclusionStatus.isBlocked(context.permissionChecker)) return@Processor true

        // Include and exclude are tested per usage, so a file with many matches is checked once
        // for each match.
        if (args.include.isNotEmpty() && !matchesPattern(context.project, file, args.include))
          return@Processor true

        if (args.exclude.isNotEmpty() && matchesPattern(context.project, file, args.exclude))
          return@Processor true

        // Stop the search once the match limit is reached.
        if (resultCount.getAndIncrement() >= maxResults) return@Processor false

        // trySend must be used as we are in the IntelliJ visitor's scope.
        matchChannel.trySend(usageInfo).isSuccess
      }

    // Emit matches in a separate coroutine in the tool's own scope.
    val searchJob =
      context.scope.launch {
        // The producer runs in the tool's scope, and its completion closes matchChannel, which
        // marks the end of input for the workers.
        sendMatches(findModel, this@GrepToolHandler, processor)
      }

    // Close the channel when the search job finishes.
    searchJob.invokeOnCompletion { matchChannel.close() }

    // --- Process matches in parallel ---
    val processedChannel =
      Channel<Triple<UsageInfo, Pair<Int, String>, String>>(Channel.Factory.UNLIMITED)
    // Each of the 16 workers reads matchChannel and writes processedChannel, and all of them share
    // the activeWorkers counter, which starts at the worker count.
    val workerCount = 16
    val activeWorkers = AtomicInteger(workerCount)

    val workerJobs =
      List(workerCount) {
        context.scope.launch {
          runWorker(matchChannel, processedChannel, activeWorkers, this@GrepToolHandler)
        }
      }

    // The monitor may be null, hence the safe call at cleanup; while it runs it snapshots
    // searchResults and pushes interim payloads.
    val monitorJob = context.scope.createMonitorJob(
            currentResultsProvider = { searchResults.toList() }
        ) {
            updatePayload(step, it)
        }

    val processedLines = mutableSetOf<Pair<String, Int>>()
    try {
      for ((usageInfo, lineAndText, contentRootPath) in processedChannel) {
        val file = usageInfo.virtualFile ?: continue
        val (line, text) = lineAndText

        if (processedLines.add(file.path to line)) {
          // Check char limit again before adding to collections
          if (totalChars.addAndGet(text.length) > context.outputLimits.maxOutputChars) break

          searchResults.add(
            SearchResult(
              path = file.path,
              relativePath = projectRelativePathCalculator.getRelativePath(file),
              line = line,
              lineText = text,
              lineCount = file.getFormattedLineCount(lineCountBudget),
            )
          )
          internalGrepResults.add(
            GrepTool.InternalGrepResult(
              file = file.path,
              line = line,
              text = text.trim(),
              contentRootPath = contentRootPath,
            )
          )
          if (searchResults.size >= maxResults) break
        }
      }
    } finally {
      // Runs whether the loop finished, broke early or threw, so no producer, worker or monitor
      // keeps running in context.scope after return.
      searchJob.cancel()
      workerJobs.forEach { it.cancel() }
      monitorJob?.cancel()
    }

    // Final payload update with all collected results.
    updatePayload(step, searchResults.toList())
    // The final sort restores a stable order after the concurrent collection.
    return internalGrepResults.sortedWith(comparator)
  }

  internal suspend fun runDirectSingleFileGrep(
    step: MutableToolCallStep,
    virtualFile: VirtualFile,
    pattern: String,
  ): List<GrepTool.InternalGrepResult> {
    // A file without PSI yields no results.
    val psiFile =
      readAction { PsiManager.getInstance(context.project).findFile(virtualFile) } ?: return emptyList()

    val matchedOffsets = findMatchedOffsetsInSingleFile(psiFile, pattern)

    if (matchedOffsets.isEmpty()) {
      return emptyList()
    }

    val internalGrepResults = mutableListOf<GrepTool.InternalGrepResult>()
    val searchResults = mutableListOf<SearchResult>()
    val lineCount = virtualFile.getFormattedLineCount(lineCountBudget)
    // The content root, relative path and line count are the same for every match in the file, so
    // they are computed once.
    val contentRootPath = SemanticRoot.getContentRootWithLabel(context.project, virtualFile)
    val relativePath = projectRelativePathCalculator.getRelativePath(virtualFile)
    // Deduplicates by line number, because several offsets can fall on the same line.
    val processedLines = mutableSetOf<Int>()

    for (offset in matchedOffsets) {
      val res =
        readAction {
          // Uses the requested context lines, and an offset that cannot be mapped to a line is
          // skipped.
          psiFile.lineWithSource(
            offset,
            context = args.context,
            before = args.before,
            after = args.after,
            maxCharBound = 100,
          )
        } ?: continue
      val (lineNumber, text) = res

      if (processedLines.add(lineNumber)) {
        searchResults.add(
          SearchResult(
            path = virtualFile.path,
            relativePath = relativePath,
            line = lineNumber,
            lineText = text,
            lineCount = lineCount,
          )
        )
        internalGrepResults.add(
          GrepTool.InternalGrepResult(
            file = virtualFile.path,
            line = lineNumber,
            text = text.trim(),
            contentRootPath = contentRootPath,
          )
        )
      }
    }

    // Publishes this file's results; run later overwrites the payload with the trimmed list and
    // total.
    updatePayload(step, searchResults)
    return internalGrepResults.sortedWith(comparator)
  }

  internal suspend fun findMatchedOffsetsInSingleFile(
    psiFile: PsiFile,
    pattern: String,
  ): List<Int> {
    // With no document text there is nothing to match, so the result is empty.
    val text = readAction { psiFile.viewProvider.document?.text } ?: return emptyList()
    // Matching is always case-insensitive; non-literal patterns use MULTILINE so ^ and $ match at
    // line boundaries.
    val flags =
      Pattern.CASE_INSENSITIVE or
        (if (pattern.isLiteral()) Pattern.LITERAL else Pattern.MULTILINE)
    val regexp = try {
      Pattern.compile(pattern, flags)
    } catch (e: PatternSyntaxException) {
      // A pattern that fails to compile as a regex is searched literally, e.g. "foo(" matches the
      // text foo(.
      Pattern.compile(pattern, Pattern.LITERAL or Pattern.CASE_INSENSITIVE)
    }
    val matcher = regexp.matcher(text)

    val matchedOffsets = mutableListOf<Int>()
    // The limit counts match offsets, not distinct lines, so several hits on one line use up
    // several slots.
    while (matcher.find()) {
      matchedOffsets.add(matcher.start())
      if (matchedOffsets.size >= maxResults) break
    }
    return matchedOffsets
  }

    /**
     * For interim updates the total defaults to the number of results passed in.
     */
    private fun updatePayload(
        step: MutableToolCallStep,
        currentResults: List<SearchResult>,
        totalResultsCount: Int = currentResults.size,
    ) {
    step.updatePayload(GrepPayload(args, currentResults, totalResultsCount))
  }

    @RequiresReadLock
    internal fun UsageInfo.lineAndText(): Pair<Int, String> {
    psiFileRange?.let { range ->
      range.range?.let { segment ->
        range.element
          ?.lineWithSource(segment.startOffset, context = args.context, before = args.before, after = args.after, maxCharBound = 100)
          ?.let {
            return it
          }
      }
    }
    return try {
        val file = file ?: return DEFAULT_LINE_AND_TEXT
        val document = file.viewProvider.document ?: return DEFAULT_LINE_AND_TEXT
        // Clamps the offset into [0, textLength], e.g. -1 becomes 0 and an offset past the end
        // becomes the text length.
        val offset = navigationOffset.coerceAtLeast(0).coerceAtMost(document.textLength)
        file.lineWithSource(offset, context = args.context, before = args.before, after = args.after, maxCharBound = 100) ?: DEFAULT_LINE_AND_TEXT
    } catch (e: ProcessCanceledException) {
        // Cancellation is rethrown so that it propagates, while any other failure yields
        // DEFAULT_LINE_AND_TEXT.
        throw e
    } catch (e: Exception) {
      DEFAULT_LINE_AND_TEXT
    }
  }

  /**
   * MAX_PATTERN_LENGTH is the limit that run enforces on the raw pattern.
   */
  companion object {
    /** The maximum length of the pattern. */
    const val MAX_PATTERN_LENGTH: Int = 1000
  }
}
