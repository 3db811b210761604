/*
 * Decides whether an agent permission request can proceed, first through the strict-mode
 * auto-approval check and then by asking a model to judge it. The system prompt combines the
 * project path, the user goal and a condensed trace of recent user queries, finished tool calls
 * and the model's last sentence before the latest query. The model's reply is parsed by its first
 * word as SAFE, DENIED or REVIEW, and one corrective retry is made if that word is unrecognised.
 * Any failure other than cancellation falls back to asking the user, with the reason stored on the
 * request. The class also exposes a mutex and a size-bounded set of session permission requests.
 */
package com.google.studiobot.agentsdk.permissions

import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.Step
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.datamodel.models.ModelChatMessage
import com.google.studiobot.datamodel.models.ModelRequest
import com.google.studiobot.datamodel.models.ThinkingConfig
import com.google.studiobot.datamodel.models.UserChatMessage
import com.intellij.openapi.project.Project
import java.util.Collections
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.sync.Mutex

/**
 * Implementation of [AgentSupervisorService] that uses a nested LLM call to evaluate permission
 * requests for safety.
 */
class AgentSupervisorServiceImpl : AgentSupervisorService {
  override val cacheMutex = Mutex()
  /**
   * The map is built with access order set to true, so eviction removes the least recently
   * accessed request rather than the oldest inserted one, and the synchronized wrapper serialises
   * individual set calls.
   */
  override val sessionPermissionCache: MutableSet<PermissionRequest> = Collections.synchronizedSet(
    Collections.newSetFromMap(
      object : LinkedHashMap<PermissionRequest, Boolean>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<PermissionRequest, Boolean>?): Boolean {
          // Once an insert brings the size to 501, the eldest entry is dropped, so the set never
          // holds more than 500 requests.
          return size > 500
        }
      }
    )
  )

  override suspend fun evaluate(
    project: Project,
    request: PermissionRequest,
    model: ModelApi,
    userGoal: String?,
    supervisorModelService: SupervisorModelService?,
    history: List<Step>?
  ): PermissionDecision {
    // 1. Check if the request is allowed by the strict classification policy
    if (request.isAutoApproved(project, PermissionMode.AGENT_SUPERVISION)) {
      // This returns before any model call, so requests that strict mode already allows cost
      // nothing.
      return PermissionDecision.Approved(
        "Automatically approved via supervision: operation is fast-track approved because it's also allowed in strict mode",
        isTransient = true
      )
    }

    // 2. Prepare the nested loop evaluation inputs
    val abstractReq = request as? AbstractPermissionRequest ?: return PermissionDecision.Ask
    val supervisionRequest = abstractReq.supervisionRequest
      ?: return PermissionDecision.Ask

    // 3. Fetch relevant recent trajectory steps
    val trajectoryMessage = history?.let { currentSteps ->
      val lastUserQueries = currentSteps.filterIsInstance<UserQueryStep>().takeLast(3).toSet()
      val lastToolCalls = currentSteps.filterIsInstance<ToolCallStep>()
        .filter { it.status.isFinalState }
        .takeLast(15)
        .toSet()
      val relevantSteps = lastUserQueries + lastToolCalls
      // The union holds the last 3 user queries and the last 15 finished tool calls; filtering the
      // full list keeps them in their original order.
      val filteredSteps = currentSteps.filter { it in relevantSteps }
      val lastUser = currentSteps.filterIsInstance<UserQueryStep>().lastOrNull()
      // Walks back from the latest user query to the nearest non-empty model response and keeps
      // only its last sentence, as context for what that query may answer.
      val textBeforeUser = lastUser?.let { targetUser ->
        val lastUserIdx = currentSteps.indexOfLast { it === targetUser }
        // An index of 0 means nothing precedes the query, so there is no context sentence.
        if (lastUserIdx > 0) {
          var sentence: String? = null
          for (i in lastUserIdx - 1 downTo 0) {
            val s = currentSteps[i]
            if (s is ModelResponseStep) {
              val modelText = s.text?.trim()
              if (!modelText.isNullOrEmpty()) {
                // Only the last 2000 characters are split into sentences, and the last non-blank
                // piece is kept.
                val fullSentence = modelText.takeLastSafe(2000).split(SENTENCE_SPLIT_REGEX).filter { it.isNotBlank() }.lastOrNull()?.trim()
                if (!fullSentence.isNullOrEmpty()) {
                  val words = fullSentence.split(WHITESPACE_REGEX)
                  val wordTruncated = words.size > MAX_CONTEXT_WORDS
                  val truncatedSentence = if (wordTruncated) {
                    // Words are rejoined with single spaces, so runs of whitespace collapse.
                    words.takeLast(MAX_CONTEXT_WORDS).joinToString(" ")
                  } else {
                    fullSentence
                  }
                  val lengthTruncated = truncatedSentence.length > 200
                  val finalSentence = if (lengthTruncated) truncatedSentence.takeLastSafe(200) else truncatedSentence
                  // The sentence is marked as omitted whenever it is not the whole trimmed
                  // response or was cut by the word or length limit.
                  val omitted = modelText.length != fullSentence.length || wordTruncated || lengthTruncated || modelText != fullSentence
                  sentence = if (omitted) "[omitted] $finalSentence" else finalSentence
                  break
                }
              }
            }
            // Reaching an earlier user query stops the search, so text from an older turn is never
            // used.
            if (s is UserQueryStep) break
          }
          sentence
        } else {
          null
        }
      }
      if (filteredSteps.isNotEmpty()) {
        buildString {
          appendLine("Recent history:")
          filteredSteps.forEach { s ->
            if (s === lastUser && textBeforeUser != null) {
              appendLine("Model said: \"$textBeforeUser\", which the most recent user query may or may not be referring to:")
            }
            when (s) {
              is UserQueryStep -> appendLine("User Query: ${s.text}")
              is ToolCallStep -> {
                // An ask_user call with a question, a non-blank answer and a non-error status is
                // shown as a question and answer pair; otherwise it falls through to the generic
                // tool line.
                if (s.toolName == "ask_user") {
                  val question = s.args["question"] as String?
                  val answer = s.response.message
                  if (question != null && !answer.isNullOrBlank() && !s.response.executionStatus.isError) {
                    appendLine("User Query (via ask_user): $question")
                    appendLine("User Answer: $answer")
                    return@forEach
                  }
                }
                val argsString = s.args.entries.joinToString(", ") { "${it.key}=${it.value}" }
                // For example, a 150-character argument string keeps its first 100 characters
                // followed by the truncation marker.
                val truncatedArgs = if (argsString.length > 100) {
                  "${argsString.take(100)} … [TRUNCATED]"
                } else {
                  argsString
                }
                appendLine("Tool Call: ${s.toolName}($truncatedArgs)")
              }
            }
          }
        }.trimEnd()
      } else {
        null
      }
    }

    // A project without a base path passes an empty string.
    val systemPrompt = AgentSupervisorService.buildSupervisorSystemPrompt(
      project.basePath ?: "",
      userGoal,
      trajectoryMessage,
      PermissionModeSettings.getInstance().supervisorPromptFlow.value
    )
    val promptText = supervisionRequest.getPromptDescription(project)

    val generationConfig = GenerationConfig(
      responseLogprobs = false,
      thinkingConfig = ThinkingConfig(includeThoughts = false)
    )

    val userMessage = UserChatMessage(text = promptText, attachments = emptyList())

    var modelRequest = ModelRequest(
      instruction = systemPrompt,
      toolDeclarations = emptyList(),
      messages = listOf(userMessage),
      generationConfig = generationConfig
    )

    try {
      // First attempt
      val resultText = generateResponseText(modelRequest, model, supervisorModelService)
      val firstAttemptDecision = parseResponse(resultText, abstractReq)
      if (firstAttemptDecision != null) {
        return firstAttemptDecision
      }

      // The first response did not follow the specified format. Retry with a follow-up
      // question.
      modelRequest = ModelRequest(
        instruction = systemPrompt,
        toolDeclarations = emptyList(),
        messages = listOf(
          userMessage,
          ModelChatMessage(text = resultText, emptyList(), null, null),
          UserChatMessage(
            text = "Your response did not follow the required format. " +
              "The first line MUST be strictly one of 'SAFE', 'REVIEW', or " +
              "'DENIED', followed by your explanation on subsequent lines. " +
              "Please emit your response again using the exact required format.",
            attachments = emptyList()
          )
        ),
        generationConfig = generationConfig
      )

      val secondAttemptText = generateResponseText(modelRequest, model, supervisorModelService)
      val secondAttemptDecision = parseResponse(secondAttemptText, abstractReq)
      if (secondAttemptDecision != null) {
        return secondAttemptDecision
      }

      // After two unparseable replies, the raw second reply is kept on the request so the user can
      // see it.
      abstractReq.supervisionExplanation =
        "Failed to run agent supervision: Unrecognized response format.\n\nRaw response:\n$secondAttemptText"
      return PermissionDecision.Ask
    } catch (e: CancellationException) {
      // Cancellation is rethrown so the coroutine stops instead of being turned into an Ask
      // decision.
      throw e
    } catch (e: Exception) {
      abstractReq.supervisionExplanation = "Failed to run agent supervision: ${e.message}"
      return PermissionDecision.Ask
    }
  }

  private suspend fun generateResponseText(
    modelRequest: ModelRequest,
    model: ModelApi,
    supervisorModelService: SupervisorModelService?
  ): String {
    // The supervisor service is preferred; if it is null or returns null, the main model is
    // streamed and every delta is concatenated, with null deltas counted as empty.
    return supervisorModelService?.generateContent(modelRequest)
      ?: model.streamGenerateContent(modelRequest)
        .toList().joinToString("") { it.deltaText.orEmpty() }
  }

  private fun parseResponse(
    resultText: String,
    abstractReq: AbstractPermissionRequest
  ): PermissionDecision? {
    // Blank lines and code-fence lines are stripped from both ends, so a reply wrapped in a fenced
    // block still parses.
    val lines = resultText.lines()
      .dropWhile { it.isBlank() || it.trim().startsWith("```") }
      .dropLastWhile { it.isBlank() || it.trim().startsWith("```") }

    val firstLineRaw = lines.firstOrNull()?.trim() ?: ""
    val firstWordRaw = firstLineRaw.split("\\s+".toRegex()).firstOrNull() ?: ""
    // For example, "**SAFE:** reads a file" yields the raw word "**SAFE:**", which becomes "SAFE",
    // and the rest of the line is "reads a file".
    val firstWord = firstWordRaw.trim('*', '`', ':', ' ').uppercase()

    val firstLineRest = firstLineRaw.substring(firstWordRaw.length).trim()
    val subsequentLines = lines.drop(1).joinToString("\n").trim()

    // Text after the verdict on the first line is joined with any later lines to form the
    // explanation.
    val explanation = when {
      firstLineRest.isNotEmpty() -> {
        if (subsequentLines.isNotEmpty()) {
          "$firstLineRest\n$subsequentLines"
        } else {
          firstLineRest
        }
      }
      else -> subsequentLines
    }

    // An unrecognised first word returns null, which the caller treats as a format failure.
    return when (firstWord) {
      "SAFE" -> PermissionDecision.Approved(
        "Agent supervision approved: $explanation",
        isTransient = true
      )
      "DENIED" -> PermissionDecision.Denied(explanation)
      "REVIEW" -> {
        abstractReq.supervisionExplanation = explanation
        PermissionDecision.Ask
      }
      else -> null
    }
  }

  private companion object {
    /**
     * The regex splits after . ! or ? plus an optional closing quote or bracket when whitespace
     * follows, and after full-width 。！？ even with no whitespace.
     */
    val SENTENCE_SPLIT_REGEX = Regex(
      """(?<=[.!?]["'`”’‘“\[\\\])}」』）】》]?)\s+|(?<=[。！？]["'`”’‘“\[\\\])}」』）】》]?)\s*"""
    )
    val WHITESPACE_REGEX = Regex("""\s+""")

    @Deprecated("This is no-op placed to make it easier to sync this between google3 and here")
    const val MAX_CONTEXT_WORDS = 40

    /**
     * Returns about the last n characters, but moves the start forward to avoid splitting a
     * surrogate pair or a word; for example, "hello world foo" with n=5 starts at the 'd' in the
     * middle of "world" and moves to "foo".
     */
    private fun String.takeLastSafe(n: Int): String {
      if (n <= 0) return ""
      if (this.length <= n) return this
      var startIndex = this.length - n
      // A low surrogate at the start means the cut fell inside a pair, so the start moves one
      // character right.
      if (this[startIndex].isLowSurrogate() && startIndex > 0) {
        startIndex++
      }
      // Avoid breaking in the middle of a word
      if (startIndex > 0 && startIndex < this.length && !this[startIndex - 1].isWhitespace() && !this[startIndex].isWhitespace()) {
        val spaceIndex = (startIndex until this.length).firstOrNull { this[it].isWhitespace() } ?: -1
        if (spaceIndex != -1) {
          // Move forward past the whitespace to the start of the next word, if there is one.
          var nextWordIndex = spaceIndex
          while (nextWordIndex < this.length && this[nextWordIndex].isWhitespace()) {
            nextWordIndex += 1
          }
          // If only whitespace follows, the start stays where it is, even in the middle of a word,
          // so the result is not empty.
          if (nextWordIndex < this.length) {
            startIndex = nextWordIndex
          }
        }
      }
      return this.substring(startIndex)
    }
  }
}
