/*
 * Starts an import agent conversation after the new-project wizard makes a project with a
 * migration. The wizard calls Listener, which hands the model to the project's service. start
 * reads the migration config and, only when one is set, launches a coroutine in the service's
 * scope. That coroutine installs the chosen skill folders and creates the conversation. On the EDT
 * it shows the Agent tool window and selects the conversation. It then names the conversation,
 * picks a model and submits the query with any image attachments.
 */
package com.android.studio.ml.npa.import_

import com.android.studio.ml.npa.entry.SourceProfile
import com.android.studio.ml.npa.entry.TargetProfile
import com.android.tools.idea.npw.model.NewProjectModel
import com.android.tools.idea.npw.project.NewProjectCreatedListener
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.skills.MutableSkillProvider
import com.google.studiobot.agentsdk.skills.SkillProvider
import com.google.studiobot.controller.TrajectoryController
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.config.ConfigScope
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.ui.TrajectoryEvent
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Runs the import agent, in the chat of the project the wizard made to import into, on the prompt the entry wrote. */
@Service(Service.Level.PROJECT)
class ImportProjectStarter(private val project: Project, private val scope: CoroutineScope) {
  /** Hands each new project with a migration to its [ImportProjectStarter]. */
  class Listener : NewProjectCreatedListener {
    override fun projectCreated(project: Project, model: NewProjectModel) {
      // The returned Job is not kept here.
      project.service<ImportProjectStarter>().start(model)
    }
  }

  fun start(model: NewProjectModel): Job? {
    // With no migration import config nothing is launched and null comes back.
    val config = model.migrationImportConfig.get().orElse(null) ?: return null
    // The source stays null when no profile has the config's source type. The target falls back to
    // ANDROID when none matches.
    val migration =
      MigrationConfiguration(
        SourceProfile.entries.firstOrNull { it.projectType == config.sourceType },
        TargetProfile.entries.firstOrNull { it.projectType == config.targetType } ?: TargetProfile.ANDROID,
      )
    // start returns at once, and the caller gets the Job to wait on or cancel.
    return scope.launch {
      // The wizard's skill folders are installed in the project's skills, which the import conversation's agent is given.
      val skills = SkillProvider.EP_NAME.extensionList.filterIsInstance<MutableSkillProvider>().first()
      model.userSkillDirectories.get().forEach { skills.installSkill(project, it.toPath(), ConfigScope.PROJECT_ROOT, null) }
      val conversation = ConversationManager.getInstance(project).createConversation(ImportProjectAgent.createAgentConfig(migration, model.prompt.get()))
      // Tool window and trajectory calls run on the EDT. The other steps stay on the scope's
      // dispatcher.
      withContext(Dispatchers.EDT) {
        ToolWindowManager.getInstance(project).getToolWindow("Agent")?.show()
        // Needs the conversation created above, since it selects it by id.
        TrajectoryController.getInstance(project).handleEvent(TrajectoryEvent.SelectConversation(conversation.id))
      }
      conversation.rename(model.displayText.get())
      // When the wizard's id does not parse, the first available model's config id is used.
      // first() throws if no model is available.
      val modelId = ModelId.parseOrNull(model.modelId.get()) ?: ModelApiProvider.getAvailableModels().first().config.let(ModelId::getId)
      conversation.configureWith(modelId, RunConfig(), GenerationConfig.defaultForAgent())
      // The MIME type comes from the file extension: shot.png is sent as image/png with its path.
      val blobs = model.imageAttachments.get().map { conversation.getBlobFactory().create(it.contentsToByteArray(), "image/${it.extension}", it.path) }
      // Sent last, after the conversation is configured with the model.
      conversation.submitUserQuery(model.displayText.get(), blobs, emptyList())
    }
  }
}
