/*
 * Registers a "review" slash command that, when the change review agent flag is on, starts one of
 * three kinds of review: the changes from the current agent conversation, the pending working-tree
 * changes, or one or more named commits. performReview picks the path from the argument list. Each
 * start method returns a LaunchResult, which becomes a single question-and-answer entry in the
 * chat environment. Commit strings are turned into full commit details through the VCS log, trying
 * each VCS root in turn.
 */
package com.google.tools.aiplugin.editor.changereview.commands

import androidx.compose.runtime.internal.StabilityInferred

import com.android.studio.ml.ChangeReviewEvent
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer.AgentChangesDrawerState
import com.android.studio.ml.vcs.CodeChangeService
import com.google.studiobot.agentsdk.conversations.AbstractSlashCommand
import com.google.studiobot.agentsdk.conversations.Environment
import com.google.studiobot.agentsdk.conversations.SlashCommandProvider
import com.google.studiobot.agentsdk.trajectory.Severity
import com.google.tools.aiplugin.editor.changereview.actions.RunChangeReviewForCommitAction
import com.google.tools.aiplugin.editor.changereview.actions.RunChangeReviewForPendingChangesAction
import com.intellij.ide.DataManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.vcs.ProjectLevelVcsManager
import com.intellij.openapi.vcs.changes.ChangeListManager
import com.intellij.openapi.vcs.VcsDataKeys
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.vcs.log.VcsFullCommitDetails
import com.intellij.vcs.log.VcsLogObjectsFactory
import com.intellij.vcs.log.data.AbstractDataGetter
import com.intellij.vcs.log.data.VcsLogData
import com.intellij.vcs.log.impl.VcsProjectLog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kotlin.coroutines.CoroutineContext

/**
 * The dispatcher is a constructor parameter defaulting to the EDT; every UI-bound call below runs
 * on it.
 */
