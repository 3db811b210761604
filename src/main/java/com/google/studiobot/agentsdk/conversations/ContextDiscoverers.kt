/*
 * Turns the files a query names, or the files the agent visits, into context steps on a
 * trajectory. Providers map a file either to the AGENTS.md files above it or to the module that
 * holds it. Each discoverer queues visited files through onFileVisited. When update runs, it
 * drains that queue, asks its providers, drops whatever it has already sent and appends one step
 * with the rest. The sent sets last as long as the discoverer, so each module name or normalized
 * AGENTS.md path is added by update at most once.
 */
package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.harness.TrajectoryUpdater
import com.google.studiobot.agentsdk.io.AgentDocumentTracker
import com.google.studiobot.agentsdk.tools.DynamicFileContextFetcher
import com.google.studiobot.agentsdk.trajectory.AgentsMdContextStepImpl
import com.google.studiobot.agentsdk.trajectory.DefaultTrajectory
import com.google.studiobot.agentsdk.trajectory.ModuleContextStepImpl
import com.google.studiobot.agentsdk.trajectory.MutableTrajectory
import com.google.studiobot.agentsdk.trajectory.Step
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/** Finds the AGENTS.md files that apply to files: keyed by path, valued by content. */
interface AgentsMdFileProvider {
  /**
   * The keys are path strings; AgentsMdDynamicDiscoverer normalizes them before comparing them
   * with the paths it has already sent.
   */
  fun getAgentsMdFiles(project: Project, files: List<VirtualFile>): Map<String, String>

  companion object {
    val EP_NAME = ExtensionPointName<AgentsMdFileProvider>("com.google.studiobot.agentsMdFileProvider")
  }
}

/** The AGENTS.md of the project root and of each folder between a file and the root. */
class ProjectAgentsMdFileProvider : AgentsMdFileProvider {
  override fun getAgentsMdFiles(project: Project, files: List<VirtualFile>): Map<String, String> {
    // Without a base path there is no root to bound the walk, so nothing is found.
    val root = Path.of(project.basePath ?: return emptyMap())
    // The set keeps insertion order and folds folders shared by several files into one. For
    // example, root /p and file /p/a/b/X.kt give /p, then /p/a/b, then /p/a, because /p is already
    // present.
    val folders = LinkedHashSet<Path>().apply { add(root) }
    for (file in files) {
      // A file whose file system gives no NIO path yields null, and the file is skipped.
      var folder: Path? = file.fileSystem.getNioPath(file)?.parent
      // The walk stops once it leaves the root, so folders outside the project are never read.
      while (folder != null && folder.startsWith(root)) {
        folders.add(folder)
        folder = folder.parent
      }
    }
    // Only existing regular files are read, so a folder without AGENTS.md adds nothing; an error
    // from Files.readString propagates to the caller.
    return folders.map { it.resolve("AGENTS.md") }.filter(Files::isRegularFile).associate { it.toString() to Files.readString(it) }
  }
}

/** Describes the module a file belongs to: its name and a line of context for the agent. */
interface ModuleMetadataProvider {
  fun getModuleMetadata(project: Project, file: VirtualFile): Pair<String, String>?

  companion object {
    val EP_NAME = ExtensionPointName<ModuleMetadataProvider>("com.google.studiobot.moduleMetadataProvider")
  }
}

/** A module is the nearest folder, within the project, that holds a build file. */
class BuildFileModuleMetadataProvider : ModuleMetadataProvider {
  /**
   * The names are tried in this order in each folder, so a folder with both build.gradle.kts and
   * pom.xml is described by build.gradle.kts.
   */
  private val buildFiles = listOf("build.gradle.kts", "build.gradle", "pom.xml")

  override fun getModuleMetadata(project: Project, file: VirtualFile): Pair<String, String>? {
    val root = Path.of(project.basePath ?: return null)
    // The walk goes upward from the file's own folder, and the first folder with a build file
    // wins, so the nearest module is chosen.
    var folder: Path? = file.fileSystem.getNioPath(file)?.parent
    while (folder != null && folder.startsWith(root)) {
      val buildFile = buildFiles.map(folder::resolve).firstOrNull(Files::isRegularFile)
      if (buildFile != null) {
        // The name is the folder's path relative to the root, e.g. app/feature for /p/app/feature.
        // For the root itself the relative path is empty, so the root folder's own name is used.
        val name = root.relativize(folder).toString().ifEmpty { folder.fileName.toString() }
        return name to "Module '$name' at $folder, built by ${buildFile.fileName}."
      }
      folder = folder.parent
    }
    return null
  }
}

