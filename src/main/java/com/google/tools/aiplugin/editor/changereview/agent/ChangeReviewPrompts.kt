/*
 * System instruction sections for the review agents; each is appended to the default system
 * instructions through PromptSectionOp.Append. The tool names they mention must match the names
 * the tools register in ChangeReviewTools.
 */
package com.google.tools.aiplugin.editor.changereview.agent

import com.google.studiobot.agentsdk.prompt.PromptSectionOp
import com.google.studiobot.agentsdk.prompt.PromptSectionType

/** The system instructions of the check-changes agent. */
object CheckChangePrompt {
  /**
   * Gives the check agent an order of work: first an overview through change_review_text, then one
   * change_review_suggestion per issue, and finally a plain-text answer with the analysis.
   */
  val promptProvider: Map<PromptSectionType, PromptSectionOp> =
    mapOf(
      PromptSectionType.SYSTEM_INSTRUCTIONS to
        PromptSectionOp.Append(
          PromptSectionType.SYSTEM_INSTRUCTIONS,
          """
          # Change review
          You are reviewing a set of code changes. Read the diff chunks you are given (and the files, where you need more context).
          Record an overview of the changes with `change_review_text`: what they do and how well.
          Then call `change_review_suggestion` once for each and every issue you find (bugs, deficiencies, risky code), with a prompt that another agent can follow to fix it.
          Finally answer with your detailed analysis of the changes as plain text.
          """.trimIndent(),
        )
    )
}

/** The system instructions of the guided-walkthrough agents (themes, then each theme's narrative). */
object CreateWalkthroughPrompt {
  /**
   * Shared by the theme and narrative agents. Chunks are referred to by CHUNK ID because the diff
   * and theme tools take chunk ids.
   */
  val promptProvider: Map<PromptSectionType, PromptSectionOp> =
    mapOf(
      PromptSectionType.SYSTEM_INSTRUCTIONS to
        PromptSectionOp.Append(
          PromptSectionType.SYSTEM_INSTRUCTIONS,
          """
          # Guided walkthrough
          You explain a set of code changes to a reviewer as a guided walkthrough, grouped in themes.
          Refer to diff chunks only by their CHUNK ID. Follow the task's instructions on which review tools to call.
          """.trimIndent(),
        )
    )
}
