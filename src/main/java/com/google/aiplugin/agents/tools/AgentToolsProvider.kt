package com.google.aiplugin.agents.tools

import com.google.aiplugin.agents.tools.search.FindFilesToolImpl
import com.google.aiplugin.agents.tools.search.GrepTool
import com.google.aiplugin.agents.tools.write.ReplacementChunkTool
import com.google.studiobot.agentsdk.planning.UpdateProgressUITool
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolsProvider
import com.google.studiobot.datamodel.tools.ToolSetId
import com.intellij.openapi.project.Project

/** The file-search, edit and task-progress tools of the built-in agent. */
class AgentToolsProvider : ToolsProvider {
  override fun getToolSets(project: Project): Map<ToolSetId, Tool<*>> =
    mapOf(
      ToolSetId.FIND_FILES to FindFilesToolImpl(),
      ToolSetId.GREP to GrepTool(),
      ToolSetId.WRITE_FILE to ReplacementChunkTool(),
      ToolSetId.UPDATE_PROGRESS_UI to UpdateProgressUITool(),
    )
}