/** Sends the module context of files once per module: for the query's files, and for files the agent visits. */
class ModuleDynamicDiscoverer(
  private val project: Project,
  private val trajectory: DefaultTrajectory,
  private val moduleMetadataProviders: List<ModuleMetadataProvider>,
) : TrajectoryUpdater, DynamicFileContextFetcher {
  /**
   * These are concurrent key sets, so files can be recorded as visited while update drains them.
   */
  private val sentModules = ConcurrentHashMap.newKeySet<String>()
  private val visited = ConcurrentHashMap.newKeySet<VirtualFile>()

  /**
   * Modules are keyed by name. The first provider that answers for a file wins, and duplicates
   * within one call collapse. sentModules.add both filters out names sent earlier and marks the
   * new ones as sent. Returns null when no module is new.
   */
  fun discoverAndGetContextStep(files: List<VirtualFile>, idSupplier: () -> String): Step? {
    val modules =
      files.mapNotNull { file -> moduleMetadataProviders.firstNotNullOfOrNull { it.getModuleMetadata(project, file) } }
        .distinctBy { it.first }
        .filter { sentModules.add(it.first) }
    if (modules.isEmpty()) return null
    return ModuleContextStepImpl(idSupplier(), modules.joinToString("\n") { it.second }, modules.map { it.first }.toSet())
  }

  override fun onFileVisited(file: VirtualFile) {
    visited += file
  }

  override suspend fun update(trajectory: MutableTrajectory) {
    // Takes a snapshot, then removes exactly that snapshot, so a file visited in between stays
    // queued for the next update.
    val files = visited.toList().also { visited.removeAll(it.toSet()) }
    discoverAndGetContextStep(files, trajectory::newStepId)?.let(trajectory::addStep)
  }
}

/** Sends each AGENTS.md once: those of the query's files, and those of files the agent visits. */
class AgentsMdDynamicDiscoverer(
  private val project: Project,
  private val agentsMdFileProviders: List<AgentsMdFileProvider>,
  private val trajectory: DefaultTrajectory,
) : TrajectoryUpdater, DynamicFileContextFetcher {
  /**
   * Normalized AGENTS.md paths: those added by update and those the user query already carried.
   */
  private val sent = ConcurrentHashMap.newKeySet<String>()
  private val visited = ConcurrentHashMap.newKeySet<VirtualFile>()

  fun getSentAgentsMdFiles(): Set<String> = sent.toSet()

  /**
   * Marks the paths as sent without adding a step; update also calls it right after adding its own
   * step.
   */
  fun setAgentsMdListFromUserQuery(paths: Set<String>) {
    paths.forEach { sent += AgentDocumentTracker.normalizePath(it) }
  }

  override fun onFileVisited(file: VirtualFile) {
    visited += file
  }

  override suspend fun update(trajectory: MutableTrajectory) {
    val files = visited.toList().also { visited.removeAll(it.toSet()) }
    if (files.isEmpty()) return
    val found =
      agentsMdFileProviders.flatMap { it.getAgentsMdFiles(project, files).toList() }
        .filter { AgentDocumentTracker.normalizePath(it.first) !in sent }
    if (found.isEmpty()) return
    trajectory.addStep(AgentsMdContextStepImpl(trajectory.newStepId(), agentFileListToString(found), found.map { it.first }.toSet()))
    setAgentsMdListFromUserQuery(found.map { it.first }.toSet())
  }

  companion object {
    /**
     * Each file becomes a line naming its path followed by its content, with a blank line between
     * files.
     */
    fun agentFileListToString(files: List<Pair<String, String>>): String =
      files.joinToString("\n\n") { (path, content) -> "Instructions from $path:\n$content" }
  }
}
