package com.google.aiplugin.agents.tools

import com.google.studiobot.agentsdk.utils.ProjectRelativePathCalculator
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** How a tool call names a file: its project-relative path. */
data class ToolFileInfo(val path: String, val displayName: String)

object ToolFileInfoFactory {
  fun fromVirtualFile(file: VirtualFile, project: Project) = ToolFileInfo(file.path, ProjectRelativePathCalculator(project).getRelativePath(file))
}

/** How an agent's change came to be accepted. */
interface UserApprovalProvider {
  enum class ApprovalStatus {
    AutoApproved,
    UserApproved,
  }
}
