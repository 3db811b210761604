package com.android.studio.ml.templates

import com.intellij.openapi.extensions.ExtensionPointName

/** A group of the prompt library's built-in prompts, with the macros their texts may hold (`$NAME`). */
interface BuiltInPromptsProvider {
  val groupId: String
  val displayName: String
  val description: String
  val displayPriority: Int

  fun idePrompts(): List<PromptDefinition>

  fun macros(): List<Macro>

  data class PromptDefinition(val id: String, val name: String, val text: String)

  data class Macro(val name: String, val description: String)

  companion object {
    val EP_NAME = ExtensionPointName<BuiltInPromptsProvider>("com.android.studio.ml.builtInPromptsProvider")
  }
}
