/*
 * Defines the tool the comment agent calls to reply to a review comment thread, and validates the
 * reply before passing it on. When the handler runs, it records the call payload on the step and
 * looks up the receiver registered for the conversation. It then checks the arguments, using the
 * conversation's pending-origin flag as the uncommitted flag. The section updates, suggestion
 * updates and reply reach the receiver, in that order, only when a receiver exists and validation
 * returns null. Otherwise the step gets an error response and nothing is forwarded.
 */
package com.google.tools.aiplugin.editor.changereview.agent.tools

import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.datamodel.tools.Response
import com.google.tools.aiplugin.editor.changereview.agent.CommentAgentService
import com.google.tools.aiplugin.editor.changereview.agent.CommentResponsePattern
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.DocumentSectionUpdate
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.DocumentSuggestionUpdate
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/** The comment agent's reply to a review comment thread, with the document updates its pattern allows. */
@Serializable
data class RespondToReviewCommentArgs(
  @ToolArgument("Your reply to the reviewer (Markdown).") val replyCommentText: String,
  @ToolArgument("What the reply does besides answering.") val responsePattern: CommentResponsePattern,
  @ToolArgument("New text for the commented part of the review (RESPONSE_AND_DOC_UPDATE).", optional = true)
  val sectionUpdates: List<DocumentSectionUpdate> = emptyList(),
  @ToolArgument("Fixes to propose (RESPONSE_AND_PROPOSED_FIX).", optional = true)
  val suggestionUpdates: List<DocumentSuggestionUpdate> = emptyList(),
)

/** `respond_to_review_comment`: hands a valid reply to the receiver the comment controller registered for the conversation. */
@ToolDescription(summary = "Replies to the reviewer's comment thread on the review, optionally updating the review or proposing a fix.")
class RespondToReviewCommentTool : Tool<RespondToReviewCommentArgs> {
  override val name = "respond_to_review_comment"
  override val serializationId = "ChangeReviewToolPayload_respond_to_review_comment"
  override val argsSerializer: KSerializer<RespondToReviewCommentArgs> = RespondToReviewCommentArgs.serializer()
  override val payloadSerializer: KSerializer<out ToolCallPayload<RespondToReviewCommentArgs>> =
    ChangeReviewToolPayload.serializer(RespondToReviewCommentArgs.serializer())

  override fun createHandler(context: ToolContext, args: RespondToReviewCommentArgs): ToolHandler = ToolHandler { step, _ ->
    val conversationId = context.invocationContext.conversationId
    // The payload is recorded before any check, so the call's arguments stay on the step even when
    // the response ends up being an error.
    step.updatePayload(ChangeReviewToolPayload(args, name))
    val receiver = CommentResponseRegistry.getInstance(context.project).getReceiver(conversationId)
    val error = validateRespondToReviewCommentArgs(args, CommentAgentService.getInstance(context.project).isPendingOrigin(conversationId))
    step.setResponse(
      when {
        // A missing receiver is reported ahead of validation, so invalid arguments sent with no
        // registered receiver still get this message.
        receiver == null -> Response.error("There is no review comment to reply to.")
        error != null -> Response.error(error)
        else -> {
          // Document updates reach the receiver before the reply text. Either list may be empty,
          // for example under RESPONSE_ONLY, and is still passed on.
          receiver.onDocumentSectionUpdates(args.sectionUpdates)
          receiver.onDocumentSuggestionUpdates(args.suggestionUpdates)
          receiver.onCommentResponse(args.responsePattern, args.replyCommentText)
          Response.success("Reply posted.")
        }
      }
    )
  }
}

/**
 * A pure function that validates the structural requirements and schema constraints of response
 * payloads for review comments.
 *
 * @param args The fully structured arguments collected from the AI tool call.
 * @param isUncommitted Whether the review is analyzing uncommitted local modifications.
 * @return An error string if validation fails, or `null` if the configuration is sound.
 */
internal fun validateRespondToReviewCommentArgs(
  args: RespondToReviewCommentArgs,
  isUncommitted: Boolean
): String? =
  when {
    // Checks run top to bottom and the first failure wins. For example, a reply of "  " with
    // RESPONSE_ONLY gets the blank-text error before any pattern rule is looked at.
    args.replyCommentText.isBlank() -> "replyCommentText cannot be blank."
    // For committed changes, any suggestion update is rejected whatever the pattern. For example,
    // RESPONSE_AND_DOC_UPDATE with one suggestion gets this message rather than the
    // pattern-specific one below.
    isUncommitted.not() &&
      (args.responsePattern == CommentResponsePattern.RESPONSE_AND_PROPOSED_FIX ||
        args.suggestionUpdates.isNotEmpty()) -> {
        "Proposing code fixes or selecting RESPONSE_AND_PROPOSED_FIX is strictly forbidden for already-committed changes."
      }
    else ->
      when (args.responsePattern) {
        // RESPONSE_ONLY passes only when both update lists are empty.
        CommentResponsePattern.RESPONSE_ONLY ->
          if (args.sectionUpdates.isNotEmpty() || args.suggestionUpdates.isNotEmpty()) {
            "RESPONSE_ONLY pattern cannot include sectionUpdates or suggestionUpdates."
          } else {
            null
          }
        CommentResponsePattern.RESPONSE_AND_DOC_UPDATE ->
          when {
            args.sectionUpdates.isEmpty() ->
              "RESPONSE_AND_DOC_UPDATE pattern requires at least one non-empty SectionUpdate in sectionUpdates."
            // Whitespace-only content counts as blank, and one blank section rejects the whole
            // call.
            args.sectionUpdates.any { it.updatedContent.isBlank() } ->
              "SectionUpdate updatedContent cannot be blank."
            // This branch can fire only for uncommitted changes, because suggestions sent for
            // committed changes have already been rejected above.
            args.suggestionUpdates.isNotEmpty() ->
              "RESPONSE_AND_DOC_UPDATE pattern cannot include suggestionUpdates."
            else -> null
          }
        CommentResponsePattern.RESPONSE_AND_PROPOSED_FIX ->
          when {
            args.suggestionUpdates.isEmpty() ->
              "RESPONSE_AND_PROPOSED_FIX pattern requires at least one SuggestionUpdate in suggestionUpdates."
            // Every suggestion needs all three text fields non-blank, and one blank field in any
            // element rejects the whole call.
            args.suggestionUpdates.any {
              it.summary.isBlank() || it.description.isBlank() || it.fixPrompt.isBlank()
            } -> "SuggestionUpdate summary, description, and fixPrompt cannot be blank."
            else -> null
          }
      }
  }
