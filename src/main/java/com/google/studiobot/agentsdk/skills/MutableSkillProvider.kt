package com.google.studiobot.agentsdk.skills

import com.google.studiobot.agentsdk.config.ConfigSearchRule
import com.google.studiobot.datamodel.config.ConfigScope
import com.google.studiobot.datamodel.skills.Skill
import com.google.studiobot.datamodel.skills.SkillFolder
import com.intellij.openapi.project.Project
import java.nio.file.Path

/** The folders, under the user's home and the project root, that hold skills. */
val SEARCH_SUB_DIRS: List<String> = SkillFolder.entries.mapNotNull { it.path }

/** SKILL.md files in each skills folder, or in a folder one level below it, in either scope. */
val SKILL_SEARCH_RULES: List<ConfigSearchRule> =
  listOf(ConfigSearchRule(setOf(ConfigScope.USER_HOME, ConfigScope.PROJECT_ROOT), SEARCH_SUB_DIRS, "SKILL.md"))

/** A [SkillProvider] whose skills can be installed and uninstalled. */
interface MutableSkillProvider : SkillProvider {
  /** The folders whose changes change this provider's skills. */
  fun getSkillRootsToWatch(project: Project): List<String>

  fun getSupportedScopes(): Set<ConfigScope>

  /** Copies the skill in [sourceDir] into [targetScope]'s [targetFolder]. */
  suspend fun installSkill(project: Project, sourceDir: Path, targetScope: ConfigScope, targetFolder: SkillFolder?)

  suspend fun uninstallSkill(project: Project, skill: Skill)

  /** Whether [absolutePath] lies among the skills bundled with the IDE, which cannot be changed. */
  fun isBundledSkillsPath(absolutePath: String): Boolean = false
}
