/*
 * Declares the grep tool: its arguments, the payload that shows the pattern with its matches and
 * their total, and the tool itself. The tool hands every call to a GrepToolHandler built with two
 * result caps.
 */
package com.google.aiplugin.agents.tools.search

import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * Only pattern is required; the path, globs, file mask and context counts default to empty or
 * zero.
 */
@Serializable
data class GrepToolArgs(
  @ToolArgument("The text or regular expression to find (case-insensitive).") val pattern: String,
  @ToolArgument("A file or folder to search in; the whole project when empty.", optional = true) val absolutePath: String = "",
  @ToolArgument("Comma-separated globs of files to search.", optional = true) val include: String = "",
  @ToolArgument("Comma-separated globs of files to leave out.", optional = true) val exclude: String = "",
  @ToolArgument("A file mask for the IDE's search, such as *.kt.", optional = true) val fileFilter: String = "",
  @ToolArgument("Lines of context before and after each match.", optional = true) val context: Int = 0,
  @ToolArgument("Lines of context before each match.", optional = true) val before: Int = 0,
  @ToolArgument("Lines of context after each match.", optional = true) val after: Int = 0,
)

/** What a grep call shows: its arguments, the matches found so far and their total. */
@Serializable
data class GrepPayload(override val args: GrepToolArgs, val results: List<SearchResult> = emptyList(), val total: Int = 0) :
  ToolCallPayload<GrepToolArgs> {
  /**
   * The singular is used only for exactly one match: 0 gives "0 matches" and 1 gives "1 match".
   */
  override val summary: String
    get() = "Searched for \"${args.pattern}\": $total match${if (total == 1) "" else "es"}"
}

/**
 * isLiteral, in this package, calls a pattern plain text when it holds none of the characters in
 * REGEX_SPECIAL_CHAR_ARRAY, such as *, ( or |.
 */
@ToolDescription(
  summary = "Finds lines matching a text or regular expression in the project's files.",
  description = "Case-insensitive; a pattern with regex characters is a regular expression, else plain text.",
)
@ToolResult("The matching lines, grouped by content root and file, with line numbers.")
class GrepTool : Tool<GrepToolArgs> {
  override val name = "grep"
  override val serializationId = "GrepTool_v1"
  override val payloadSerializer: KSerializer<out ToolCallPayload<GrepToolArgs>> = GrepPayload.serializer()

  /**
   * A new handler is made for each call, with the context, the arguments, MAX_RESULTS and
   * MAX_RESULTS_IN_RESPONSE, in that order.
   */
  override fun createHandler(context: ToolContext, args: GrepToolArgs): ToolHandler = GrepToolHandler(context, args, MAX_RESULTS, MAX_RESULTS_IN_RESPONSE)

  /** One matching line as the handler collects it. */
  data class InternalGrepResult(val file: String, val line: Int, val text: String, val contentRootPath: String)

  companion object {
    const val MAX_RESULTS = 1000
    const val MAX_RESULTS_IN_RESPONSE = 100
  }
}
