/*
 * Adds a commit-dialog action that asks a language model to draft a commit message from the
 * selected changes and from sample messages taken from the project's log. update decides the
 * button's enabled state, icon and tooltip reason. actionPerformed uses getAction to choose one of
 * three paths: generate, open model assignment settings, or prompt sign-in. A running generation
 * is stored per project under KEY. While KEY is present the button becomes a stop button, and a
 * second click cancels the job. PromptProvider publishes the prompt to the prompt library, and
 * generation uses that library template before falling back to buildPromptText.
 */
package com.android.studio.ml.vcs.action

import com.android.studio.ml.DefaultBrandingProviderFactory
import com.android.studio.ml.ProductBrandingProvider
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.SmlBundle.message
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.isContextSharingEnabled
import com.android.studio.ml.bot.getId
import com.android.studio.ml.deprecation.GeminiServiceDeprecation
import com.android.studio.ml.templates.BuiltInPromptsProvider
import com.android.studio.ml.templates.BuiltInPromptsProvider.Macro
import com.android.studio.ml.templates.BuiltInPromptsProvider.PromptDefinition
import com.android.studio.ml.templates.PromptTemplateMacros
import com.android.studio.ml.templates.PromptTemplateScheme
import com.android.studio.ml.templates.PromptTemplatesManager
import com.android.studio.ml.vcs.CodeChangeService
import com.android.tools.idea.studiobot.ads.GeminiAdvertiser
import com.android.tools.idea.studiobot.ads.GeminiFeature
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelSlot
import com.google.studiobot.agentsdk.models.SimpleModelHandler
import com.google.studiobot.controller.ModelSetManager
import com.google.studiobot.datamodel.models.ModelApi
import com.intellij.icons.AllIcons
import com.intellij.ide.ActivityTracker
import com.intellij.ide.HelpTooltip
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.keymap.KeymapUtil
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.progress.currentThreadCoroutineScope
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.removeUserData
import com.intellij.openapi.vcs.VcsDataKeys
import com.intellij.openapi.vcs.changes.Change
import com.intellij.vcs.commit.CommitMessageUi
import com.intellij.vcs.commit.CommitWorkflowUi
import com.intellij.vcs.log.impl.VcsProjectLog
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.VisibleForTesting

/**
 * Every dependency is a function called at the point of use, so each update or click reads
 * whatever instance the function returns at that moment.
 */
