package com.android.studio.ml.vcs.action

import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project
import com.intellij.ui.EditorTextField
import com.intellij.ui.components.JBLoadingPanel
import com.intellij.util.ui.UIUtil
import com.intellij.vcs.commit.CommitMessageUi
import com.intellij.vcs.log.CommitId
import com.intellij.vcs.log.data.AbstractDataGetter
import com.intellij.vcs.log.data.CommitDetailsGetter
import java.util.function.Predicate
import javax.swing.JComponent
import kotlinx.coroutines.Job

/** A running generation and the loading text the panel had before it. */
data class LoadingJob(val job: Job, val oldLoadingText: String?)

/** The loading panel around the commit message's editor field, if the message UI is a Swing component holding one. */
internal fun getLoadingPanel(commitMessageUi: CommitMessageUi): JBLoadingPanel? =
  UIUtil.findComponentOfType(commitMessageUi as? JComponent, JBLoadingPanel::class.java)

/** The commit message's editor field. */
internal fun getTextField(commitMessageUi: CommitMessageUi): JComponent? =
  UIUtil.findComponentOfType(commitMessageUi as? JComponent, EditorTextField::class.java)

internal fun hideLoadingLayer(panel: JBLoadingPanel) = panel.stopLoading()

internal fun notify(project: Project, message: String, type: NotificationType) =
  NotificationGroupManager.getInstance().getNotificationGroup("Gemini").createNotification("Commit message", message, type).notify(project)

/** The suggestion above what the message already held (trailers such as `Bug:` stay below); a blank message is replaced. */
internal fun mergeMessages(newMessage: String, oldMessage: String, separator: String): String =
  if (oldMessage.isBlank()) newMessage else newMessage + separator + oldMessage.trimStart()

/** Collects the messages of the log's first [limit] commits, as samples of the repository's style. */
internal class CommitMessageCollector(private val commitDetailsGetter: CommitDetailsGetter, private val limit: Int = 5) : Predicate<CommitId> {
  val messages = mutableListOf<String>()

  override fun test(commitId: CommitId): Boolean {
    AbstractDataGetter.getCommitDetails(commitDetailsGetter, commitId.hash, commitId.root)?.fullMessage?.takeIf { it.isNotBlank() }?.let { messages += it }
    return messages.size < limit
  }
}

/** The prompt for a commit message of [changeDiff], in the style of [sampleCommitMessages] (may be empty). */
internal fun buildPromptText(sampleCommitMessages: String, changeDiff: String): String =
  "Write a commit message for the changes in the diff below: a one-line summary, a blank line, then what changed and why.\n" +
    "Follow the style of the example commit messages of this repository, when there are any.\n\n" +
    sampleCommitMessages + "\n\n" +
    "==== Diff ====\n" + changeDiff
