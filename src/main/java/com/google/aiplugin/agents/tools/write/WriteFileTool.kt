/*
 * Writes a file's whole text, creating the file and its folders when they are missing. The handler
 * follows a fixed order: look up the path, reject a folder, read the current text, and build a
 * unified diff against the new text for the permission request. Only once permission is approved
 * does it create the file and set the text through the file's document in a write command on the
 * EDT. Because permission comes first, a refused request leaves no new empty file behind. A
 * successful write is then recorded in the document tracker and reported as a WRITE interaction.
 */
package com.google.aiplugin.agents.tools.write

import com.google.aiplugin.agents.AgentsCoreBundle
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
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.LocalFileSystem
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@Serializable
data class WriteFileArgs(
  @ToolArgument("The absolute path of the file to write; it is created if it does not exist.") val absolutePath: String,
  @ToolArgument("The whole new text of the file.") val text: String,
)

@ToolDescription(summary = "Writes a file's whole text, creating the file if needed.")
@ToolResult("Whether the file was written.")
class WriteFileTool : Tool<WriteFileArgs> {
  override val name = "write_file"
  /**
   * The payload is a plain SimplePayload around the arguments, so the step stores no diff.
   */
  override val serializationId = "SimplePayload_WriteFileTool_v1"
  override val payloadSerializer: KSerializer<out ToolCallPayload<WriteFileArgs>> = SimplePayload.serializer(WriteFileArgs.serializer())

  override fun createHandler(context: ToolContext, args: WriteFileArgs) = ToolHandler { step, _ ->
    step.updatePayload(SimplePayload(args, ToolIconEnum.FILE, "Write ${args.absolutePath}"))
    val existing = findVirtualFile(args.absolutePath, LocalFileSystem.getInstance(), allowEmpty = true)
    // A null result means there is no file yet, and the file is created further down.
    if (existing?.isDirectory == true) {
      step.setResponse(Response.error("${args.absolutePath} is a folder", ToolExecutionStatus.ERR_IO_EXCEPTION))
      return@ToolHandler
    }
    // For a new file, or one with no document, before is empty, so the diff shows every line as
    // added.
    val before = existing?.let { readAction { FileDocumentManager.getInstance().getDocument(it)?.text } }.orEmpty()
    val checkerContext = PermissionChecker.Context(context.project, context.permissionChecker)
    // For example, a new file with text "x\ny\n" gives the hunk header "@@ -1,0 +1,2 @@" followed
    // by "+x" and "+y".
    val diff = ReplacementChunkProcessor.unifiedDiff(before, args.text)
    val request = FilePermissionRequest.request(checkerContext, args.absolutePath, existing, FilePermission.FileOperation.WRITE, diff)
    // A refused request stops here, before anything on disk is created or changed.
    if (!context.isPermissionApproved(step, request)) return@ToolHandler

    val target = File(args.absolutePath)
    val file =
      existing
        ?: withContext(Dispatchers.IO) {
          // Missing parent folders are created first, then an empty file; the refresh makes the
          // virtual file system see it, and a null result falls through to the error below.
          target.parentFile?.mkdirs()
          target.writeText("")
          LocalFileSystem.getInstance().refreshAndFindFileByIoFile(target)
        }
        ?: run {
          step.setResponse(Response.error("could not create ${args.absolutePath}", ToolExecutionStatus.ERR_IO_EXCEPTION))
          return@ToolHandler
        }
    // The text goes through the file's document, so an open editor shows it, and is saved at once.
    val written = withContext(Dispatchers.EDT) {
      val commandName = AgentsCoreBundle.message("sml.studiobot.tools.file.edit.command.name", target.name)
      // done stays false when the file has no document; that case ends in the "could not write"
      // error.
      var done = false
      WriteCommandAction.runWriteCommandAction(context.project, commandName, null, {
        val document = FileDocumentManager.getInstance().getDocument(file) ?: return@runWriteCommandAction
        document.setText(args.text)
        // Saving at once puts the text on disk inside the same command, not only in the document.
        FileDocumentManager.getInstance().saveDocument(document)
        done = true
      })
      done
    }
    if (!written) {
      step.setResponse(Response.error("could not write ${args.absolutePath}", ToolExecutionStatus.ERR_IO_EXCEPTION))
      return@ToolHandler
    }
    // Recorded only after a successful write, with exactly the text that was written.
    context.documentTracker.record(args.absolutePath, args.text)
    context.fileInteractionReporter.registerInteraction(file, FileInteractionListener.InteractionType.WRITE)
    step.setResponse(Response.success("file was written"))
  }
}
