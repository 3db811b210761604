/*
 * Runs one agent conversation that reviews a set of file changes and records the resulting
 * analysis. CheckChange builds a structured diff from the changes. Its conversation step sends a
 * prompt made from that diff, plus the full text of each changed file when that fits. Progress
 * updates, the active conversation and tool data all go to the shared CheckChangeBuilder, while
 * tool receivers are kept per conversation id. The step is retried when no non-blank response text
 * exists, and on success the longest text is handed to setAnalysis.
 */
package com.google.tools.aiplugin.editor.changereview.harness

import com.android.tools.idea.studiobot.FileChange
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.datamodel.models.ThinkingConfig
import com.google.studiobot.datamodel.tools.ToolSetId
import com.google.tools.aiplugin.editor.changereview.agent.CheckChangePrompt
import com.google.tools.aiplugin.editor.changereview.agent.ReviewConversation
import com.google.tools.aiplugin.editor.changereview.agent.tools.ChangeReviewToolReceiver
import com.google.tools.aiplugin.editor.changereview.agent.tools.CheckChangeBuilder
import com.google.tools.aiplugin.editor.changereview.model.StructuredDiffCoverage
import com.google.tools.aiplugin.editor.changereview.session.ReviewGenerationProgress
import com.intellij.openapi.application.readAction
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFileUtil
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import kotlin.time.Clock

/**
 * Conversation definition for the "Check Change" phase of the change review pipeline.
 *
 * Runs the change-checking agent to produce a detailed code review analysis,
 * then records the analysis once it has been produced.
 */
class CheckChange(
    override val project: Project,
    changes: List<FileChange>,
    private val targetFileContents: Map<Path, String>,
    override val model: ModelApi,
    private val checkChangeBuilder: CheckChangeBuilder,
    override val maxRetries: Int = 1,
) : ConversationExecutionContext {
  internal val diffCoverage = StructuredDiffCoverage(changes)
  /**
   * Computed once at construction without line numbers, and appended verbatim to every prompt,
   * including retries.
   */
  internal val diff = diffCoverage.listChunks(/* includeLineNumbers= */ false)
  /**
   * Keyed by conversation id, so registering a second receiver for the same id replaces the first.
   */
  internal val idToReceiver: ConcurrentMap<String, ChangeReviewToolReceiver> =
    ConcurrentHashMap()

  override fun setProgress(progress: ReviewGenerationProgress) {
    checkChangeBuilder.setProgress(progress)
  }

  override fun setActiveConversation(conversation: ReviewConversation) {
    checkChangeBuilder.setActiveConversation(conversation)
  }

  override fun registerReceiver(conversation: ReviewConversation, receiver: ChangeReviewToolReceiver) {
    idToReceiver[conversation.id] = receiver
  }

  override fun unregisterReceiver(conversation: ReviewConversation) {
    idToReceiver.remove(conversation.id)
  }

  /**
   * The step takes no input (Unit) and produces the analysis text as its String output.
   */
  private val checkChangeStep =
    conversationStep<Unit, String>(
      agentConfiguration = {
        AgentConfigurations.customAgent(
          promptProvider = CheckChangePrompt.promptProvider,
          tools = ToolSetId.defaultAgentToolList + ToolSetId.REVIEW_CHANGES,
          compressionKeeps = emptyList(),
          false,
          false,
        )
      },
      generationConfig = {
        GenerationConfig.defaultForAgent().copy(
          maxOutputTokens = 65535,
          thinkingConfig = ThinkingConfig(
            includeThoughts = true,
            thinkingLevel = "high"
          )
        )
      },
      setAsActive = true,
      dataReceiver = {
        checkChangeBuilder.dataReceiver
      },
      prompt = {
        val basePrompt = buildString {
          // Evaluated each time the prompt is built, using the system default time zone.
          appendLine("The current date and time is ${Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())}.")
          appendLine()
          appendLine("Analyze the provided diffs to understand the changes, carefully scan for bugs and deficiencies, and suggest potential fixes and/or improvements.")
          appendLine()
          appendLine("# Changes")
          appendLine("Below are the changes to analyze:")
          appendLine()
          append(diff)
        }

        // Use the full modified content of each changed file as additional reference context.
        // Including their full content helps the agent understand the surrounding code
        // structure and types referenced in the diff chunks.
        val fileContents = readAction {
          // Gathered inside a read action because it may read virtual files, and checkCanceled
          // lets a cancelled review stop between files.
          diffCoverage.fileChangeMap.values
            .mapNotNull { fileChange ->
              ProgressManager.checkCanceled()
              // Content is taken from targetFileContents first, then the change's newContent, then
              // the virtual file on disk if it still exists; a file with none of these is left
              // out.
              val content = targetFileContents[fileChange.path]
                ?: fileChange.newContent
                ?: fileChange.virtualFile?.takeIf { it.exists() }?.let { VirtualFileUtil.readText(it) }
              content?.let { "${fileChange.path}:\n```\n$it```" }
            }
            .joinToString("\n\n")
        }

        if (fileContents.isBlank()) {
          // No reference content was found, so only the diff is sent.
          basePrompt
        } else {
          val full = basePrompt + "\n\n# Reference Files\n" +
            "The following are the full file contents of the files being changed.\n" +
            "Use these to better understand the code, including the types and structure of the surrounding file.\n" +
            "\n" + fileContents

          // Tokens are estimated at four characters each. With an inputTokenLimit of 100,000, the
          // threshold is 85,000 tokens, so the full prompt is kept up to roughly 340,000
          // characters.
          val fullApproxTokens = full.length / 4
          if (fullApproxTokens <= model.config.inputTokenLimit * 0.85) {
            full
          } else {
            // The reference files would exceed the budget, so only the diff-based prompt is sent,
            // not a truncated version.
            basePrompt
          }
        }
      },
      check = { _, conversation ->
        val responseText = extractAnalysisText(conversation)
        if (responseText.isNullOrBlank()) {
          // Triggered when no model response step has non-blank text; the message tells the model
          // which tools to call.
          RetryResult.Retry(
            errorMessage =
              "Since you have not provided an analysis document of the changes, " +
                  "please redo the check.\n" +
                  "Provide a detailed code review analysis as your conversational " +
                  "output following the required format.\n" +
                  "Call `change_review_text` to record the overview summary, and " +
                  "call `change_review_suggestion` once for each and every " +
                  "identified issue."
          ) {
              // Before the retry, the builder is reset and progress goes back to initial analysis,
              // so the new attempt starts from the beginning.
              checkChangeBuilder.reset()
              checkChangeBuilder.setProgress(ReviewGenerationProgress.INITIAL_ANALYSIS())
          }
        } else {
          // Success here is what makes the non-null assertion in extractOutput hold.
          RetryResult.Success
        }
      },
      extractOutput = { _, conversation -> extractAnalysisText(conversation)!! },
      onComplete = { _, result ->
        checkChangeBuilder.setAnalysis(result)
      }
    )

  /**
   * Takes every model response step, drops null or blank texts and returns the longest one; on
   * ties the earliest wins, and the result is null when there is nothing left.
   */
  private fun extractAnalysisText(conversation: ReviewConversation): String? {
    return conversation.state.value.trajectory.steps
      .filterIsInstance<ModelResponseStep>()
      .mapNotNull { it.text?.ifBlank { null } }
      .maxByOrNull { it.length }
  }

  /**
   * Runs the single conversation step, with this object as its execution context.
   */
  suspend fun generateReviewReport(): String? = checkChangeStep.execute(this, Unit)
}
