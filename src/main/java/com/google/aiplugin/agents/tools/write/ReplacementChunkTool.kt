/*
 * Defines the arguments, step payload and tool entry for editing an existing file by exact-text
 * replacements. The tool hands each call's arguments to a ReplacementChunkHandler, together with
 * the local file system. ReplacementChunkArgs.Chunk has the same fields and defaults as
 * ReplacementChunk, which ReplacementChunkProcessor applies. The payload carries a DiffInfo with
 * the unified diff and the text after the edit, for display and for the step's summary.
 */
package com.google.aiplugin.agents.tools.write

import com.google.studiobot.agentsdk.tools.CriticResult
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * Serialized arguments of one call; the chunks are applied in list order, each to the text the
 * earlier ones left.
 */
@Serializable
data class ReplacementChunkArgs(
  @ToolArgument("The absolute path of the file to edit.") val absolutePath: String,
  @ToolArgument("The replacements, each of an exact text of the file by a new text.") val replacementChunks: List<Chunk>,
) {
  /**
   * With only targetContent and replacementContent given, a chunk searches the whole file and must
   * match exactly once, because startLine and endLine default to null and allowMultiple to false.
   */
  @Serializable
  data class Chunk(
    val targetContent: String,
    val replacementContent: String,
    val startLine: Int? = null,
    val endLine: Int? = null,
    val allowMultiple: Boolean = false,
  )
}

/** One replacement as the processor applies it: [targetContent] within lines [startLine]..[endLine] (1-based) if given. */
data class ReplacementChunk(
  val targetContent: String,
  val replacementContent: String,
  val startLine: Int? = null,
  val endLine: Int? = null,
  val allowMultiple: Boolean = false,
)

/** A unified diff of an edit and the file's text after it. */
@Serializable data class DiffInfo(val diffString: String? = null, val after: String? = null)

/**
 * displayName defaults to empty, and then the summary falls back to the path; the default diffInfo
 * has both diff and text null.
 */
@Serializable
data class ReplacementChunkPayload(
  override val args: ReplacementChunkArgs,
  val displayName: String = "",
  val diffInfo: DiffInfo = DiffInfo(),
  val isNewFile: Boolean = false,
  val criticResult: CriticResult? = null,
) : ToolCallPayload<ReplacementChunkArgs> {
  /**
   * For example, an empty displayName, path /a/B.kt and no critic result give "Edit /a/B.kt"; a
   * critic result whose summary is "2 problems" gives "Edit /a/B.kt: 2 problems".
   */
  override val summary: String
    get() = "Edit ${displayName.ifEmpty { args.absolutePath }}" + (criticResult?.let { ": ${it.summary}" } ?: "")
}

@ToolDescription(
  summary = "Edits an existing file by replacing exact pieces of its text.",
  description = "Each chunk's targetContent must occur once in the file (or within startLine..endLine), unless allowMultiple.",
)
@ToolResult("Whether the file was written, the chunks that could not be applied, and the problems the edit introduced.")
class ReplacementChunkTool : Tool<ReplacementChunkArgs> {
  override val name = "replace_text"
  override val serializationId = "ReplacementChunkTool_v1"
  /**
   * Steps of this tool are serialized as ReplacementChunkPayload, so the diff and the critic
   * result are stored with them.
   */
  override val payloadSerializer: KSerializer<out ToolCallPayload<ReplacementChunkArgs>> = ReplacementChunkPayload.serializer()

  /**
   * Every call gets a new handler bound to that call's context and arguments.
   */
  override fun createHandler(context: ToolContext, args: ReplacementChunkArgs): ToolHandler = ReplacementChunkHandler(context, args, LocalFileSystem.getInstance())
}

/** Keeps files the agent adds out of version control until the user adds them; the stand-in host has no VCS to tell. */
object AgentVcsIgnoreUtil {
  fun ignoreAdded(file: VirtualFile) = Unit
}
