/*
 * Each getter loads its prompt again from PromptManager on every access, with no caching here; a
 * missing resource throws IllegalArgumentException when the getter is read.
 */
package com.android.studio.ml.npa

import com.android.studio.ml.designer.compose.preview.agents.prompts.PromptManager

/** The Android agents' shared prompt texts (the PromptManager `common/` prompts). */
object PromptConstants {
  val ANDROID_PROJECT_COMMON_PROMPT: String
    get() = PromptManager.getInstance().getPrompt("common/android_project_common_prompt")

  val MANAGER_AGENT_ROLE: String
    get() = PromptManager.getInstance().getPrompt("common/manager_agent_role")

  val ANDROID_AGENT_CONTEXT_AND_GUIDELINES: String
    get() = PromptManager.getInstance().getPrompt("common/android_agent_context_and_guidelines")
}
