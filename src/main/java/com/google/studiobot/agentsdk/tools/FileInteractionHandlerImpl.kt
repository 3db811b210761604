package com.google.studiobot.agentsdk.tools

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope

/** Learns of the files an agent visits, to bring in context that belongs to them. */
interface DynamicFileContextFetcher {
  fun onFileVisited(file: VirtualFile)
}

/** Records the files an agent's tools read or write and tells the context fetchers. */
class FileInteractionHandlerImpl(
  private val project: Project,
  private val listOfDynamicFileContextFetchers: List<DynamicFileContextFetcher>,
  private val parentScope: CoroutineScope,
  initialVisitedFiles: Set<String> = emptySet(),
) {
  private val visited = ConcurrentHashMap.newKeySet<String>().apply { addAll(initialVisitedFiles) }

  fun getVisitedFiles(): Set<String> = visited.toSet()

  fun registerInteraction(file: VirtualFile, type: FileInteractionListener.InteractionType) = reportFileInteraction(file)

  fun reportFileInteraction(file: VirtualFile) {
    visited += file.path
    listOfDynamicFileContextFetchers.forEach { it.onFileVisited(file) }
  }
}
