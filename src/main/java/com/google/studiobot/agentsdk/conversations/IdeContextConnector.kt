package com.google.studiobot.agentsdk.conversations

import com.intellij.openapi.components.Service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path

/**
 * What the user did in the IDE since the agent last looked: the open editors, and the files the agent
 * worked on that changed on disk since then (by modification time, which serves as the change-set id).
 */
@Service(Service.Level.PROJECT)
class IdeContextConnector(private val project: Project) {
  data class ActiveFile(val path: String)

  data class HistoryResponse(
    val historyEvents: String,
    val activeFiles: List<ActiveFile>,
    val latestChangeSetId: Long,
    val latestTransientIndex: Long,
  )

  fun getHistory(lastHistoryId: Long, lastTransientIndex: Long, files: Collection<String>): HistoryResponse {
    val modified =
      files.map(Path::of).filter(Files::isRegularFile).map { it to Files.getLastModifiedTime(it).toMillis() }
    val changed = modified.filter { lastHistoryId >= 0 && it.second > lastHistoryId }
    val events = changed.joinToString("") { "File ${it.first} was changed in the IDE.\n" }
    val open = FileEditorManager.getInstance(project).openFiles.map { ActiveFile(it.path) }
    return HistoryResponse(events, open, modified.maxOfOrNull { it.second } ?: lastHistoryId, lastTransientIndex)
  }

  companion object {
    fun getInstance(project: Project): IdeContextConnector? = runCatching { project.getService(IdeContextConnector::class.java) }.getOrNull()
  }
}
