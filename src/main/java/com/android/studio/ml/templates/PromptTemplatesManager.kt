package com.android.studio.ml.templates

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/** Where a prompt template comes from: [IDE] is the text the IDE ships (the built-in providers). */
enum class PromptTemplateScheme {
  IDE,
}

/** The prompt library's templates of a project. */
@Service(Service.Level.PROJECT)
class PromptTemplatesManager(private val project: Project) {
  /** The text of built-in prompt [id] of [group] in scheme [from], or null when no provider holds it. */
  fun builtInPrompt(group: String, id: String, from: PromptTemplateScheme): String? =
    when (from) {
      PromptTemplateScheme.IDE ->
        BuiltInPromptsProvider.EP_NAME.extensionList
          .filter { it.groupId == group }
          .firstNotNullOfOrNull { provider -> provider.idePrompts().firstOrNull { it.id == id } }
          ?.text
    }

  companion object {
    fun getInstance(project: Project): PromptTemplatesManager = project.service()
  }
}

object PromptTemplateMacros {
  /** Replaces each `$NAME` of [values] in [template] with its value; other `$` text stays. */
  fun replaceMacros(template: String, values: Map<String, String>): String =
    Regex("\\$([A-Za-z_][A-Za-z0-9_]*)").replace(template) { match -> values[match.groupValues[1]] ?: match.value }
}
