/*
 * Reads a file, or a range of its lines, for the agent. The handler resolves the absolute path,
 * rejects a missing file or a folder, and asks for read permission. It then takes the text from
 * the IDE document when one exists and from disk otherwise. The text read is recorded with the
 * document tracker and reported as a file interaction before the requested lines are cut out.
 */
package com.google.aiplugin.agents.tools.read

import com.google.studiobot.agentsdk.permissions.FilePermission
import com.google.studiobot.agentsdk.permissions.FilePermissionRequest
import com.google.studiobot.agentsdk.permissions.PermissionChecker
import com.google.studiobot.agentsdk.tools.FileInteractionListener
import com.google.studiobot.agentsdk.tools.SimplePayload
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.google.studiobot.agentsdk.utils.findVirtualFile
import com.google.studiobot.datamodel.icons.ToolIconEnum
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.application.readAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.LocalFileSystem
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@Serializable
data class ReadFileArgs(
  @ToolArgument("The absolute path of the file to read.") val absolutePath: String,
  @ToolArgument("The first line to read (1-based); -1 for the whole file.", optional = true) val startLine: Int = -1,
  @ToolArgument("The last line to read (inclusive); -1 for the end of the file.", optional = true) val endLine: Int = -1,
)

@ToolDescription(
  summary = "Reads a file's text, or the lines startLine..endLine of it.",
  description = "A file open in an editor is read with its unsaved changes.",
)
@ToolResult("The text of the file, or of the lines asked for.")
class ReadFileTool : Tool<ReadFileArgs> {
  override val name = "read_file"
  override val serializationId = "SimplePayload_ReadFileTool_v1"
  override val payloadSerializer: KSerializer<out ToolCallPayload<ReadFileArgs>> = SimplePayload.serializer(ReadFileArgs.serializer())

  override fun createHandler(context: ToolContext, args: ReadFileArgs) = ToolHandler { step, _ ->
    step.updatePayload(SimplePayload(args, ToolIconEnum.FILE, "Read ${args.absolutePath}"))
    val file = findVirtualFile(args.absolutePath, LocalFileSystem.getInstance(), allowEmpty = true)
    // A directory is reported the same way as a missing file, with the file-not-found status.
    if (file == null || file.isDirectory) {
      step.setResponse(Response.error("file not found: ${args.absolutePath}", ToolExecutionStatus.ERR_FILE_NOT_FOUND))
      return@ToolHandler
    }
    val checkerContext = PermissionChecker.Context(context.project, context.permissionChecker)
    val request = FilePermissionRequest.request(checkerContext, args.absolutePath, file, FilePermission.FileOperation.READ)
    // When permission is refused, the handler ends without setting a response of its own.
    if (!context.isPermissionApproved(step, request)) return@ToolHandler
    // The document holds an open editor's unsaved text; it is loaded from disk otherwise.
    val text = readAction { FileDocumentManager.getInstance().getDocument(file)?.text } ?: String(file.contentsToByteArray())
    // What the agent has now seen is what its next edit of the file is checked against.
    context.documentTracker.record(args.absolutePath, text)
    context.fileInteractionReporter.registerInteraction(file, FileInteractionListener.InteractionType.READ)
    val lines = text.lines()
    val from = if (args.startLine < 1) 0 else args.startLine - 1
    val to = if (args.endLine < 0) lines.size else args.endLine.coerceAtMost(lines.size)
    // For the whole range the text is returned unchanged, trailing newline included. A start past
    // the end or after endLine is clamped to `to` and yields an empty string, and so does endLine
    // 0.
    step.setResponse(Response.success(if (from == 0 && to == lines.size) text else lines.subList(from.coerceAtMost(to), to).joinToString("\n")))
  }
}
