/*
 * Parses a SKILL.md file into a `Skill` or into a failure that carries a reason, which
 * `parseAndLog` turns into a log warning. Parsing first cuts out the front matter with a regex,
 * then loads it as YAML and takes its fields.
 */
package com.google.studiobot.agentsdk.skills

import com.google.studiobot.datamodel.skills.Skill
import com.google.studiobot.datamodel.skills.SkillFrontmatter
import com.google.studiobot.datamodel.skills.SkillMetadata
import com.google.studiobot.datamodel.skills.SkillParsingResult
import com.google.studiobot.datamodel.skills.SkillSource
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.vfs.VirtualFile
import org.yaml.snakeyaml.Yaml

/** Reads SKILL.md files: a YAML front matter between `---` lines (name, description, metadata.author), then the body. */
object SkillParser {
  private val LOG = Logger.getInstance(SkillParser::class.java)
  /**
   * `\A` anchors the match at the very start of the text, and the lazy group with DOT_MATCHES_ALL
   * spans lines but stops at the first closing `---`. That line may end in spaces or tabs and then
   * a line break or the end of the text, and both LF and CRLF breaks are accepted.
   */
  private val FRONT_MATTER = Regex("""\A---\r?\n(.*?)\r?\n---[ \t]*(\r?\n|\z)""", RegexOption.DOT_MATCHES_ALL)

  fun parse(file: VirtualFile): SkillParsingResult {
    val text = try { String(file.contentsToByteArray()) } catch (e: Exception) { return SkillParsingResult.Failure("cannot be read: ${e.message}") }
    // A leading byte-order mark is dropped first, since it would stop the `\A` anchor from seeing
    // the opening `---`.
    val header = FRONT_MATTER.find(text.removePrefix("\uFEFF")) ?: return SkillParsingResult.Failure("has no front matter between '---' lines")
    // Only the first line of the YAML error message is kept, so the reason fits in one log line.
    val fields = try { Yaml().load<Any?>(header.groupValues[1]) } catch (e: Exception) { return SkillParsingResult.Failure("has malformed front matter: ${e.message?.lineSequence()?.first()}") }
    if (fields !is Map<*, *>) return SkillParsingResult.Failure("has front matter that is not a map of fields")
    // A name that is missing, not a string, or only whitespace fails; the description below must
    // be a string but may be empty.
    val name = (fields["name"] as? String)?.trim().orEmpty()
    if (name.isEmpty()) return SkillParsingResult.Failure("has no 'name' in its front matter")
    val description = (fields["description"] as? String)?.trim() ?: return SkillParsingResult.Failure("has no 'description' in its front matter")
    // `toString` means a non-string author, such as a number, is still accepted.
    val author = ((fields["metadata"] as? Map<*, *>)?.get("author"))?.toString()
    // The skill keeps the file's path; its source is not set here but added by `parseAndLog`.
    return SkillParsingResult.Success(Skill(SkillFrontmatter(name, description, author?.let { SkillMetadata(it) }), file.toNioPath()))
  }

  /** The skill in [file] found in [source], or null (with a warning in the log) when the file is no skill. */
  fun parseAndLog(file: VirtualFile, source: SkillSource): Skill? =
    when (val result = parse(file)) {
      is SkillParsingResult.Success -> result.skill.copy(source = source)
      is SkillParsingResult.Failure -> null.also { LOG.warn("Skipped skill ${file.path}: it ${result.message}") }
    }

  /** The text after the front matter. */
  fun extractBodyText(content: String): String = content.removePrefix("\uFEFF").replaceFirst(FRONT_MATTER, "").trimStart('\r', '\n')
}
