package com.google.aiplugin.agents.tools

import com.google.aiplugin.agents.tools.ask.AskUserTool
import com.google.aiplugin.agents.tools.read.ReadFileTool
import com.google.aiplugin.agents.tools.search.FindFilesToolImpl
import com.google.aiplugin.agents.tools.search.GrepTool
import com.google.aiplugin.agents.tools.write.ReplacementChunkTool
import com.google.aiplugin.agents.tools.write.WriteFileTool
import com.google.studiobot.agentsdk.planning.UpdateProgressUITool
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolsProvider
import com.google.studiobot.datamodel.tools.ToolSetId
import com.intellij.openapi.project.Project

/** The file read, search and edit tools, the question to the user and the task-progress tool of the built-in agent. */
class AgentToolsProvider : ToolsProvider {
  override fun getToolSets(project: Project): Map<ToolSetId, Tool<*>> =
    mapOf(
      ToolSetId.READ_FILE to ReadFileTool(),
      ToolSetId.FIND_FILES to FindFilesToolImpl(),
      ToolSetId.GREP to GrepTool(),
      ToolSetId.WRITE_FILE to ReplacementChunkTool(),
      ToolSetId.ASK_USER to AskUserTool(),
      ToolSetId.UPDATE_PROGRESS_UI to UpdateProgressUITool(),
    )

  /** Writing a file's whole text and replacing pieces of it are one set. */
  override fun getToolSetTools(project: Project): Map<ToolSetId, List<Tool<*>>> =
    super.getToolSetTools(project) + (ToolSetId.WRITE_FILE to listOf(WriteFileTool(), ReplacementChunkTool()))
}
