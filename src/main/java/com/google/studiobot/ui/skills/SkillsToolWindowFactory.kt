/*
 * Builds the Skills tool window's content: a Compose panel that shows SkillsPanel and redraws it
 * from the controller's state flow. User events go back to the controller's handleEvent. The
 * controller's coroutine scope belongs to the content, which cancels it on disposal.
 */
package com.google.studiobot.ui.skills

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.awt.ComposePanel
import com.google.studiobot.controller.skills.SkillPanelController
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.ContentFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.jetbrains.jewel.bridge.theme.SwingBridgeTheme

/** The Skills tool window: [SkillsPanel] over a [SkillPanelController]. */
class SkillsToolWindowFactory : ToolWindowFactory {
  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    // SupervisorJob keeps one failing child coroutine from cancelling the others.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val controller = SkillPanelController(project, scope)
    val panel = ComposePanel().apply {
      setContent {
        SwingBridgeTheme {
          // Collected inside the composition, so each new state emitted by the controller
          // recomposes the panel.
          val state by controller.uiState.collectAsState()
          SkillsPanel(state, controller::handleEvent)
        }
      }
    }
    val content = ContentFactory.getInstance().createContent(panel, null, false)
    // Cancelling the scope when the content is disposed stops every coroutine launched in it.
    content.setDisposer(Disposable { scope.cancel() })
    // The content is added without a display name.
    toolWindow.contentManager.addContent(content)
  }
}
