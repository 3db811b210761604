package com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer

import com.android.studio.ml.ChangeReviewEvent
import com.android.studio.ml.vcs.CodeChangeService
import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewSessionManager
import com.google.tools.aiplugin.editor.changereview.session.FileChangesAndContents
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.changes.ChangeListManager
import kotlinx.coroutines.flow.flow

/** The changes an agent conversation made, as the chat's changes drawer shows them. */
@Service(Service.Level.PROJECT)
class AgentChangesDrawerState(private val project: Project) {
  /** Reviews the changes in the working tree, which the conversation's agent wrote, with that conversation's model. */
  fun launchChangeReview(trajectoryId: String) {
    val changes = flow {
      val fileChanges = CodeChangeService.getInstance(project).fromChanges(ChangeListManager.getInstance(project).allChanges).map { it.copy(trajectoryId = trajectoryId) }
      emit(FileChangesAndContents(fileChanges, fileChanges.mapNotNull { change -> change.newContent?.let { change.path to it } }.toMap()))
    }
    ChangeReviewSessionManager.getInstance(project).createSession(ChangeReviewEvent.EntryPoint.AGENT_CHAT_PENDING_CHANGES, changes, trajectoryId)
  }

  companion object {
    fun getInstance(project: Project): AgentChangesDrawerState = project.service()
  }
}
