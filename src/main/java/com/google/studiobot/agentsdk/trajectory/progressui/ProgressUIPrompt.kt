/*
 * Adds a progress-UI instruction to the system-instructions entry of a map of prompt-section
 * operations, keeping the caller's other sections as they are.
 */
package com.google.studiobot.agentsdk.trajectory.progressui

import com.google.studiobot.agentsdk.prompt.PromptSectionOp
import com.google.studiobot.agentsdk.prompt.PromptSectionOps
import com.google.studiobot.agentsdk.prompt.PromptSectionType

/** [replaceBy] with the instruction to show the task's steps in the progress UI under [agentName]. */
fun withProgressUI(replaceBy: PromptSectionOps, agentName: String): PromptSectionOps {
  val text =
    "## Progress UI\nAt the start, initialize the task progress UI titled \"$agentName\" with the task's steps by calling `update_progress_ui`, and update each step as it starts and completes."
  val type = PromptSectionType.SYSTEM_INSTRUCTIONS
  // An existing Replace or Append keeps its kind and gets the instruction after a blank line, so
  // the caller's own text stays first; with no entry, a new Append holds only the instruction.
  val op =
    when (val current = replaceBy[type]) {
      is PromptSectionOp.Replace -> current.copy(text = current.text + "\n\n" + text)
      is PromptSectionOp.Append -> current.copy(text = current.text + "\n\n" + text)
      null -> PromptSectionOp.Append(type, text)
    }
  return replaceBy + (type to op)
}

/**
 * Without a distinct JVM name, this extension and the top-level function would compile to the same
 * static signature and clash.
 */
@JvmName("withProgressUIOf")
fun PromptSectionOps.withProgressUI(agentName: String): PromptSectionOps = withProgressUI(this, agentName)
