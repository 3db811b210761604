/*
 * Asks a model for replacement identifiers and returns the accepted candidates with prompt-size,
 * prompt-hash and latency metrics. One path sends a prefix and suffix to the code-completion
 * service. The other builds system and user prompts for the Fast model slot, falling back to Chat.
 * Both paths run the blocking work on Dispatchers.IO and keep each trimmed suggestion that
 * GeminiModelServices.isValidName accepts, in a set so duplicates collapse.
 */
package com.android.studio.ml.geminiservice

import com.android.studio.ml.CompletionEvent
import com.android.studio.ml.SmlCodeCompletionRequest
import com.android.studio.ml.SmlCodeCompletionService
import com.google.studiobot.agentsdk.models.ModelSlot
import com.google.studiobot.agentsdk.models.SimpleModelHandler
import com.google.studiobot.controller.ModelSetManager
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import kotlin.time.TimeSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Implementation of [GeminiModelServices] */
class GeminiModelServicesImpl(private val project: Project) : GeminiModelServices {

  /**
   * A monotonic clock keeps latency unaffected by wall-clock changes.
   */
  private val timeSource = TimeSource.Monotonic

  override suspend fun renameWithCodeCompletion(
    mimeType: String,
    prefix: String,
    suffix: String,
  ): Pair<Set<String>, GeminiModelMetricsMetadata> {
    val results = mutableSetOf<String>()
    val metadata = GeminiModelMetricsMetadata()
    val req =
      SmlCodeCompletionRequest(
        prefix,
        suffix,
        "",
        mimeType,
        false,
        emptyList(),
        emptyList(),
        CompletionEvent.Trigger.USER,
      )
    withContext(Dispatchers.IO) {
      val startTime = timeSource.markNow()
      val completions = SmlCodeCompletionService.getInstance(project).complete(req)
      val prompt = prefix + suffix
      // Metrics cover prefix plus suffix only, so a 40-char prefix and a 10-char suffix give
      // promptSize 50.
      metadata.promptHash = prompt.hashCode()
      metadata.promptSize = prompt.length
      metadata.latency = startTime.elapsedNow().inWholeMilliseconds
      for (completion in completions) {
        val trimmed = completion.trim()
        if (GeminiModelServices.isValidName(mimeType, trimmed)) {
          results.add(trimmed)
        }
      }
    }
    return Pair(results, metadata)
  }

  override suspend fun renameWithStudioBot(
    containingFile: PsiFile,
    mimeType: String,
    codeContext: String,
    targetName: String,
    exclusions: Collection<String>,
  ): Pair<Set<String>, GeminiModelMetricsMetadata> {
    val results = mutableSetOf<String>()
    val metadata = GeminiModelMetricsMetadata()
    // With neither a Fast nor a Chat model, an empty set and default metadata return at once, and
    // no query is made.
    val model =
      ModelSetManager.getInstance().getModel(ModelSlot.Fast)
        ?: ModelSetManager.getInstance().getModel(ModelSlot.Chat) ?: return Pair(results, metadata)
    withContext(Dispatchers.IO) {
      val systemPrompt = run {
        val sb = StringBuilder()
        sb.append(AIPreambles.RENAME).appendLine()
        if (!exclusions.isEmpty()) {
          sb.append(AIPreambles.RENAME_EXCLUDE).appendLine()
          // The prefix is added once to the joined string, not to each entry: exclusions a and b
          // yield "  a" and then "b" on the next line.
          sb.append(exclusions.joinToString(separator = "\n", prefix = "  ")).appendLine()
        }
        sb.toString()
      }
      val userPrompt = run {
        val sb = StringBuilder()
        sb.append("${AIPreambles.RENAME_TARGET} `${targetName}`:").appendLine()
        sb.append(AIPreambles.TRAILING_CODE).appendLine()
        sb.append(codeContext).appendLine()
        sb.toString()
      }

      val startTime = timeSource.markNow()
      val handler = SimpleModelHandler(model)
      // The user prompt is passed first and the system prompt second. A null reply leaves the set
      // empty, but the metrics below are still recorded.
      val completion = handler.queryModel(userPrompt, systemPrompt)
      val latency = startTime.elapsedNow()
      val prompt = systemPrompt + userPrompt
      metadata.promptHash = prompt.hashCode()
      metadata.promptSize = prompt.length
      metadata.latency = latency.inWholeMilliseconds
      if (completion != null) {
        // Each line of the reply is a separate candidate, so one answer can yield several names;
        // each accepted name is logged.
        completion.lines().forEach {
          val trimmed = it.trim()
          if (GeminiModelServices.isValidName(mimeType, trimmed)) {
            LOGGER.info("Studio Bot suggestion: $trimmed")
            results.add(trimmed)
          }
        }
      }
    }
    return Pair(results, metadata)
  }

  companion object {
    private val LOGGER = thisLogger()
  }
}
