package com.google.tools.aiplugin.editor.changereview.agent

import com.android.tools.idea.studiobot.FileChange
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.prompt.PromptSectionOp
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.datamodel.tools.ToolSetId
import com.google.tools.aiplugin.editor.changereview.model.ChangeReviewData
import com.google.tools.aiplugin.editor.changereview.model.StructuredDiffCoverage
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** How the comment agent answered: with a reply only, also with new text for the document, or also with a new fix. */
enum class CommentResponsePattern {
  RESPONSE_ONLY,
  RESPONSE_AND_DOC_UPDATE,
  RESPONSE_AND_PROPOSED_FIX,
}

/** The prompts of the comment agent. */
object CommentResponsePrompt {
  /** The turn's prompt: where the thread is, what it quotes, and its comments so far. */
  fun buildCompactCommentPrompt(
    targetType: String,
    targetId: String,
    quotedSnippet: String?,
    threadHistory: String,
    isPendingOrigin: Boolean,
  ): String = buildString {
    appendLine("Reply to the reviewer's comment thread on the $targetType `$targetId` of the review.")
    quotedSnippet?.takeIf { it.isNotBlank() }?.let { appendLine("The thread quotes:\n```\n$it\n```") }
    appendLine("The thread so far:\n$threadHistory")
    appendLine("Answer with `respond_to_review_comment`.")
    if (!isPendingOrigin) appendLine("These changes are committed: propose no fixes for them.")
  }

  /** The comment agent's instructions, with the reviewed changes and the review as context. */
  fun systemInstructions(fileChanges: List<FileChange>, changeReview: ChangeReviewData?, reviewTranscript: String?): String = buildString {
    appendLine("# Review comments")
    appendLine("You wrote a review of code changes; the reviewer comments on it. Call `respond_to_review_comment` once per comment with your reply.")
    appendLine("Pick RESPONSE_ONLY to answer, RESPONSE_AND_DOC_UPDATE to also rewrite the commented part of the review, RESPONSE_AND_PROPOSED_FIX to also propose a fix.")
    appendLine()
    appendLine("## The changes")
    appendLine(StructuredDiffCoverage(fileChanges).listChunks(false))
    changeReview?.summary?.let { summary ->
      appendLine("## Your review")
      appendLine(summary.description)
      summary.suggestions.forEach { appendLine("### Suggestion ${it.id}: ${it.summary}\n${it.description}") }
    }
    reviewTranscript?.let { appendLine("## Your analysis\n$it") }
  }
}

/** The conversations that answer a review session's comments: one per session, created on the first comment. */
@Service(Service.Level.PROJECT)
class CommentAgentService(private val project: Project) {
  private val conversations = ConcurrentHashMap<String, ReviewConversation>()
  private val pendingOrigin = ConcurrentHashMap<String, Boolean>()
  private val mutex = Mutex()

  suspend fun getOrCreateCommentConversation(
    sessionId: String,
    model: ModelApi,
    isPendingOrigin: Boolean,
    liveConversation: ReviewConversation?,
    fileChanges: List<FileChange>,
    changeReview: ChangeReviewData?,
  ): ReviewConversation =
    mutex.withLock {
      conversations[sessionId]
        ?: run {
          val transcript = liveConversation?.state?.value?.trajectory?.steps?.filterIsInstance<ModelResponseStep>()?.lastOrNull()?.text
          val instructions = CommentResponsePrompt.systemInstructions(fileChanges, changeReview, transcript)
          val config =
            AgentConfigurations.customAgent(
              mapOf(PromptSectionType.SYSTEM_INSTRUCTIONS to PromptSectionOp.Append(PromptSectionType.SYSTEM_INSTRUCTIONS, instructions)),
              listOf(ToolSetId.READ_FILE, ToolSetId.REVIEW_CHANGES),
            )
          ReviewConversation.create(project, config).also {
            it.configureWith(ModelId.getId(model.config), RunConfig(), GenerationConfig.defaultForAgent())
            conversations[sessionId] = it
          }
        }
        .also { pendingOrigin[it.id] = isPendingOrigin }
    }

  /** Whether the comments of this conversation are on pending (uncommitted) changes. */
  fun isPendingOrigin(conversationId: String): Boolean = pendingOrigin[conversationId] ?: false

  /** Forgets the session's comment conversation; the next comment starts a new one. */
  fun reset(sessionId: String) {
    conversations.remove(sessionId)?.let { pendingOrigin.remove(it.id) }
  }

  companion object {
    fun getInstance(project: Project): CommentAgentService = project.service()
  }
}
