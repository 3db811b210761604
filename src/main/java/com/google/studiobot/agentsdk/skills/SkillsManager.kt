package com.google.studiobot.agentsdk.skills

import com.google.studiobot.datamodel.config.ConfigScope
import com.google.studiobot.datamodel.skills.Skill
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project

/** Changes the project's skills: which are enabled, and in which scope each is installed. */
@Service(Service.Level.PROJECT)
class SkillsManager(private val project: Project) {
  private val properties
    get() = PropertiesComponent.getInstance(project)

  private fun disabledSkills(): List<String> = properties.getList(DISABLED_SKILLS_KEY).orEmpty()

  fun isSkillEnabled(name: String): Boolean = name !in disabledSkills()

  fun setSkillEnabled(name: String, enabled: Boolean) {
    val disabled = disabledSkills().toMutableSet().apply { if (enabled) remove(name) else add(name) }
    properties.setList(DISABLED_SKILLS_KEY, disabled.sorted())
  }

  /** The installed (not bundled) copies of skill [name], in [scope] or in every scope, with their providers. */
  private suspend fun instances(name: String, scope: ConfigScope?): List<Pair<MutableSkillProvider, Skill>> =
    SkillProvider.EP_NAME.extensionList.filterIsInstance<MutableSkillProvider>().flatMap { provider ->
      provider.getSkills(project)
        .filter { it.name == name && (scope == null || it.source?.scope == scope) && !provider.isBundledSkillsPath(it.path) }
        .map { provider to it }
    }

  /** Installs skill [name] of scope [from] into scope [to], then uninstalls it from [from]. */
  suspend fun moveSkill(name: String, from: ConfigScope, to: ConfigScope) {
    val (provider, skill) = instances(name, from).firstOrNull() ?: throw IllegalArgumentException("No skill '$name' in $from.")
    require(to in provider.getSupportedScopes()) { "Skills cannot be installed in $to." }
    provider.installSkill(project, skill.location.parent, to, skill.source?.folder)
    provider.uninstallSkill(project, skill)
  }

  /** Uninstalls skill [name] from [scope], or from every scope when it is null. */
  suspend fun uninstallSkill(name: String, scope: ConfigScope?) {
    instances(name, scope).forEach { (provider, skill) -> provider.uninstallSkill(project, skill) }
  }

  companion object {
    private const val DISABLED_SKILLS_KEY = "studiobot.v2.skills.disabled"

    fun getInstance(project: Project): SkillsManager = project.getService(SkillsManager::class.java)
  }
}
