package com.google.studiobot.agentsdk.conversations.planning

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.nio.file.Path

/** The planning artifacts an agent writes into a conversation's artifact directory. */
enum class Artifact(val fileName: String) {
  IMPLEMENTATION_PLAN("implementation_plan.artifact.md"),
  TASK_LIST("task_list.artifact.md"),
  WALKTHROUGH("walkthrough.artifact.md"),
}

/** One artifact directory per conversation, in the project's data path. */
object ArtifactDirectory {
  fun getArtifactDirectoryPath(project: Project, trajectoryId: String): Path =
    ProjectUtil.getProjectDataPath(project, "artifacts").resolve(trajectoryId)

  fun getOrCreateArtifactDirectory(project: Project, trajectoryId: String): VirtualFile? {
    val path = Files.createDirectories(getArtifactDirectoryPath(project, trajectoryId))
    return LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)
  }
}
