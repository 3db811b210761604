package com.google.studiobot.agentsdk.prompt

import com.google.studiobot.agentsdk.tools.Tool

/** The sections of a system prompt, in the order they are written. */
enum class PromptSectionType {
  PERSONA,
  SYSTEM_INSTRUCTIONS,
  DOMAIN_INSTRUCTIONS,
  TOOL_INSTRUCTIONS,
  PROJECT_STRUCTURE,
  SKILLS,
}

/** A change to one prompt section. */
sealed interface PromptSectionOp {
  val type: PromptSectionType

  data class Append(override val type: PromptSectionType, val text: String) : PromptSectionOp

  data class Replace(override val type: PromptSectionType, val text: String) : PromptSectionOp
}

typealias PromptSectionOps = Map<PromptSectionType, PromptSectionOp>

/** The finished sections of a prompt. */
typealias PromptSections = Map<PromptSectionType, String>

/** Joins the sections, in the order of [PromptSectionType], with blank lines between them. */
fun buildPrompt(sections: PromptSections): String =
  PromptSectionType.entries.mapNotNull { sections[it]?.takeIf(String::isNotBlank) }.joinToString("\n\n")

/** Builds a system prompt from default sections and the operations that users and agents add. */
class SystemPromptBuilder(private val defaults: PromptSections) {
  fun buildPromptSections(
    userPrompts: List<PromptSectionOps>,
    agentPrompts: List<PromptSectionOps>,
    projectStructureContext: String?,
    userSystemInstructions: String?,
    skillInstructions: String?,
    modelInstructions: String?,
    agentTools: List<Tool<*>>,
  ): PromptSections {
    val sections = defaults.toMutableMap()
    for (op in (agentPrompts + userPrompts).flatMap { it.values }) {
      sections[op.type] =
        when (op) {
          is PromptSectionOp.Append -> listOfNotNull(sections[op.type], op.text).joinToString("\n\n")
          is PromptSectionOp.Replace -> op.text
        }
    }
    fun append(type: PromptSectionType, text: String?) {
      // A section an operation removed (replaced by "") stays empty.
      if (!text.isNullOrBlank() && sections[type] != "") sections[type] = listOfNotNull(sections[type], text).joinToString("\n\n")
    }
    append(PromptSectionType.SYSTEM_INSTRUCTIONS, userSystemInstructions)
    append(PromptSectionType.SYSTEM_INSTRUCTIONS, modelInstructions)
    append(PromptSectionType.PROJECT_STRUCTURE, projectStructureContext)
    append(PromptSectionType.SKILLS, skillInstructions)
    append(PromptSectionType.TOOL_INSTRUCTIONS, agentTools.joinToString("\n") { "- ${it.name}" }.ifEmpty { null }?.let { "Available tools:\n$it" })
    return sections
  }
}

/** Builds prompt section operations: `build { replace(type, text); append(type, text) }`. */
class PromptSectionOperationBuilder {
  private val ops = LinkedHashMap<PromptSectionType, PromptSectionOp>()

  fun replace(section: PromptSectionType, content: String) {
    ops[section] = PromptSectionOp.Replace(section, content)
  }

  fun append(type: PromptSectionType, text: String) {
    ops[type] = PromptSectionOp.Append(type, text)
  }

  /** Leaves the section out of the prompt. */
  fun remove(section: PromptSectionType) {
    ops[section] = PromptSectionOp.Replace(section, "")
  }

  companion object {
    fun build(block: PromptSectionOperationBuilder.() -> Unit): PromptSectionOps = PromptSectionOperationBuilder().apply(block).ops

    /** A prompt of [systemInstruction] alone: every other section is removed. */
    fun createSystemInstructionAndRemoveAllOthers(systemInstruction: String): PromptSectionOps = build {
      PromptSectionType.entries.forEach(::remove)
      replace(PromptSectionType.SYSTEM_INSTRUCTIONS, systemInstruction)
    }
  }
}
