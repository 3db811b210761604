// Stand-in for the IDE platform's editor notifications: banners above a file's editors, from the registered providers.
package com.intellij.ui

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.awt.BorderLayout
import java.awt.Color
import java.util.function.Function
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingUtilities

interface EditorNotificationProvider {
  fun collectNotificationData(project: Project, file: VirtualFile): Function<in FileEditor, out JComponent?>?

  companion object {
    val EP_NAME = ExtensionPointName<EditorNotificationProvider>("com.intellij.editorNotificationProvider")
  }
}

/** A banner: a text and a close button. */
open class EditorNotificationPanel(val fileEditor: FileEditor?, val status: Status) : JPanel(BorderLayout()) {
  enum class Status(val background: Color) { Info(Color(0xE6EEF7)), Warning(Color(0xFAF3D9)), Error(Color(0xF7E6E6)) }

  private val label = JLabel()
  private val close = JButton("×")

  var text: String
    get() = label.text
    set(value) { label.text = value }

  init {
    background = status.background
    add(label, BorderLayout.CENTER)
    close.isVisible = false
    add(close, BorderLayout.EAST)
  }

  fun setCloseAction(action: Runnable) {
    close.isVisible = true
    close.addActionListener { action.run() }
  }
}

/** Recomputes the banners of a file's editors; the host shows [bannersOf] above each editor. */
class EditorNotifications(private val project: Project) {
  private val panels = java.util.WeakHashMap<FileEditor, JPanel>()

  /** The panel holding [editor]'s banners (created empty on first use). */
  @Synchronized
  fun bannersOf(editor: FileEditor): JPanel = panels.getOrPut(editor) { JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) } }

  /** The banners the providers give [editor] of [file] now. */
  fun collect(file: VirtualFile, editor: FileEditor): List<JComponent> =
    EditorNotificationProvider.EP_NAME.extensionList.mapNotNull { it.collectNotificationData(project, file)?.apply(editor) }

  fun updateNotifications(file: VirtualFile) {
    SwingUtilities.invokeLater {
      for (editor in FileEditorManager.getInstance(project).getEditors(file)) {
        val panel = bannersOf(editor)
        panel.removeAll()
        collect(file, editor).forEach { panel.add(it) }
        panel.revalidate()
        panel.repaint()
      }
    }
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): EditorNotifications = project.getService(EditorNotifications::class.java)
  }
}
