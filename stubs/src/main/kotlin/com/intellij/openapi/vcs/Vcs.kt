// Stand-in for the IDE platform's VCS core: file paths, VCS roots, the commit panel's data key; git is run as a command.
package com.intellij.openapi.vcs

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.vcs.commit.CommitWorkflowUi
import java.io.File
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/** Runs `git` in [root]; its output, or null when it fails. */
fun git(root: Path, vararg args: String): String? {
  val process = ProcessBuilder(listOf("git", "-c", "core.quotepath=off") + args).directory(root.toFile()).redirectError(ProcessBuilder.Redirect.DISCARD).start()
  val output = process.inputStream.bufferedReader().readText()
  process.waitFor(30, TimeUnit.SECONDS)
  return output.takeIf { process.exitValue() == 0 }
}

class FilePath(val path: String) {
  val ioFile: File
    get() = File(path)

  val virtualFile: VirtualFile?
    get() = LocalFileSystem.getInstance().findFileByPath(path)

  val name: String
    get() = ioFile.name
}

class VcsRoot(val path: VirtualFile)

/** The project folder is the one root when it is a git work tree. */
class ProjectLevelVcsManager(private val project: Project) {
  fun getAllVcsRoots(): Array<VcsRoot> {
    val base = Path.of(project.basePath!!)
    val top = git(base, "rev-parse", "--show-toplevel")?.trim() ?: return emptyArray()
    return listOfNotNull(LocalFileSystem.getInstance().findFileByPath(top)).map(::VcsRoot).toTypedArray()
  }

  companion object {
    @JvmStatic fun getInstance(project: Project) = ProjectLevelVcsManager(project)
  }
}

object VcsDataKeys {
  @JvmField val COMMIT_WORKFLOW_UI = DataKey.create<CommitWorkflowUi>("COMMIT_WORKFLOW_UI")
  @JvmField val COMMIT_WORKFLOW_HANDLER = DataKey.create<com.intellij.vcs.commit.CommitWorkflowHandler>("COMMIT_WORKFLOW_HANDLER")
}
