/*
 * Serves text-file read and write requests for a project. When a conversation id resolves to a
 * live conversation, both operations are sent through it as "read_file" and "write_file" tool
 * calls, and tool errors become IllegalStateException. Otherwise the class works on disk itself,
 * after checking that the path lies under the project base path or a content root. Direct reads
 * prefer the editor's in-memory document over the disk text. Direct writes go to disk first, then
 * sync any open document and the virtual file system.
 */
package com.google.studiobot.agentsdk.acp.v1

import com.agentclientprotocol.model.ReadTextFileResponse
import com.agentclientprotocol.model.WriteTextFileResponse
import com.google.studiobot.agentsdk.conversations.AcpConversation
import com.google.studiobot.agentsdk.conversations.AcpConversationManager
import com.google.studiobot.datamodel.tools.Response
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class IdeV1FsOperations(
  val project: Project,
  private val conversationId: String? = null,
) {
  private val logger = Logger.getInstance(IdeV1FsOperations::class.java)

  // ── Filesystem Write/Read Operations ───────────────────────────────────────

  suspend fun fsReadTextFile(
    path: String,
    line: UInt?,
    limit: UInt?,
    _meta: JsonElement? = null,
  ): ReadTextFileResponse {
    logger.info("[ACP V1 Fs] Reading file: $path (line=$line, limit=$limit)")
    val conversation =
      if (conversationId != null) {
        // A failed lookup is not fatal and falls back to direct file access. Cancellation is
        // rethrown so coroutine cancellation still propagates.
        try {
          AcpConversationManager.getInstance(project).getAcpConversation(conversationId)
        } catch (e: CancellationException) {
          throw e
        } catch (e: Exception) {
          logger.debug("Failed to obtain conversation: ${e.message}", e)
          null
        }
      } else {
        null
      }
    if (conversation != null) {
      // Clamping in Long keeps UInt values above Int.MAX_VALUE from wrapping negative, and a line
      // of 0 becomes 1.
      val safeLine = line?.toLong()?.coerceIn(1L, Int.MAX_VALUE.toLong())?.toInt()
      val safeLimit = limit?.toLong()?.coerceAtMost(Int.MAX_VALUE.toLong())?.toInt()
      val startLine = safeLine ?: if (safeLimit != null) 1 else -1
      val endLine =
        if (safeLimit != null) {
          ((safeLine ?: 1).toLong() + safeLimit.toLong() - 1L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        } else {
          -1
        }

      val rawArgs =
        buildJsonObject {
          put("absolutePath", path)
          put("startLine", startLine)
          put("endLine", endLine)
        }
      val response = conversation.executeMcpToolCall("read_file", rawArgs)
      if (response.executionStatus.isError) {
        throw IllegalStateException(response.message ?: "Failed to read file: $path")
      }
      // A successful response without a message is returned as empty content.
      val content = response.message ?: ""
      return ReadTextFileResponse(content)
    }

    // No conversation available: access the file directly
    val file = validateProjectBoundary(path)
    // The cached document is read on the EDT so that unsaved editor edits win over disk. Disk is
    // read on IO only when no document is loaded.
    val docText = withContext(Dispatchers.EDT) {
      val vFile = LocalFileSystem.getInstance().findFileByIoFile(file)
      if (vFile != null && vFile.isValid) {
        FileDocumentManager.getInstance().getCachedDocument(vFile)?.text
      } else {
        null
      }
    }
    val fullText = docText ?: withContext(Dispatchers.IO) {
      if (file.exists()) {
        file.readText()
      } else {
        // error throws IllegalStateException, the same type the tool-call path uses for failures.
        error("File not found: $path")
      }
    }

    return if (line == null && limit == null) {
      ReadTextFileResponse(fullText)
    } else {
      val safeLine = line?.toLong()?.coerceIn(1L, Int.MAX_VALUE.toLong())?.toInt()
      val safeLimit = limit?.toLong()?.coerceAtMost(Int.MAX_VALUE.toLong())?.toInt()
      val start = ((safeLine ?: 1) - 1).coerceAtLeast(0)
      val count = safeLimit ?: Int.MAX_VALUE
      val sliced = fullText.lineSequence().drop(start).take(count).joinToString("\n")
      ReadTextFileResponse(sliced)
    }
  }

  suspend fun fsWriteTextFile(
    path: String,
    content: String,
    _meta: JsonElement? = null,
  ): WriteTextFileResponse {
    logger.info("[ACP V1 Fs] Writing file: $path (${content.length} chars)")
    val conversation =
      if (conversationId != null) {
        try {
          AcpConversationManager.getInstance(project).getAcpConversation(conversationId)
        } catch (e: CancellationException) {
          throw e
        } catch (e: Exception) {
          logger.debug("Failed to obtain conversation: ${e.message}", e)
          null
        }
      } else {
        null
      }
    if (conversation != null) {
      val rawArgs =
        buildJsonObject {
          put("absolutePath", path)
          put("text", content)
        }
      val response = conversation.executeMcpToolCall("write_file", rawArgs)
      if (response.executionStatus.isError) {
        throw IllegalStateException(response.message ?: "Failed to write file: $path")
      }
      return WriteTextFileResponse()
    }

    // No conversation available: access the file directly
    val file = validateProjectBoundary(path)
    withContext(Dispatchers.IO) {
      // Missing parent directories are created. If they still cannot be created, writeText throws.
      file.parentFile?.mkdirs()
      file.writeText(content)
    }
    withContext(Dispatchers.EDT) {
      // The refresh is needed because the file was changed behind the VFS. Without it, a newly
      // created file would not be found.
      val vFile = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(file)
      if (vFile != null && vFile.isValid) {
        val doc = FileDocumentManager.getInstance().getCachedDocument(vFile)
        // An open document that differs from the new content is replaced, so the editor does not
        // later save stale text over the disk write.
        if (doc != null && doc.text != content) {
          // Document changes must run inside a write command, which also makes this an undoable
          // step named "ACP Write File".
          WriteCommandAction.runWriteCommandAction(project, "ACP Write File", null, Runnable {
            doc.setText(content)
          })
        }
        // This call is synchronous and non-recursive, and only this one file is refreshed.
        VfsUtil.markDirtyAndRefresh(false, false, false, vFile)
      }
    }
    return WriteTextFileResponse()
  }

  private fun validateProjectBoundary(path: String): File {
    // canonicalFile resolves ".." and symlinks before the check, so a path like base/../other is
    // judged by its real location.
    val file = File(path).canonicalFile
    val basePath = project.basePath?.let { File(it).canonicalPath }
    val contentRoots = ProjectRootManager.getInstance(project)
      .contentRoots.mapNotNull { it.canonicalPath }

    // Compare whole path components, not raw string prefixes
    val isWithinRoots = if (basePath != null && file.toPath().startsWith(File(basePath).toPath())) {
      true
    } else {
      // Content roots admit files that lie outside the base path but are still part of the
      // project.
      contentRoots.any { file.toPath().startsWith(File(it).toPath()) }
    }

    // In unit test mode the check is skipped, and any path is returned.
    if (!isWithinRoots && !ApplicationManager.getApplication().isUnitTestMode) {
      throw IllegalArgumentException("Access denied: path '$path' is outside project boundaries.")
    }
    return file
  }
}
