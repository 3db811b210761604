// Stand-in for the IDE platform's tool window contents.
package com.intellij.ui.content

import com.intellij.openapi.Disposable
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent

class Content(val component: JComponent, var displayName: String?) {
  var isCloseable = false
  private var disposer: Disposable? = null

  fun setDisposer(disposer: Disposable) {
    this.disposer = disposer
  }

  fun release() = disposer?.dispose()
}

class ContentManager {
  val contents = CopyOnWriteArrayList<Content>()

  /** Set by the host window to show contents added later. */
  var onChange: () -> Unit = {}

  fun addContent(content: Content) {
    contents += content
    onChange()
  }

  fun removeContent(content: Content, dispose: Boolean): Boolean =
    contents.remove(content).also {
      if (dispose) content.release()
      onChange()
    }

  val contentCount: Int
    get() = contents.size
}

class ContentFactory {
  /**
   * isLockable is dropped here; in the platform it marks the content as one that can be pinned.
   */
  fun createContent(component: JComponent, displayName: String?, isLockable: Boolean) = Content(component, displayName)

  companion object {
    private val instance = ContentFactory()

    @JvmStatic fun getInstance(): ContentFactory = instance
  }
}
