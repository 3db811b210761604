package com.google.tools.aiplugin.editor.changereview.agent.tools

import com.google.tools.aiplugin.editor.changereview.agent.CommentResponsePattern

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
    // Checked first, so a blank reply is reported even when the pattern rules are also broken.
    args.replyCommentText.isBlank() -> "replyCommentText cannot be blank."
    // Runs before the per-pattern rules, so a committed RESPONSE_AND_PROPOSED_FIX gets this
    // message rather than the missing-suggestion one.
    isUncommitted.not() &&
      (args.responsePattern == CommentResponsePattern.RESPONSE_AND_PROPOSED_FIX ||
        args.suggestionUpdates.isNotEmpty()) -> {
        "Proposing code fixes or selecting RESPONSE_AND_PROPOSED_FIX is strictly forbidden for already-committed changes."
      }
    else ->
      when (args.responsePattern) {
        CommentResponsePattern.RESPONSE_ONLY ->
          if (args.sectionUpdates.isNotEmpty() || args.suggestionUpdates.isNotEmpty()) {
            "RESPONSE_ONLY pattern cannot include sectionUpdates or suggestionUpdates."
          } else {
            null
          }
        CommentResponsePattern.RESPONSE_AND_DOC_UPDATE ->
          when {
            // Emptiness is checked before content, so an empty list gets the "requires" message
            // and never the blank-content one.
            args.sectionUpdates.isEmpty() ->
              "RESPONSE_AND_DOC_UPDATE pattern requires at least one non-empty SectionUpdate in sectionUpdates."
            args.sectionUpdates.any { it.updatedContent.isBlank() } ->
              "SectionUpdate updatedContent cannot be blank."
            args.suggestionUpdates.isNotEmpty() ->
              "RESPONSE_AND_DOC_UPDATE pattern cannot include suggestionUpdates."
            else -> null
          }
        CommentResponsePattern.RESPONSE_AND_PROPOSED_FIX ->
          when {
            args.suggestionUpdates.isEmpty() ->
              "RESPONSE_AND_PROPOSED_FIX pattern requires at least one SuggestionUpdate in suggestionUpdates."
            // One SuggestionUpdate with any single blank field rejects the whole call.
            args.suggestionUpdates.any {
              it.summary.isBlank() || it.description.isBlank() || it.fixPrompt.isBlank()
            } -> "SuggestionUpdate summary, description, and fixPrompt cannot be blank."
            else -> null
          }
      }
  }
