// The stand-in IDE's commit dialog: the pending changes and the log read with git, the commit message field with its action group's buttons.
package standin

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.git
import com.intellij.vcs.commit.StandInCommitWorkflowUi
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import java.nio.file.Path
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.Timer

/** Opens the commit dialog (the platform's "Commit…" action). */
class OpenCommitDialogAction : AnAction("Commit…") {
  override fun actionPerformed(e: AnActionEvent) {
    StandInCommitDialog(e.project ?: return).show()
  }
}

class StandInCommitDialog(private val project: Project) {
  private val panel = StandInCommitWorkflowUi.of(project)

  fun show() {
    val dialog = JDialog(null as java.awt.Frame?, "Commit — ${project.name}", false)
    val changes = JTextArea(8, 70).apply { isEditable = false }
    val log = JTextArea(6, 70).apply { isEditable = false }
    val amend = JCheckBox("Amend commit").apply { addActionListener { panel.handler.amendCommitHandler.isAmendCommitMode = isSelected } }
    val commitToolbar = toolbar("ChangesView.CommitToolbar")
    val messageToolbar = toolbar("Vcs.MessageActionGroup")
    fun refresh() {
      // The changes appear as read-only text lines with an A, D, M or ? prefix, not as the
      // platform's tree with inclusion check boxes, so the included set cannot be changed here.
      changes.text =
        (panel.includedChanges.map { (if (it.beforeRevision == null) "A " else if (it.afterRevision == null) "D " else "M ") + (it.afterRevision ?: it.beforeRevision)!!.file.path } +
            panel.includedUnversionedFiles.map { "? ${it.path}" }).joinToString("\n")
      log.text = git(Path.of(project.basePath!!), "log", "--oneline", "-10").orEmpty()
    }
    refresh()
    val content = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }
    content.add(section("Changes", commitToolbar.first, JScrollPane(changes)))
    content.add(section("Commit message", JPanel(FlowLayout(FlowLayout.LEFT)).apply { add(messageToolbar.first); add(amend) }, panel.commitMessageUi))
    content.add(section("Log", null, JScrollPane(log)))
    // Only Refresh and Close are offered: unlike the platform's commit dialog there is no Commit
    // or Commit and Push button, so nothing is committed from this dialog.
    val buttons = JPanel().apply { add(JButton("Refresh").apply { addActionListener { refresh() } }); add(JButton("Close").apply { addActionListener { dialog.dispose() } }) }
    dialog.contentPane.add(content)
    dialog.contentPane.add(buttons, BorderLayout.SOUTH)
    // As the platform's toolbars do, the buttons' presentations are updated while the dialog shows.
    val timer = Timer(300) { (commitToolbar.second + messageToolbar.second).forEach { it() } }.apply { start() }
    dialog.addWindowListener(object : java.awt.event.WindowAdapter() {
      override fun windowClosed(e: java.awt.event.WindowEvent?) = timer.stop()
    })
    dialog.size = Dimension(820, 720)
    dialog.isVisible = true
  }

  private fun section(title: String, toolbar: JPanel?, body: java.awt.Component) =
    JPanel(BorderLayout()).apply {
      border = BorderFactory.createTitledBorder(title)
      toolbar?.let { add(it, BorderLayout.NORTH) }
      add(body)
    }

  /** A button per action of [group]; each click performs its action; the second part updates the buttons. */
  private fun toolbar(group: String): Pair<JPanel, List<() -> Unit>> {
    val bar = JPanel(FlowLayout(FlowLayout.LEFT, 4, 0))
    val updaters =
      Descriptors.actions.filter { group in it.groups }.map { bean ->
        val action = ActionManager.getInstance().getAction(bean.id)!!
        val button = JButton().apply { addActionListener { StandInIde.perform(project, bean.id) } }
        button.name = bean.id
        bar.add(button)
        val update = {
          val event = AnActionEvent(StandInIde.dataContext(project), Presentation(action.templatePresentation.text).also { it.description = action.templatePresentation.description })
          action.update(event)
          val p = event.presentation
          button.isVisible = p.isVisible
          button.isEnabled = p.isEnabled
          button.icon = p.icon
          button.text = p.text ?: if (p.icon == null) bean.text else null
          button.toolTipText = p.description ?: bean.text
        }
        update()
        update
      }
    return bar to updaters
  }
}
