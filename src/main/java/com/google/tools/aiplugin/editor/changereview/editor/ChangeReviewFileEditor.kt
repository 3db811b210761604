package com.google.tools.aiplugin.editor.changereview.editor

import com.android.studio.ml.util.createCoroutineScope
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.ChangeReviewViewModel
import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewSession
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorState
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.EditorNotifications
import com.intellij.util.concurrency.annotations.RequiresEdt
import java.awt.BorderLayout
import java.beans.PropertyChangeListener
import java.util.concurrent.CancellationException
import javax.swing.JComponent
import javax.swing.JPanel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * An [FileEditor] that hosts the change review UI and Agent.
 */
class ChangeReviewFileEditor(
  private val project: Project,
  private val virtualFile: VirtualFile,
  val session: Deferred<ChangeReviewSession?>,
  customCoroutineScope: CoroutineScope? = null,
) : UserDataHolderBase(), FileEditor {

  // We should not create a scope if one is already injected.
  private val coroutineScope: CoroutineScope = customCoroutineScope ?: createCoroutineScope(this)

  // The container panel is initialized immediately and provided to IntelliJ.
  private val container = JPanel(BorderLayout())

  // Component will be null until the session is initialized.
  @Volatile private var component: ChangeReviewComponent? = null

  // ViewModel will be null until the session is initialized.
  @Volatile var viewModel: ChangeReviewViewModel? = null
    private set

  init {
    // Runs on the EDT because the Swing container is changed below; awaiting the session suspends
    // instead of blocking the UI thread.
    coroutineScope.launch(Dispatchers.EDT) {
      try {
        val loadedSession = session.await() ?: return@launch
        // Create the ViewModel.
        val vm = ChangeReviewViewModel(project, virtualFile, loadedSession, this@ChangeReviewFileEditor, coroutineScope)
        viewModel = vm
        // The out-of-date notification provider returns nothing while viewModel is null, so
        // notifications are refreshed once it is set.
        EditorNotifications.getInstance(project).updateNotifications(virtualFile)

        val comp = ChangeReviewComponent(vm)
        component = comp
        container.add(comp, BorderLayout.CENTER)
        // The component is added after the container may already be shown, so layout and painting
        // must be redone.
        container.revalidate()
        container.repaint()
      } catch (e: Throwable) {
        // Cancellation is rethrown so a cancelled load ends the coroutine normally instead of
        // being logged as an error.
        if (e is CancellationException) {
          throw e
        }
        Logger.getInstance(CoroutineScope::class.java).error("Failed to load change review session for ${virtualFile.path}", e)
      }
    }
  }

  @RequiresEdt
  override fun getComponent(): JComponent = container

  /**
   * Before the session loads, focus falls back to the empty container.
   */
  override fun getPreferredFocusedComponent(): JComponent = component ?: container

  override fun getName(): String = "Change Review"

  override fun getFile(): VirtualFile = virtualFile

  override fun setState(state: FileEditorState) {}

  override fun isModified(): Boolean = false

  override fun isValid(): Boolean = virtualFile.isValid

  override fun addPropertyChangeListener(listener: PropertyChangeListener) {}

  override fun removePropertyChangeListener(listener: PropertyChangeListener) {}

  override fun dispose() {
    val editors = FileEditorManager.getInstance(project).getEditors(virtualFile)
    // Session cleanup only happens when the manager reports no editors left for this file.
    if (editors.isEmpty()) {
      // To allow a new ChangeReviewFileEditor instance to be created,
      // we must unset the ChangeReviewSession from the virtual file.
      virtualFile.putUserData(ChangeReviewSession.KEY, null)
      // A loaded session has its agent stopped; a pending one is cancelled so loading does not
      // finish after closure.
      if (session.isCompleted) {
        try {
          session.getCompleted()?.stopAgent("Agent stopped due to editor closure")
        } catch (_: Throwable) {
          // Failures while stopping the agent are ignored.
        }
      } else {
        session.cancel(CancellationException("Agent stopped due to editor closure"))
      }
    }
  }
}
