// Stand-in for the IDE platform's tool windows: the factory, the window with its contents, the manager.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.ui.content.ContentManager

interface ToolWindowFactory {
  fun createToolWindowContent(project: Project, toolWindow: ToolWindow)

  fun shouldBeAvailable(project: Project): Boolean = true
}

class ToolWindow(val id: String, val project: Project) : ToolWindowEx {
  val contentManager = ContentManager()
  val component: javax.swing.JComponent = javax.swing.JPanel()
  var title: String = id
  var stripeTitle: String = id
  var isAvailable = true
  var isVisible = false
    private set

  /** Set by the host window: brings this tool window's tab to the front. */
  var onShow: () -> Unit = {}

  /** Set by the host window: moves the tool windows' edge by the pixels given. */
  var onStretchWidth: (Int) -> Unit = {}

  override fun stretchWidth(value: Int) = onStretchWidth(value)

  fun show() {
    isVisible = true
    onShow()
  }

  fun show(runnable: Runnable?) {
    show()
    runnable?.run()
  }

  fun activate(runnable: Runnable?) = show(runnable)

  fun hide() {
    isVisible = false
  }
}

abstract class ToolWindowManager {
  abstract fun getToolWindow(id: String?): ToolWindow?

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ToolWindowManager = project.getService(ToolWindowManager::class.java)
  }
}