@StabilityInferred(parameters = 0)
internal class ChangeReviewSlashCommandProvider(
  private val edtDispatcher: CoroutineContext = Dispatchers.EDT,
) : SlashCommandProvider {
  override fun getCommands(internalMode: Boolean): List<AbstractSlashCommand> {
    // With the flag off, no commands are returned, so /review is not offered at all.
    if (!StudioBotFlags.getInstance().isChangeReviewAgentEnabled) return emptyList()

    return listOf(
      object : AbstractSlashCommand(
        name = "review",
        helpText = "Starts a Change Review session to analyze code changes and suggest improvements.",
        argumentHint = "[--pending | <commit_hash...>]",
      ) {
        override suspend fun perform(
          environment: Environment,
          query: String,
          arguments: List<String>,
        ) {
          performReview(environment, query, arguments)
        }
      }
    )
  }

  suspend fun performReview(
    environment: Environment,
    query: String,
    arguments: List<String>,
  ) {
    val result =
      when {
        // No arguments reviews the agent's own changes, tied to this conversation's trajectory.
        arguments.isEmpty() -> startConversationReview(environment)
        // Only a single argument equal to "--pending" or "pending" chooses pending changes; any
        // other list, such as ["--pending", "abc"], is treated as commit strings.
        arguments.size == 1 && (arguments[0] == "--pending" || arguments[0] == "pending") ->
          startPendingReview(environment)

        else -> startCommitReview(environment, arguments)
      }

    // Success always replies with the same fixed message; a Failure replies with its own reason
    // and severity.
    when (result) {
      is LaunchResult.Success ->
        environment.emitQuestionAndAnswer(query, "Started review in the editor.", Severity.INFO)

      is LaunchResult.Failure -> environment.emitQuestionAndAnswer(query, result.reason, result.severity)
    }
  }

  private suspend fun startConversationReview(
    environment: Environment
  ): LaunchResult {
    val project = environment.project
    val trajectoryId = environment.trajectory.id
    // launchChangeReview runs on edtDispatcher, and the trajectory id ties the review to this
    // conversation.
    withContext(edtDispatcher) {
      AgentChangesDrawerState.getInstance(project).launchChangeReview(trajectoryId)
    }
    return LaunchResult.Success
  }

  private suspend fun startPendingReview(
    environment: Environment
  ): LaunchResult {
    // The lookup of the Commit tool window's workflow UI from its data context is done on
    // edtDispatcher.
    val project = environment.project

    // Try to get detailed changes from the commit panel.
    val ui =
      ToolWindowManager.getInstance(project)
        .getToolWindow("Commit")
        ?.component
        ?.let { withContext(edtDispatcher) { VcsDataKeys.COMMIT_WORKFLOW_UI.getData(DataManager.getInstance().getDataContext(it)) } }

    // The files included in the commit panel are used first; if the Commit tool window, its
    // component or its workflow UI is missing, every change known to ChangeListManager is used
    // instead.
    val fileChanges =
      ui?.let { CodeChangeService.getInstance(project).getIncludedFileChanges(it) }
        // Fallback to all project changes, even if not included in the commit.
        ?: CodeChangeService.getInstance(project)
          .fromChanges(ChangeListManager.getInstance(project).allChanges)
    // An empty list is reported as a WARNING, not an ERROR, and no review is started.
    if (fileChanges.isEmpty()) {
      return LaunchResult.Failure(
        "There are no currently edited files or pending changes to review.",
        Severity.WARNING,
      )
    }

    // The lambda returns the list already computed above.
    RunChangeReviewForPendingChangesAction.runReview(
      project,
      ChangeReviewEvent.EntryPoint.AGENT_CHAT_PENDING_CHANGES,
    ) { fileChanges }
    return LaunchResult.Success
  }

  private suspend fun startCommitReview(
    environment: Environment,
    commits: List<String>,
  ): LaunchResult {
    val project = environment.project
    // Uses the log's data manager if it is loaded; otherwise it suspends until the log is ready,
    // and fails with ERROR if that still yields nothing.
    val dataManager =
      VcsProjectLog.getInstance(project).dataManager
        ?: VcsProjectLog.awaitLogIsReady(project)?.dataManager
        ?: return LaunchResult.Failure("VCS Log is not available for this project.", Severity.ERROR)
    // At least one root is needed, because each hash is looked up root by root.
    val vcsRoots = ProjectLevelVcsManager.getInstance(project).getAllVcsRoots().map { it.path }
    if (vcsRoots.isEmpty()) {
      return LaunchResult.Failure("No VCS roots found for this project.", Severity.ERROR)
    }
    val hashFactory = project.getService(VcsLogObjectsFactory::class.java)
    val errors = mutableListOf<String>()

    // Every argument is tried; failures collect messages instead of stopping at the first one, so
    // three bad hashes give three lines.
    val resolvedDetails =
      commits.mapNotNull { commit ->
        when (val result = findCommit(commit, hashFactory!!, vcsRoots, dataManager)) {
          is FindCommitResult.Success -> return@mapNotNull result.details
          is FindCommitResult.Failure -> errors.add(result.message)
        }
        null
      }

    // A single unresolved commit cancels the whole review, even if the others resolved.
    if (errors.isNotEmpty()) {
      // Report all unresolved commits as a single failure.
      return LaunchResult.Failure(errors.joinToString("\n"), Severity.ERROR)
    }

    // resolvedDetails keeps the order in which the commits were given.
    RunChangeReviewForCommitAction.runReview(
      project,
      ChangeReviewEvent.EntryPoint.AGENT_CHAT_COMMIT_HISTORY,
      resolvedDetails,
    )
    return LaunchResult.Success
  }

  /**
   * Works in two steps: parse the string into a Hash, then ask each root for details until one
   * returns a non-null value.
   */
  private fun findCommit(
    commitHash: String,
    hashFactory: VcsLogObjectsFactory,
    vcsRoots: List<VirtualFile>,
    dataManager: VcsLogData,
  ): FindCommitResult {
    val hash =
      try {
        // A string the factory cannot parse throws; the exception is logged and the user gets a
        // message quoting the original string.
        hashFactory.createHash(commitHash)
      } catch (e: Exception) {
        Logger.getInstance(ChangeReviewSlashCommandProvider::class.java)
          .warn("Failed to create Hash object for: '$commitHash'", e)
        return FindCommitResult.Failure(
          "The specified commit string '$commitHash' could not be resolved as a hash."
        )
      }
    val details =
      vcsRoots.firstNotNullOfOrNull { root ->
        try {
          // An exception for one root is logged and treated as not found there, so the search
          // moves on to the next root.
          AbstractDataGetter.getCommitDetails(dataManager.commitDetailsGetter, hash, root)
        } catch (e: Exception) {
          Logger.getInstance(ChangeReviewSlashCommandProvider::class.java)
            .warn("Failed to get commit details for $hash", e)
          null
        }
      }
    // A null here means the hash parsed, but no root returned details for it.
    return if (details != null) FindCommitResult.Success(details)
    else FindCommitResult.Failure("Could not resolve commit '$commitHash' in VCS.")
  }

  /**
   * Outcome of a launch, which performReview turns into a chat reply.
   */
  private sealed interface LaunchResult {
    data object Success : LaunchResult

    data class Failure(val reason: String, val severity: Severity) : LaunchResult
  }

  /**
   * Outcome of looking up one commit; a failure's message is shown to the user as it is.
   */
  private sealed interface FindCommitResult {
    data class Success(val details: VcsFullCommitDetails) : FindCommitResult

    data class Failure(val message: String) : FindCommitResult
  }
}
