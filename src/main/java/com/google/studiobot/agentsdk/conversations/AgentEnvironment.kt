package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.prompt.PromptSections
import com.google.studiobot.agentsdk.tools.ToolsProvider
import com.google.studiobot.controller.ModelSetManager
import com.intellij.openapi.vfs.VirtualFile

/** What conversations take from the IDE: tools, models, prompt defaults, the editor, and where events go. */
interface AgentEnvironment {
  val toolsProviders: List<ToolsProvider>
  val defaultPromptSections: PromptSections
  val modelSetSettings: ModelSetManager
  val eventSink: SafeEventDispatcher<ConversationEvent>
  val isProduction: Boolean
  val disableTitleComputation: Boolean
  val disableToolTimeoutMonitor: Boolean
  val disableAsynchronousEventDispatch: Boolean

  fun getModelApiProviders(): List<ModelApiProvider>

  fun getCurrentEditorFile(): VirtualFile?
}
