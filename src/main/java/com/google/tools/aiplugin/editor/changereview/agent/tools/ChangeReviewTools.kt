/*
 * Implements the review tools that agents call. Each tool finds the receiver for the calling
 * conversation, passes its arguments on and answers the model with a success or error text.
 * Receivers come from the running turn registered for the conversation, a CheckChange or
 * Walkthrough harness, which also provides the diff coverage. Otherwise they come from the comment
 * registry, without coverage. A provider lists all five tools under the REVIEW_CHANGES tool set.
 */
package com.google.tools.aiplugin.editor.changereview.agent.tools

import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolsProvider
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolSetId
import com.google.tools.aiplugin.editor.changereview.harness.CheckChange
import com.google.tools.aiplugin.editor.changereview.harness.RunningTurns
import com.google.tools.aiplugin.editor.changereview.harness.Walkthrough
import com.google.tools.aiplugin.editor.changereview.model.Importance
import com.google.tools.aiplugin.editor.changereview.model.StructuredDiffCoverage
import com.intellij.openapi.project.Project
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/** A review tool's call as the timeline keeps it. */
@Serializable
data class ChangeReviewToolPayload<A>(override val args: A, override val summary: String) : ToolCallPayload<A>

/**
 * The review tools: each hands its arguments to the receiver that the running review step (or the comment registry)
 * has for the calling conversation, and answers with an error where there is none of its kind.
 */
abstract class ChangeReviewTool<A : Any, R : ChangeReviewToolReceiver>(
  override val name: String,
  private val receiverClass: Class<R>,
  private val args: KSerializer<A>,
) : Tool<A> {
  /**
   * Distinct per tool name, so the payloads of different tools serialize under different ids.
   */
  override val serializationId: String
    get() = "ChangeReviewToolPayload_$name"

  override val argsSerializer: KSerializer<A>
    get() = args

  /**
   * Built from the same args serializer, so the recorded payload carries the tool's own argument
   * type.
   */
  override val payloadSerializer: KSerializer<out ToolCallPayload<A>>
    get() = ChangeReviewToolPayload.serializer(args)

  /** Hands [args] on; returns the tool's answer to the model, or throws with what was wrong. */
  abstract fun deliver(receiver: R, args: A, coverage: StructuredDiffCoverage?): String

  /**
   * The second handler parameter is unused; everything goes through step, which first gets the
   * payload and then exactly one response.
   */
  override fun createHandler(context: ToolContext, args: A): ToolHandler = ToolHandler { step, _ ->
    val conversationId = context.invocationContext.conversationId
    // A running turn takes precedence: while a CheckChange or Walkthrough holds the conversation,
    // the comment registry is not consulted.
    val ctx = RunningTurns.byConversation[conversationId]
    // A harness may have no receiver for this conversation id, giving null, which then fails the
    // instance check below.
    val (receiver, coverage) =
      when (ctx) {
        is CheckChange -> ctx.idToReceiver[conversationId] to ctx.diffCoverage
        is Walkthrough -> ctx.idToReceiver[conversationId] to ctx.diffCoverage
        else -> CommentResponseRegistry.getInstance(context.project).getReceiver(conversationId) to null
      }
    step.updatePayload(ChangeReviewToolPayload(args, name))
    // A missing or wrong-kind receiver gets an availability error. Any exception from deliver,
    // including require and error failures, becomes an error response with its message, or its
    // toString when the message is null, so the model sees why.
    step.setResponse(
      if (!receiverClass.isInstance(receiver)) Response.error("`$name` is not available at this step of the review.")
      else runCatching { Response.success(deliver(receiverClass.cast(receiver), args, coverage)) }.getOrElse { Response.error(it.message ?: "$it") }
    )
  }
}

@ToolDescription(summary = "Adds a paragraph of explanation (Markdown) to the review document.")
class ChangeReviewTextTool : ChangeReviewTool<ChangeReviewTextTool.Args, ChangeReviewTextToolHandler.DataReceiver>(
  "change_review_text", ChangeReviewTextToolHandler.DataReceiver::class.java, Args.serializer()) {
  /**
   * Blank text is refused in deliver, not by the serializer.
   */
  @Serializable data class Args(@ToolArgument("The Markdown text to add.") val text: String)

  override fun deliver(receiver: ChangeReviewTextToolHandler.DataReceiver, args: Args, coverage: StructuredDiffCoverage?): String {
    /**
     * require throws IllegalArgumentException, which the handler turns into the error text the
     * model sees.
     */
    require(args.text.isNotBlank()) { "text must not be blank." }
    receiver.receiveText(args.text)
    return "Text added."
  }
}

