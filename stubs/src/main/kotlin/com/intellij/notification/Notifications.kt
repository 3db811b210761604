// Stand-in for the IDE platform's notifications: groups registered in plugin.xml, shown by printing (and in a small window when there is a display).
package com.intellij.notification

import com.intellij.openapi.extensions.ExtensionRegistry
import com.intellij.openapi.project.Project
import java.awt.GraphicsEnvironment
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JOptionPane
import javax.swing.SwingUtilities

enum class NotificationType { INFORMATION, WARNING, ERROR }

class Notification(val groupId: String, val title: String, val content: String, val type: NotificationType) {
  val actions = mutableListOf<NotificationAction>()

  fun addAction(action: NotificationAction): Notification = also { actions += action }

  fun notify(project: Project?) {
    NotificationGroupManager.shown += this
    System.err.println("NOTIFICATION [$groupId] $type: $title — $content")
    if (!GraphicsEnvironment.isHeadless()) {
      SwingUtilities.invokeLater {
        val kind = if (type == NotificationType.ERROR) JOptionPane.ERROR_MESSAGE else JOptionPane.INFORMATION_MESSAGE
        JOptionPane(content, kind).createDialog(title).apply { isModal = false; isVisible = true }
      }
    }
  }
}

class NotificationGroup(val displayId: String) {
  fun createNotification(title: String, content: String, type: NotificationType) = Notification(displayId, title, content, type)
}

class NotificationGroupManager {
  /** A group registered as `<notificationGroup id=...>`; an unregistered id fails, as the platform's null would. */
  fun getNotificationGroup(groupId: String): NotificationGroup =
    ExtensionRegistry.beans("com.intellij.notificationGroup").firstOrNull { it.attributes["id"] == groupId }?.let { NotificationGroup(groupId) }
      ?: error("no notification group $groupId")

  companion object {
    /** Every notification shown so far, in order. */
    val shown = CopyOnWriteArrayList<Notification>()

    @JvmStatic fun getInstance() = NotificationGroupManager()
  }
}

/** A link under a notification; the stand-in runs it when asked (tests), the balloon has none. */
class NotificationAction(val text: String, private val action: () -> Unit) {
  fun perform() = action()

  companion object {
    @JvmStatic fun createSimpleExpiring(text: String, action: () -> Unit) = NotificationAction(text, action)
  }
}
