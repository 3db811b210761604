package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.prompt.PromptSectionOps
import com.google.studiobot.agentsdk.prompt.PromptSections
import com.google.studiobot.agentsdk.skills.SkillRegistry
import com.google.studiobot.agentsdk.tools.ToolsProvider
import com.google.studiobot.controller.ModelSetManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** Prompt sections the user adds, for the project and the file in the editor. */
fun interface UserPromptSectionProvider {
  fun getUserPromptSections(project: Project, currentFile: VirtualFile?): List<PromptSectionOps>
}

/** Describes the project's structure to the agent. */
data class ProjectStructureContext(val structureInfo: String, val systemInstructions: String? = null)

fun interface ProjectStructureContextProvider {
  fun getProjectStructureContext(project: Project): ProjectStructureContext?
}

/** What conversations take from the IDE: tools, models, prompt defaults, the editor, and where events go. */
interface AgentEnvironment {
  val toolsProviders: List<ToolsProvider>
  val moduleMetadataProviders: List<ModuleMetadataProvider>
  val agentsMdFileProviders: List<AgentsMdFileProvider>
  val userPromptSectionProviders: List<UserPromptSectionProvider>
  val projectStructureContextProviders: List<ProjectStructureContextProvider>
  val skillRegistry: SkillRegistry
  val modelApiProviders: List<ModelApiProvider>
  val defaultPromptSections: PromptSections
  val modelSetSettings: ModelSetManager
  val conversationStoragePathProvider: ConversationStoragePathProvider?
  val eventSink: SafeEventDispatcher<ConversationEvent>
  val disableTitleComputation: Boolean
  val disableToolTimeoutMonitor: Boolean
  val disableAsynchronousEventDispatch: Boolean

  fun isProduction(): Boolean

  fun getCurrentEditorFile(): VirtualFile?
}