@ToolDescription(summary = "Adds the diff chunk with the given id to the review document, where the explanation points to it.")
class ChangeReviewDiffTool : ChangeReviewTool<ChangeReviewDiffTool.Args, ChangeReviewDiffToolHandler.DataReceiver>(
  "change_review_diff", ChangeReviewDiffToolHandler.DataReceiver::class.java, Args.serializer()) {
  /**
   * importance falls back to MODERATE when the model leaves it out.
   */
  @Serializable
  data class Args(
    @ToolArgument("The CHUNK ID of the diff chunk.") val chunkId: Int,
    @ToolArgument("How much the chunk matters.", optional = true) val importance: Importance = Importance.MODERATE,
  )

  override fun deliver(receiver: ChangeReviewDiffToolHandler.DataReceiver, args: Args, coverage: StructuredDiffCoverage?): String {
    /**
     * With no coverage, as in comment conversations, or a null lookup, this fails with the
     * no-chunk message. single() also throws when the result does not hold exactly one usage.
     */
    val usage = coverage?.getChunkUsages(listOf(args.chunkId))?.single() ?: error("There is no chunk with id ${args.chunkId}.")
    receiver.receiveCode(usage.filePath, usage.chunk, args.importance)
    /**
     * The answer names the resolved file path, so the model can see which file the chunk belongs
     * to.
     */
    return "Chunk ${args.chunkId} of ${usage.filePath} added."
  }
}

@ToolDescription(summary = "Adds one theme of the change: a short title, its importance and the ids of the diff chunks it covers.")
class ChangeReviewThemeTool : ChangeReviewTool<ChangeReviewThemeTool.Args, ChangeReviewThemeToolHandler.DataReceiver>(
  "change_review_theme", ChangeReviewThemeToolHandler.DataReceiver::class.java, Args.serializer()) {
  @Serializable
  data class Args(
    @ToolArgument("The theme's title, under 6 words.") val title: String,
    @ToolArgument("How much the theme matters.") val importance: Importance,
    @ToolArgument("The CHUNK IDs of the diff chunks of this theme.") val chunkIds: List<Int>,
  )

  /**
   * Only the title is checked here; the chunk ids are passed on unchecked.
   */
  override fun deliver(receiver: ChangeReviewThemeToolHandler.DataReceiver, args: Args, coverage: StructuredDiffCoverage?): String {
    require(args.title.isNotBlank()) { "title must not be blank." }
    receiver.receiveTheme(args.title, args.importance, args.chunkIds)
    return "Theme \"${args.title}\" added."
  }
}

@ToolDescription(summary = "Records one issue found in the changes, with a prompt that an agent can follow to fix it.")
class ChangeReviewSuggestionTool : ChangeReviewTool<ChangeReviewSuggestionTool.Args, ChangeReviewSuggestionToolHandler.DataReceiver>(
  "change_review_suggestion", ChangeReviewSuggestionToolHandler.DataReceiver::class.java, Args.serializer()) {
  @Serializable
  data class Args(
    @ToolArgument("One line naming the issue.") val summary: String,
    @ToolArgument("The issue explained (Markdown).") val description: String,
    @ToolArgument("The instructions for an agent to fix it.") val fixPrompt: String,
    @ToolArgument("How much the issue matters.") val importance: Importance,
  )

  override fun deliver(receiver: ChangeReviewSuggestionToolHandler.DataReceiver, args: Args, coverage: StructuredDiffCoverage?): String {
    /**
     * description may be blank; summary and fixPrompt may not.
     */
    require(args.summary.isNotBlank() && args.fixPrompt.isNotBlank()) { "summary and fixPrompt must not be blank." }
    receiver.receiveSuggestion(args.summary, args.description, args.fixPrompt, args.importance)
    return "Suggestion \"${args.summary}\" recorded."
  }
}

/** The review tools, all in the REVIEW_CHANGES tool set. */
class ChangeReviewToolsProvider : ToolsProvider {
  private val tools = listOf(ChangeReviewTextTool(), ChangeReviewDiffTool(), ChangeReviewThemeTool(), ChangeReviewSuggestionTool(), RespondToReviewCommentTool())

  /**
   * The tool set is represented by its first tool, the text tool; the full list comes from
   * getToolSetTools.
   */
  override fun getToolSets(project: Project): Map<ToolSetId, Tool<*>> = mapOf(ToolSetId.REVIEW_CHANGES to tools.first())

  /**
   * RespondToReviewCommentTool is in the same set, so granting REVIEW_CHANGES exposes the comment
   * tool along with the review tools.
   */
  override fun getToolSetTools(project: Project): Map<ToolSetId, List<Tool<*>>> = mapOf(ToolSetId.REVIEW_CHANGES to tools)
}
