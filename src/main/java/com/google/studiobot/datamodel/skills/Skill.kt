package com.google.studiobot.datamodel.skills

import java.nio.file.Path

/** The folders, relative to the user's home or the project root, that skills are found in. */
enum class SkillFolder(val path: String?) {
  DOT_SKILLS(".skills"),
  DOT_ANDROID_STUDIO_SKILLS(".androidstudio/skills"),
  DOT_AGENTS_SKILLS(".agents/skills"),
}

/** Where a skill was found. */
data class SkillSource(val folder: SkillFolder)

/** The header of a SKILL.md file. */
data class SkillFrontmatter(val name: String, val description: String)

/** A skill: a SKILL.md file whose instructions the agent can follow. */
data class Skill(val frontmatter: SkillFrontmatter, val location: Path, val source: SkillSource? = null) {
  val name: String
    get() = frontmatter.name

  val path: String
    get() = location.toString()
}
