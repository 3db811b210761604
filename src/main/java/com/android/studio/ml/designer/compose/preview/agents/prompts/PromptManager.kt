/*
 * Loads an agent prompt by key from the classpath resource prompts/<key>.md, trimmed, or throws
 * IllegalArgumentException when the key has no resource; one shared instance serves every caller.
 */
package com.android.studio.ml.designer.compose.preview.agents.prompts

/** The agents' prompt templates, shipped as resources `prompts/<key>.md`. */
class PromptManager {
  fun getPrompt(key: String): String =
    javaClass.classLoader.getResourceAsStream("prompts/$key.md")?.use { it.readBytes().decodeToString().trim() }
      ?: throw IllegalArgumentException("No prompt '$key'")

  companion object {
    private val instance = PromptManager()

    fun getInstance(): PromptManager = instance
  }
}
