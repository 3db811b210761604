package com.google.studiobot.agentsdk.skills

import com.google.studiobot.datamodel.skills.Skill
import com.intellij.openapi.components.Service
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

/** A source of skills, registered on the [EP_NAME] extension point. */
interface SkillProvider {
  suspend fun getSkills(project: Project): List<Skill>

  companion object {
    val EP_NAME = ExtensionPointName<SkillProvider>("com.google.studiobot.skillProvider")
  }
}

/** The project's skills, from every registered [SkillProvider]. */
@Service(Service.Level.PROJECT)
class SkillRegistry(private val project: Project) {
  suspend fun getAllSkillInstances(): List<Skill> {
    val manager = SkillsManager.getInstance(project)
    return SkillProvider.EP_NAME.extensionList.flatMap { it.getSkills(project) }.map { it.copy(isEnabled = manager.isSkillEnabled(it.name)) }
  }

  /** One enabled skill per name, the first provider's winning, for the agent's prompt. */
  suspend fun getModelInvocableSkills(): List<Skill> = getAllSkillInstances().filter { it.isEnabled }.distinctBy { it.name }

  companion object {
    fun getInstance(project: Project): SkillRegistry = project.getService(SkillRegistry::class.java)
  }
}
