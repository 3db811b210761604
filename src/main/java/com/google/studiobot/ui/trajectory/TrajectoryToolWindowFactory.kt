/*
 * Fills the chat tool window with its content. When the platform creates the window, this code
 * fetches the project's controller and hosts Compose in a Swing ComposePanel themed to match the
 * IDE. TrajectoryUi is redrawn on every uiState emission, and user events are routed back to the
 * controller.
 */
package com.google.studiobot.ui.trajectory

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposePanel
import com.google.studiobot.controller.TrajectoryController
import com.google.studiobot.ui.api.ToolPresenterStore
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.ContentFactory
import org.jetbrains.jewel.bridge.theme.SwingBridgeTheme
import org.jetbrains.jewel.foundation.theme.JewelTheme

/** The agent chat tool window: [TrajectoryUi] over the project's [TrajectoryController]. */
class TrajectoryToolWindowFactory : ToolWindowFactory {
  /**
   * A new ToolPresenterStore is made on each call, while the controller is the project's instance.
   * The content is added with no display name and is not lockable, and the changes drawer draws
   * nothing.
   */
  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    val controller = TrajectoryController.getInstance(project)
    val toolPresenterStore = ToolPresenterStore(project)
    val panel = ComposePanel()
    panel.setContent {
      SwingBridgeTheme {
        Box(Modifier.fillMaxSize().background(JewelTheme.globalColors.toolwindowBackground)) {
          val state by controller.uiState.collectAsState()
          TrajectoryUi(state, toolPresenterStore, controller::handleEvent, changesDrawer = {})
        }
      }
    }
    toolWindow.contentManager.addContent(ContentFactory.getInstance().createContent(panel, null, false))
  }
}
