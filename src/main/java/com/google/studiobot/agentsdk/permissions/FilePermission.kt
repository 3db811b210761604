/*
 * Models file access for the permission system. FilePermissionRequest.request normalizes a path
 * into an absolute form with forward slashes and classifies the file. FilePermission.covers
 * matches a request on operation, file type and project scope, and match then tests the request's
 * path against the state's glob patterns. getApprovalOptions builds the question the user answers;
 * its "Always allow" choice adds "*" to the included patterns of the first covering permission.
 */
package com.google.studiobot.agentsdk.permissions

import com.google.studiobot.agentsdk.utils.navigateToPath
import com.google.studiobot.datamodel.icons.ToolIconEnum
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import java.nio.file.FileSystems
import java.nio.file.Path

/** Reading, writing or deleting files of [fileTypes], inside the project when [projectOnly]; rules are path globs. */
class FilePermission(
  id: String,
  displayName: String,
  hint: String,
  val operation: FileOperation,
  val fileTypes: Set<FileType>,
  val projectOnly: Boolean,
) : Permission(id, displayName, hint, ToolIconEnum.FILE) {
  enum class FileOperation {
    READ,
    WRITE,
    DELETE,
  }

  enum class FileType {
    REGULAR,
    EXECUTABLE;

    companion object {
      private val EXECUTABLE_EXTENSIONS = setOf("sh", "bat", "cmd", "ps1", "exe")

      /**
       * The extension check ignores case, so "deploy.SH" is EXECUTABLE, as are "gradlew" and any
       * existing file marked executable. A missing "notes.txt" is REGULAR, because isFile is false
       * for a missing file.
       */
      fun getFileType(file: File, operation: FileOperation): FileType =
        if (file.extension.lowercase() in EXECUTABLE_EXTENSIONS || file.name == "gradlew" || (file.canExecute() && file.isFile))
          EXECUTABLE
        else REGULAR
    }
  }

  /**
   * All three conditions must hold; a permission that is not projectOnly also covers files outside
   * the project.
   */
  fun covers(request: FilePermissionRequest): Boolean =
    request.operation == operation && request.fileType in fileTypes && (!projectOnly || request.isInProject)

  override suspend fun match(context: PermissionChecker.Context, request: PermissionRequest, state: PermissionState): PermissionDecision? {
    // Returning null means this permission does not apply to the request.
    if (request !is FilePermissionRequest || !covers(request)) return null
    val path = Path.of(request.normalizedPath)
    // A state of another kind is rebuilt as a pattern state with the same included and excluded
    // lists. "*" is accepted directly because a glob "*" in a PathMatcher does not cross directory
    // separators.
    return (state as? PatternPermissionState ?: PatternPermissionState(state.included, state.excluded)).getDecision { pattern ->
      pattern == "*" || FileSystems.getDefault().getPathMatcher("glob:$pattern").matches(path)
    }
  }
}

/** A tool's request to [operation] the file at [normalizedPath]; [diff] shows what a write changes. */
class FilePermissionRequest(
  val context: PermissionChecker.Context,
  val normalizedPath: String,
  val file: File,
  val operation: FilePermission.FileOperation,
  val fileType: FilePermission.FileType,
  val vFile: VirtualFile?,
  val newContent: String? = null,
  val diff: String? = null,
) : AbstractPermissionRequest() {
  /**
   * False when the project has no base path; the check is not strict, so the base path itself
   * counts as inside the project.
   */
  val isInProject: Boolean
    get() = context.project.basePath?.let { FileUtil.isAncestor(it, normalizedPath, false) } == true

  fun getAiExclusionStatus(): AiExcludeService.ExclusionStatus =
    AiExcludeService.getInstance(context.project).getExclusionStatus(Path.of(normalizedPath))

  override val supervisionRequest: SupervisionRequest
    get() =
      object : SupervisionRequest {
        // For a write of /work/proj/a.kt this gives "Operation: write file" and "Path:
        // /work/proj/a.kt", followed by a Diff section only when diff is set.
        override suspend fun getPromptDescription(project: Project): String =
          "Operation: ${operation.name.lowercase()} file\nPath: $normalizedPath" + (diff?.let { "\nDiff:\n$it" } ?: "")
      }

  override fun displayName(): String = "The agent wants permission to ${operation.name.lowercase()} $normalizedPath"

  override fun associatedPermissions(context: PermissionChecker.Context): List<Permission> =
    SharedPermissions.FILE_PERMISSIONS.filter { it.covers(this) }

  override suspend fun getApprovalOptions(context: PermissionChecker.Context, brief: Boolean): ApprovalOptions {
    val verb = operation.name.lowercase()
    // The first covering permission from SharedPermissions is used; when there is none, the
    // "Always allow" option is not offered.
    val permission = associatedPermissions(context).firstOrNull()
    val body = buildString {
      appendRationale(this, context)
      appendSupervisionExplanation(this)
      diff?.let { append("```diff\n$it\n```") }
    }
    // A brief prompt passes an empty question instead of the "Allow the agent" line.
    return ApprovalOptionsImpl(
      context.project, this, permission, context.checker, ToolIconEnum.FILE,
      "The agent needs your permission to $verb [${file.name}]($normalizedPath).", body,
      if (brief) "" else "Allow the agent to $verb this file?", { navigateToPath(context.project, it) },
      buildList {
        add(ApprovalOptionImpl("Allow", "Allow this once, but ask again next time", prominent = true) { PermissionDecision.APPROVED })
        add(ApprovalOptionImpl("Do not allow", "Don't allow this time, but ask again next time") { PermissionDecision.DENIED })
        if (permission != null) {
          add(
            ApprovalOptionImpl("Always allow", "Always allow: ${permission.displayName}") {
              // The excluded patterns are kept unchanged, and "*" is added to the included ones,
              // so every path this permission covers matches.
              context.checker.updateState(permission) { PatternPermissionState(it.included + "*", it.excluded) }
              PermissionDecision.APPROVED
            }
          )
        }
      },
    )
  }

  companion object {
    fun request(
      permissionCheckerContext: PermissionChecker.Context,
      filePath: String,
      file: VirtualFile?,
      operation: FilePermission.FileOperation,
      diffContent: String? = null,
    ): FilePermissionRequest {
      // Relative segments are resolved against the working directory, so "src/../app/Main.kt" run
      // from /work/proj becomes "/work/proj/app/Main.kt"; backslashes become forward slashes.
      val normalizedPath = FileUtil.toSystemIndependentName(File(filePath).absoluteFile.normalize().path)
      // The file type is computed from the normalized path, and newContent is not passed, so it
      // stays null.
      return FilePermissionRequest(
        permissionCheckerContext, normalizedPath, File(normalizedPath), operation,
        FilePermission.FileType.getFileType(File(normalizedPath), operation), file, diff = diffContent,
      )
    }
  }
}
