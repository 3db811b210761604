/*
 * Offers a Compose migration for layout XML files: the action appears only for such files, and
 * running it starts the migration agent in the chat on that file.
 */
package com.android.studio.ml.designer.compose.preview.agents

import com.google.studiobot.ui.api.ChatInteractionService
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.progress.currentThreadCoroutineScope
import kotlinx.coroutines.launch

/** Opens the migration agent in the chat on the layout XML file open in the editor. */
class MigrateLayoutToComposeAction : AnAction() {
  override fun update(e: AnActionEvent) {
    val file = e.getData(CommonDataKeys.VIRTUAL_FILE)
    // Enabled only when there is a project and an .xml file in a folder whose name starts with
    // "layout", such as res/layout-land/main.xml.
    e.presentation.isEnabledAndVisible =
      e.project != null && file?.extension == "xml" && file.parent?.name?.startsWith("layout") == true
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val file = e.getData(CommonDataKeys.VIRTUAL_FILE) ?: return
    // The chat opens with its existing conversation cleared.
    currentThreadCoroutineScope().launch {
      val agent = MigrateLayoutToComposeAgentV2.createAgentConfig(project)
      ChatInteractionService.getInstance(project)
        .runAgentInToolWindowWithLocalPanel(agent, "View to Compose Migration", file.path, clearExistingConversation = true)
    }
  }
}
