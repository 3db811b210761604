package com.google.studiobot.datamodel.skills

import com.google.studiobot.datamodel.config.ConfigScope
import java.nio.file.Path

/** The folders, relative to the user's home or the project root, that skills are found in. */
enum class SkillFolder(val path: String?) {
  DOT_SKILLS(".skills"),
  DOT_ANDROID_STUDIO_SKILLS(".androidstudio/skills"),
  DOT_AGENTS_SKILLS(".agents/skills"),
  /** Skills bundled with the IDE: no folder on disk. */
  BUILT_IN(null);

  companion object {
    fun fromPath(path: String): SkillFolder = entries.first { it.path == path }
  }
}

/** Where a skill was found. */
data class SkillSource(val folder: SkillFolder, val scope: ConfigScope? = null)

data class SkillMetadata(val author: String? = null)

/** The header of a SKILL.md file. */
data class SkillFrontmatter(val name: String, val description: String, val metadata: SkillMetadata? = null)

/** A skill: a SKILL.md file whose instructions the agent can follow. */
data class Skill(
  val frontmatter: SkillFrontmatter,
  val location: Path,
  val source: SkillSource? = null,
  val isEnabled: Boolean = true,
) {
  val name: String
    get() = frontmatter.name

  val path: String
    get() = location.toString()
}

/** What reading a SKILL.md gave: the skill, or why it is not one. */
sealed interface SkillParsingResult {
  data class Success(val skill: Skill) : SkillParsingResult

  data class Failure(val message: String) : SkillParsingResult
}
