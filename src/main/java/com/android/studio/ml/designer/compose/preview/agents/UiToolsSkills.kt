package com.android.studio.ml.designer.compose.preview.agents

import com.google.studiobot.agentsdk.tools.SimplePayload
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.icons.ToolIconEnum
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import kotlinx.serialization.Serializable

/** A UI tools skill: its instructions and the references they link to, by name. */
class Skill(val description: String?, val content: String, val references: Map<String, String>)

/** Where the UI tools skills come from. */
fun interface SkillSource {
  fun getSkills(): Map<String, Skill>
}

/**
 * The skills shipped in the plug-in's resources: `ui-tools-skills/index.txt` names them; each is
 * `ui-tools-skills/<name>/SKILL.md` (a `description:` line in its `---` front matter) with its references in
 * `ui-tools-skills/<name>/references/<reference>.md`, named in a `references:` line.
 */
class ResourceSkillSource(private val root: String = "ui-tools-skills") : SkillSource {
  private fun read(path: String): String? =
    javaClass.classLoader.getResourceAsStream("$root/$path")?.use { it.readBytes().decodeToString() }

  override fun getSkills(): Map<String, Skill> =
    read("index.txt").orEmpty().lines().map(String::trim).filter(String::isNotEmpty).associateWith { name ->
      val text = read("$name/SKILL.md").orEmpty()
      val frontMatter = text.substringAfter("---\n", "").substringBefore("\n---", "")
      fun field(key: String) = frontMatter.lines().firstOrNull { it.startsWith("$key:") }?.substringAfter(':')?.trim()
      val references = field("references").orEmpty().split(',').map(String::trim).filter(String::isNotEmpty)
      Skill(field("description"), text, references.associateWith { read("$name/references/$it.md").orEmpty() })
    }
}

@Serializable
data class UiToolsSkillsToolArgs(
  @ToolArgument(description = "The name of the skill, from the list of available skills.") val skillName: String,
  @ToolArgument(description = "The name of a reference linked from the skill, to read that reference instead.", optional = true)
  val referenceName: String? = null,
)

/** Answers with the skill's text, or with the reference's when one is named. */
class UiToolsSkillsToolHandler(private val args: UiToolsSkillsToolArgs, private val tool: UiToolsSkillsTool) : ToolHandler {
  override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
    step.updatePayload(SimplePayload(args, ToolIconEnum.FILE, "Read skill ${listOfNotNull(args.skillName, args.referenceName).joinToString("/")}"))
    val skill = tool.skills[args.skillName]
    if (skill == null) {
      step.setResponse(
        Response.error("Unknown skill '${args.skillName}'. Available skills: ${tool.skills.keys.joinToString()}", ToolExecutionStatus.ERR_FILE_NOT_FOUND)
      )
      return
    }
    val reference = args.referenceName?.takeIf { it.isNotBlank() }
    if (reference == null) return step.setResponse(Response.success(skill.content))
    val text = skill.references[reference]
    step.setResponse(
      if (text != null) Response.success(text)
      else Response.error("Skill '${args.skillName}' has no reference '$reference'. Its references: ${skill.references.keys.joinToString()}", ToolExecutionStatus.ERR_FILE_NOT_FOUND)
    )
  }
}
