/*
 * Turns an ACP permission request into an internal permission request according to the subject the
 * dialect classifies: commands become execute requests, files become file requests, network
 * subjects become URL requests, and opaque subjects become a simple tool permission. File paths
 * and command working directories pass through resolvePath, which expands the home prefix, strips
 * file: URLs and anchors relative paths at the project base path.
 */
package com.google.studiobot.agentsdk.acp

import com.google.studiobot.agentsdk.acp.dialect.AcpDialect
import com.google.studiobot.agentsdk.acp.dialect.PermissionSubject
import com.google.studiobot.agentsdk.conversations.AcpPermissionRequest
import com.google.studiobot.agentsdk.permissions.AbstractPermissionRequest
import com.google.studiobot.agentsdk.permissions.ExecutePermission
import com.google.studiobot.agentsdk.permissions.FilePermission
import com.google.studiobot.agentsdk.permissions.FilePermissionRequest
import com.google.studiobot.agentsdk.permissions.PermissionChecker
import com.google.studiobot.agentsdk.permissions.PermissionSettings
import com.google.studiobot.agentsdk.permissions.SimplePermission
import com.google.studiobot.agentsdk.permissions.UrlPermission
import com.google.studiobot.agentsdk.utils.findVirtualFile
import com.google.studiobot.datamodel.icons.ToolIconEnum
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.io.OSAgnosticPathUtil
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

/**
 * Maps protocol-specific permission requests (ACP) to Studio Bot's internal models.
 */
object AcpPermissionMapper {

  /**
   * Maps an [AcpPermissionRequest] to an [AbstractPermissionRequest] based on the subject
   * classified by [dialect].
   */
  suspend fun mapToPermissionRequest(
    request: AcpPermissionRequest,
    project: Project,
    dialect: AcpDialect,
    permissionChecker: PermissionChecker? = null,
  ): AbstractPermissionRequest {
    // The when has no else branch, so it must cover every PermissionSubject kind; a new subtype
    // would stop this from compiling.
    return when (val subject = dialect.classify(request)) {
      is PermissionSubject.Command -> mapExecuteRequest(subject, project)
      is PermissionSubject.File -> mapFileRequest(subject, project, permissionChecker)
      is PermissionSubject.Network -> UrlPermission.UrlPermissionRequest(subject.url)
      is PermissionSubject.Opaque -> {
        // The id comes from the lowercased display name, e.g. "Search" gives "acp.tool.search", so
        // names differing only in case share one id.
        val p = SimplePermission(
          id = "acp.tool.${subject.displayName.lowercase()}",
          name = subject.displayName,
          description = "Allows execution of ACP tool: ${subject.displayName}",
          icon = ToolIconEnum.EXECUTE,
          isToolPermission = true
        )
        SimplePermission.SimplePermissionRequest(p)
      }
    }
  }

  private suspend fun mapFileRequest(
    subject: PermissionSubject.File,
    project: Project,
    permissionChecker: PermissionChecker?,
  ): FilePermissionRequest {
    val normalizedPath = resolvePath(subject.path, project)
    val file = File(normalizedPath)
    val fileType = FilePermission.FileType.getFileType(file, subject.operation)

    // Fall back to explicit default settings if constructing the checker fails
    val checker = permissionChecker ?: try {
      PermissionChecker(project)
    } catch (e: Throwable) {
      PermissionChecker(project, PermissionSettings())
    }
    
    val context = PermissionChecker.Context(project, checker)
    // vFile is nullable, so a path with no existing file, such as one the operation is about to
    // create, still yields a request.
    val vFile: VirtualFile? = findVirtualFile(normalizedPath, refresh = true, project = project)

    return FilePermissionRequest(
      context = context,
      normalizedPath = normalizedPath,
      file = file,
      operation = subject.operation,
      fileType = fileType,
      vFile = vFile,
      newContent = subject.newContent,
      diff = subject.diff
    )
  }

  private fun mapExecuteRequest(
    subject: PermissionSubject.Command,
    project: Project,
  ): ExecutePermission.ExecutePermissionRequest {
    // workDir prefers the subject's own directory, resolved like file paths, then the project base
    // path; it is null only when both are absent.
    return ExecutePermission.ExecutePermissionRequest(
      command = subject.command,
      shell = subject.shell,
      workDir = subject.workDir?.let { File(resolvePath(it, project)) } ?: project.basePath?.let { File(it) },
      toolName = subject.toolName
    )
  }

  private fun resolvePath(path: String, project: Project): String {
    if (path.isBlank()) return path
    val expanded = OSAgnosticPathUtil.expandUserHome(path)
    val stripped = if (expanded.startsWith("file:", ignoreCase = true)) {
      VfsUtilCore.urlToPath(expanded)
    } else {
      expanded
    }
    // A path counts as absolute if either the OS-agnostic rule or java.io.File says so;
    // toSystemIndependentName then turns backslashes into forward slashes.
    return if (OSAgnosticPathUtil.isAbsolute(stripped) || File(stripped).isAbsolute) {
      FileUtil.toSystemIndependentName(File(stripped).absolutePath)
    } else {
      // Without a base path a relative path resolves against the JVM working directory; otherwise
      // base "/proj" and "src/A.kt" give "/proj/src/A.kt".
      val basePath = project.basePath ?: return FileUtil.toSystemIndependentName(File(stripped).absolutePath)
      FileUtil.toSystemIndependentName(File(basePath, stripped).absolutePath)
    }
  }
}