class SuggestCommitMessageAction(
  private val studioBotFlags: () -> StudioBotFlags,
  private val modelSetManager: () -> ModelSetManager,
  private val availableModels: () -> List<ModelApi>,
  private val studioBotAppSettings: () -> StudioBotAppSettings,
  private val geminiServiceDeprecation: () -> GeminiServiceDeprecation,
  private val activityTracker: () -> ActivityTracker,
  private val codeChangeService: (Project) -> CodeChangeService,
  private val showSettings: (Project, String?) -> Unit,
  private val advertiseAndSignIn:
    (Project, GeminiFeature, GeminiAdvertiser.DialogInfo) -> Unit,
) : AnAction() {

  /**
   * Binds each dependency to its platform singleton or static entry point.
   */
  constructor() : this(
    StudioBotFlags::getInstance,
    ModelSetManager::getInstance,
    ModelApiProvider::getAvailableModels,
    StudioBotAppSettings::getInstance,
    GeminiServiceDeprecation::getInstance,
    ActivityTracker::getInstance,
    CodeChangeService::getInstance,
    ShowSettingsUtil.getInstance()::showSettingsDialog,
    GeminiAdvertiser::advertiseAndSignIn,
  )

  /**
   * Recomputed on every access rather than cached.
   */
  private val brandingProvider: ProductBrandingProvider
    get() = DefaultBrandingProviderFactory.forFirstParty()

  /**
   * update reads commit dialog components and sets icons and tooltips, so it runs on the EDT.
   */
  override fun getActionUpdateThread() = ActionUpdateThread.EDT

  override fun update(event: AnActionEvent) {
    // The model is resolved before the null checks below, so getCommitMessageModel and its logging
    // run on every update, even when the action ends up hidden.
    val commitMessageModel = getCommitMessageModel(
      studioBotFlags(),
      modelSetManager(),
      availableModels(),
    )

    val project = event.project
    val commitWorkflowUi = event.getData(VcsDataKeys.COMMIT_WORKFLOW_UI)
    val commitWorkflowHandler = event.getData(VcsDataKeys.COMMIT_WORKFLOW_HANDLER)

    val presentation = event.presentation
    // Outside a commit dialog with a workflow handler, the action is hidden rather than just
    // disabled.
    if (project == null ||
      commitWorkflowUi == null ||
      commitWorkflowHandler == null
    ) {
      presentation.setEnabledAndVisible(false)
      return
    }

    // A stored LoadingJob means a generation is pending. The button becomes a Cancel icon with
    // "Stop" text, and the rich tooltip is dropped so the plain text is shown.
    if (project.getUserData(KEY) != null) {
      presentation.icon = AllIcons.Actions.Cancel
      presentation.text = "Stop " + templateText
      disableRichTooltip(presentation)
    }
    else {
      val hasCommitMessageModel = commitMessageModel != null
      val contextEnabled = studioBotAppSettings().isContextSharingEnabled(project)
      val isAmend = commitWorkflowHandler.amendCommitHandler.let {
        it.isAmendCommitModeSupported() && it.isAmendCommitMode
      }
      val modelSetManagerEnabled = studioBotFlags().isModelManagerEnabled
      // In amend mode the && short-circuits, so the change list is not queried at all.
      val hasChanges =
        !isAmend && codeChangeService(project).getChanges(commitWorkflowUi).isNotEmpty()
      // With a model, the button needs context sharing. Without a model, it needs the model
      // manager flag, and the click then opens model assignment instead. Example: no model, flag
      // on, changes present → enabled.
      presentation.isEnabled =
        hasChanges && if (hasCommitMessageModel) contextEnabled else modelSetManagerEnabled
      presentation.icon = brandingProvider.suggestCommitMessageIcon
      presentation.text = null
      // The first matching reason wins. Changes are queried a second time here when amend is off.
      presentation.description = when {
        presentation.isEnabled -> templatePresentation.description
        isAmend -> message("sml.studiobot.suggestCommitMessage.unavailable.amend")
        codeChangeService(project).getChanges(commitWorkflowUi).isEmpty() ->
          message("sml.studiobot.suggestCommitMessage.unavailable.changed")
        !hasCommitMessageModel -> message("sml.studiobot.suggestCommitMessage.unavailable.enabled")
        !contextEnabled -> message("sml.studiobot.suggestCommitMessage.unavailable.context")
        else -> message("sml.studiobot.suggestCommitMessage.unavailable.enabled")
      }
      // The tooltip is built after text is cleared and the description is set, so it picks up
      // those values.
      enableRichTooltip(presentation, this)
    }
  }

  override fun actionPerformed(event: AnActionEvent) {
    val project = event.project ?: return
    val commitWorkflowUi = event.getData(VcsDataKeys.COMMIT_WORKFLOW_UI) ?: return
    val commitMessageUi = commitWorkflowUi.commitMessageUi
    val loadingPanel = getLoadingPanel(commitMessageUi)
    // A click while a job is active cancels it and restores the UI here. The job's own finally
    // block repeats the restore. A stored but finished job falls through and a new one starts.
    val existingLoadingJob = project.getUserData(KEY)
    if (existingLoadingJob != null && existingLoadingJob.job.isActive) {
      logger.info("User cancelled commit message generation")
      existingLoadingJob.job.cancel("User cancelled commit message generation")
      project.removeUserData(KEY)
      hideLoadingPanel(commitMessageUi, existingLoadingJob.oldLoadingText)
      return
    }
    // Captured before suggestCommitMessage replaces the loading text, so it can be restored
    // afterwards.
    val oldLoadingText = loadingPanel?.loadingText
    when (val action = getAction(studioBotFlags(), modelSetManager(), availableModels())) {
      Companion.Action.PromptGeminiLogin -> {
        advertiseAndSignIn(
          project,
          GeminiFeature.SUGGEST_COMMIT_MESSAGE,
          GeminiAdvertiser.DialogInfo(SmlBundle.getMessage("sml.studiobot.advertiser.description.suggestCommitMessage")),
        )
      }
      Companion.Action.OpenModelAssignmentSettings -> {
        if (NoFastModelAssignedDialog(project).showAndGet()) {
          showSettings(project, "Model Assignment")
        }
      }
      is Companion.Action.SuggestCommitMessage -> {
        val commitMessageModel = action.model
        // The job is started lazily so that KEY is stored before its body runs. Otherwise a quick
        // finish could remove KEY before putUserData, leaving a stale entry that keeps the button
        // in its stop state.
        val job = currentThreadCoroutineScope().launch(start = CoroutineStart.LAZY) {
          try {
            val rawCommitMessage = suggestCommitMessage(
              project,
              commitMessageModel,
              geminiServiceDeprecation(),
              commitWorkflowUi,
              studioBotAppSettings(),
            )
            // Null means the SLO check failed, no changes were allowed, or the model returned
            // nothing. In each case the dialog text is left as is.
            if (rawCommitMessage != null) {
              val commitMessage = rawCommitMessage.trim()
              activityTracker().inc()
              // The existing dialog text and a newline separator go to mergeMessages, so what the
              // user already typed is handed in along with the suggestion.
              val commitMessageMerged = mergeMessages(commitMessage,
                                                      commitMessageUi.text,
                                                      "\n",
              )
              withContext(Dispatchers.EDT) { commitMessageUi.setText(commitMessageMerged) }
            }
          }
          finally {
            // Runs on success, null, exception and cancellation alike, so the panel and the KEY
            // entry are always cleaned up.
            hideLoadingPanel(commitMessageUi, oldLoadingText)
            project.removeUserData(KEY)
          }
        }
        project.putUserData(
          KEY,
          LoadingJob(job, oldLoadingText),
        )
        job.start()
      }
    }
  }

  companion object {

    /**
     * One entry per project, so at most one tracked generation per project.
     */
    @VisibleForTesting
    internal val KEY =
      Key<LoadingJob>("suggest.commit.message.action.job")

    private val logger: Logger = thisLogger()

    /**
     * Precedence: a resolvable model always wins, then model assignment when the manager is
     * enabled, else sign-in.
     */
    @VisibleForTesting
    fun getAction(
      studioBotFlags: StudioBotFlags,
      modelSetManager: ModelSetManager,
      availableModels: List<ModelApi>,
    ): Action {
      val commitMessageModel = getCommitMessageModel(
        studioBotFlags,
        modelSetManager,
        availableModels,
      )
      return when {
        commitMessageModel != null ->
          Action.SuggestCommitMessage(commitMessageModel)

        studioBotFlags.isModelManagerEnabled ->
          Action.OpenModelAssignmentSettings

        else ->
          Action.PromptGeminiLogin
      }
    }

    /**
     * When the model manager is on, the model comes from the Fast slot. Otherwise it is the first
     * available model. Null means none is available.
     */
    private fun getCommitMessageModel(
      studioBotFlags: StudioBotFlags,
      modelSetManager: ModelSetManager,
      availableModels: List<ModelApi>,
    ): ModelApi? {
      val commitMessageModel = if (studioBotFlags.isModelManagerEnabled) {
        modelSetManager.getModel(ModelSlot.Fast)
          ?.also { logger.info("Commit message model: ${it.config.getId()}",
          ) }
      }
      else {
        availableModels
          .firstOrNull()
          ?.also { logger.info("Model sets disabled. Commit message model: ${it.config.getId()}",
          ) }
      }
      return commitMessageModel
    }

    /** Generates a commit message for the allowed changes of [commitWorkflowUi].
     * If [geminiServiceDeprecation] health status is out of SLO, the UI is not modified.
     *  @param project - Used to notify the user in case of a warning.
     *  @param commitMessageModel - The model to use for generating the commit message.
     *  @param geminiServiceDeprecation - Checks if the Gemini service is within SLO.
     *  @param commitWorkflowUi - Used to access the changes and the [CommitMessageUi], which is put into a loading state.
     *  @param appSettings - Used to check if context sharing is enabled.
     *  Returns the generated commit message if generation was successful, `null` otherwise
     */
    suspend fun suggestCommitMessage(
      project: Project,
      commitMessageModel: ModelApi,
      geminiServiceDeprecation: GeminiServiceDeprecation,
      commitWorkflowUi: CommitWorkflowUi,
      appSettings: StudioBotAppSettings,
    ): String? {
      // Returns before any UI change, so a failed check leaves the dialog untouched.
      if (!geminiServiceDeprecation.checkWithinSlo(true, notifyUser = true)) return null

      val commitMessageUi = commitWorkflowUi.commitMessageUi
      val changes = getAllowedChanges(commitWorkflowUi, project, appSettings)
      if (changes.isEmpty()) {
        logger.info("No filtered changes. Not generating commit message.")
        return null
      }

      // The text field is hidden and loading started only after every early return, so
      // hideLoadingPanel in the caller's finally block undoes exactly this.
      getTextField(commitMessageUi)?.isVisible = false
      commitMessageUi.startLoading()
      getLoadingPanel(commitMessageUi)?.loadingText = "Generating commit message"

      return generateSuggestion(commitMessageModel, changes, project)
    }

    /**
     * There are three empty outcomes. No changes gives a silent result. Sharing disabled and all
     * files excluded each post a warning.
     */
    private fun getAllowedChanges(
      commitWorkflow: CommitWorkflowUi,
      project: Project,
      appSettings: StudioBotAppSettings,
    ): List<Change> {
      val codeChangeService = CodeChangeService.getInstance(project)
      val changes = codeChangeService.getChanges(commitWorkflow)
      if (changes.isEmpty()) return emptyList()

      if (!appSettings.isContextSharingEnabled(project)) {
        notify(project, "Gemini context is not enabled", NotificationType.WARNING,
        )
        return emptyList()
      }
      return codeChangeService.getAllowedChanges(commitWorkflow).also {
        if (it.isEmpty()) notify(project, "All selected files are excluded by .aiexclude files.", NotificationType.WARNING)
      }
    }

    /**
     * Reverses the steps suggestCommitMessage applied: the field is shown, loading stops, and the
     * panel's previous text is restored. That text may be null.
     */
    private fun hideLoadingPanel(
      commitMessageUi: CommitMessageUi,
      oldLoadingText: String?,
    ) {
      getTextField(commitMessageUi)?.isVisible = true
      commitMessageUi.stopLoading()
      getLoadingPanel(commitMessageUi)?.run {
        hideLoadingLayer(this)
        loadingText = oldLoadingText
      }
    }

    /**
     * The diff building and the model query run on the IO dispatcher.
     */
    private suspend fun generateSuggestion(
      model: ModelApi,
      changes: List<Change>,
      project: Project,
    ): String? = withContext(Dispatchers.IO) { generateSuggestionBlock(project, changes, model) }

    /** Asks [model] for a message for [changes]: their diff and the log's sample messages in the prompt library's template. */
    private suspend fun generateSuggestionBlock(project: Project, changes: List<Change>, model: ModelApi): String? {
      // Each change's diff string is used, with a null diff becoming an empty string, and the
      // results are joined with newlines.
      val changeDiff = CodeChangeService.getInstance(project).fromChanges(changes).joinToString("\n") { it.diffInfo.diffString.orEmpty() }
      val sampleCommitMessages = getSampleCommitMessagesText(project)
      // The library template, with macros filled in, takes precedence. buildPromptText is used
      // only when no template is returned.
      val prompt = getPromptTextOverride(project, sampleCommitMessages, changeDiff) ?: buildPromptText(sampleCommitMessages, changeDiff)
      return SimpleModelHandler(model).queryModel(prompt)
    }

    /**
     * Example: messages "A" and "B" give "==== Example commit message 1 ====\nA\n==== Example
     * commit message 2 ====\nB\n==== End of examples ====". No messages give an empty string.
     */
    private suspend fun getSampleCommitMessagesText(project: Project): String {
      val commitMessages = getSampleCommitMessages(project)
      if (commitMessages.isEmpty()) return ""
      val sampleMessages = buildString {
        commitMessages.forEachIndexed { i, message ->
          append("==== Example commit message ${i + 1} ====\n")
            .append(message)
            .append('\n')
        }
        if (commitMessages.isNotEmpty()) {
          append("==== End of examples ====")
        }
      }
      return sampleMessages
    }

    private suspend fun getSampleCommitMessages(project: Project): List<String> {
      // Waits for the project's VCS log. If no data manager is returned, there are no samples.
      val dataManager = VcsProjectLog.awaitLogIsReady(project)?.dataManager ?: return emptyList()
      val commitMessageCollector = CommitMessageCollector(dataManager.commitDetailsGetter)
      // The collector sees each stored commit and decides which messages to keep.
      dataManager.storage.iterateCommits(commitMessageCollector)
      return commitMessageCollector.messages
    }

    private fun enableRichTooltip(
      presentation: Presentation,
      action: AnAction,
    ) {
      presentation.putClientProperty(
        ActionButton.CUSTOM_HELP_TOOLTIP,
        HelpTooltip().apply {
          // A shortcut line is added only if a keyboard shortcut is assigned.
          val shortcutText = KeymapUtil.getFirstKeyboardShortcutText(action.shortcutSet)
          title = presentation.text
          description = presentation.description
          if (shortcutText.isNotEmpty()) {
            setShortcut(shortcutText)
          }
        },
      )
    }

    private fun disableRichTooltip(presentation: Presentation) {
      presentation.putClientProperty(ActionButton.CUSTOM_HELP_TOOLTIP, null)
    }

    /**
     * Looks up the template by the same GROUP and id that PromptProvider registers. The map keys
     * match the macro names declared in PromptProvider.macros.
     */
    private fun getPromptTextOverride(
      project: Project,
      sampleCommitMessages: String,
      changeDiff: String,
    ) = PromptTemplatesManager.getInstance(project)
      .builtInPrompt(
        group = PromptProvider.GROUP,
        id = PromptProvider.SUGGEST_COMMIT_PROMPT_ID,
        from = PromptTemplateScheme.IDE,
      )
      ?.let { template ->
        PromptTemplateMacros.replaceMacros(
          template,
          mapOf(
            "SAMPLE_COMMIT_MESSAGES" to sampleCommitMessages,
            "COMMIT_DIFF" to changeDiff,
          ),
        )
      }

    /**
     * The outcome of a click, as chosen by getAction.
     */
    sealed class Action {
      data class SuggestCommitMessage(val model: ModelApi) : Action()
      data object PromptGeminiLogin : Action()
      data object OpenModelAssignmentSettings : Action()
    }
  }

  /**
   * The library's default prompt is buildPromptText with literal "$SAMPLE_COMMIT_MESSAGES" and
   * "$COMMIT_DIFF" placeholders. getPromptTextOverride later substitutes those placeholders with
   * real values.
   */
  class PromptProvider(override val groupId: String = GROUP) : BuiltInPromptsProvider {
    override val displayName: String =
      message("sml.studiobot.prompt.library.suggestCommitMessage.groupName")

    override val description: String =
      message("sml.studiobot.prompt.library.suggestCommitMessage.description")

    override val displayPriority: Int = 20

    override fun idePrompts(): List<PromptDefinition> = listOf(
      PromptDefinition(
        SUGGEST_COMMIT_PROMPT_ID,
        message("sml.studiobot.prompt.library.suggestCommitMessage.promptName"),
        buildPromptText(
          "\$SAMPLE_COMMIT_MESSAGES",
          "\$COMMIT_DIFF",
        ),
      ),
    )

    /**
     * These names must match the keys used in getPromptTextOverride, or substitution leaves the
     * placeholders in the prompt.
     */
    override fun macros(): List<Macro> = listOf(
      Macro("SAMPLE_COMMIT_MESSAGES", "Sample commit messages"),
      Macro("COMMIT_DIFF", "Commit diff"),
    )

    companion object {
      // Shared with the lookup in getPromptTextOverride. Changing either constant without the
      // other breaks the match, and the fallback prompt is used instead.
      const val GROUP = "vcs"
      const val SUGGEST_COMMIT_PROMPT_ID = "suggest.commit.message"
    }
  }
}
