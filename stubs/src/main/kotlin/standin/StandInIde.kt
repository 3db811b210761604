// The stand-in IDE's start: opens a project folder, runs the post-startup activities and shows one window.
package standin

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.extensions.ExtensionRegistry
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Dimension
import java.awt.GraphicsEnvironment
import java.nio.file.Path
import javax.swing.*
import kotlin.system.exitProcess
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

object StandInIde {
  /** Opens [folder] as a project, opens [openFiles] in the editor area as restored editors, and starts the post-startup activities. */
  fun openProject(folder: Path, openFiles: List<Path> = emptyList()): Pair<Project, Job> {
    StandInApplication.start()
    val project = StandInProject(folder.toAbsolutePath().normalize())
    StandInProjectManager.open += project
    val editors = FileEditorManager.getInstance(project) as FileEditorManagerImpl
    openFiles.mapNotNull { LocalFileSystem.getInstance().findFileByNioFile(it) }.forEach { editors.openFile(it, false) }
    editors.initialized()
    val activities =
      project.scope.launch {
        for (bean in ExtensionRegistry.beans("com.intellij.postStartupActivity")) {
          (newInstance(bean.implementationClass!!, project) as ProjectActivity).execute(project)
        }
      }
    return project to activities
  }

  /** The project, the file of the editor in front, and the commit panel's workflow (every pending change included, one message field per project), as the actions see them. */
  fun dataContext(project: Project) =
    DataContext {
      // Only these four keys give a value here and every other key gives null, whereas the IDE's
      // data context also answers keys such as the editor or the PSI file, taken from the focused
      // component.
      when (it) {
        CommonDataKeys.PROJECT.name -> project
        CommonDataKeys.VIRTUAL_FILE.name -> (FileEditorManager.getInstance(project) as FileEditorManagerImpl).focusedEditor?.file
        com.intellij.openapi.vcs.VcsDataKeys.COMMIT_WORKFLOW_UI.name -> com.intellij.vcs.commit.StandInCommitWorkflowUi.of(project)
        com.intellij.openapi.vcs.VcsDataKeys.COMMIT_WORKFLOW_HANDLER.name -> com.intellij.vcs.commit.StandInCommitWorkflowUi.of(project).handler
        else -> null
      }
    }

  /** Performs an action as a click would: update, then actionPerformed when enabled. */
  fun perform(project: Project, id: String): Boolean {
    val action: AnAction = ActionManager.getInstance().getAction(id) ?: error("no action $id")
    // The event's presentation starts from the template's text alone, whereas the IDE starts each
    // update from a copy of the whole template presentation, with its icon, description and
    // enabled state.
    val event = AnActionEvent(dataContext(project), Presentation(action.templatePresentation.text))
    action.update(event)
    if (!event.presentation.isEnabledAndVisible) return false.also { System.err.println("action $id is disabled") }
    action.actionPerformed(event)
    return true
  }

  /** The configurables registered as settings pages, by id. */
  fun configurables(project: Project): Map<String, Configurable> =
    (ExtensionRegistry.beans("com.intellij.projectConfigurable") + ExtensionRegistry.beans("com.intellij.applicationConfigurable"))
      .associate { bean ->
        val className = bean.attributes["instance"] ?: bean.attributes["provider"]!!
        (bean.attributes["id"] ?: className) to newInstance(className, project) as Configurable
      }
}

/** The project's tool windows, their contents created when first shown. */
class StandInToolWindowManager(private val project: Project) : ToolWindowManager() {
  val toolWindows: Map<String, ToolWindow> by lazy {
    ExtensionRegistry.beans("com.intellij.toolWindow")
      .associate { bean ->
        val id = bean.attributes["id"]!!
        val factory = newInstance(bean.attributes["factoryClass"]!!, project) as ToolWindowFactory
        id to ToolWindow(id, project).also { it.isAvailable = factory.shouldBeAvailable(project) }.also { created[id] = factory }
      }
  }
  private val created = mutableMapOf<String, ToolWindowFactory>()

  /** Creates the tool window's content once. */
  fun ensureContent(id: String): ToolWindow? {
    val window = toolWindows[id] ?: return null
    created.remove(id)?.createToolWindowContent(project, window)
    return window
  }

  /**
   * A null id gives null here, as in IntelliJ. Unlike IntelliJ's ToolWindowManager.getToolWindow,
   * which returns the registered window and leaves its content until it is first shown, this call
   * also creates the window's content the first time it is asked for.
   */
  override fun getToolWindow(id: String?): ToolWindow? = id?.let { ensureContent(it) }
}

/** The one window: the actions menu, a Settings dialog, the editor area and the tool windows in tabs. */
class StandInWindow(private val project: Project) {
  val frame = JFrame("${project.name} — stand-in IDE")
  private val editorTabs = JTabbedPane()
  private val toolTabs = JTabbedPane()
  private val split = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, toolTabs, editorTabs)
  private val toolWindows = ToolWindowManager.getInstance(project) as StandInToolWindowManager

  fun show() {
    val menuBar = JMenuBar()
    val actionsMenu = JMenu("Actions")
    for (bean in standin.Descriptors.actions) {
      actionsMenu.add(JMenuItem(bean.text).apply { addActionListener { StandInIde.perform(project, bean.id) } })
    }
    menuBar.add(actionsMenu)
    menuBar.add(JMenu("Settings").apply { add(JMenuItem("Settings…").apply { addActionListener { showSettings(null) } }) })
    frame.jMenuBar = menuBar

    val editors = FileEditorManager.getInstance(project) as FileEditorManagerImpl
    editors.openFiles.forEach { file -> addEditor(file, editors.getEditors(file).first()) }
    // The selected tab's file is the one in front, as the data context's file.
    editorTabs.addChangeListener { editorTabComponents.entries.firstOrNull { it.value === editorTabs.selectedComponent }?.let { editors.selected = it.key } }
    editors.editorListeners += { file, opened ->
      SwingUtilities.invokeLater {
        val tab = editorTabComponents[file]
        if (opened == null) { if (tab != null) editorTabs.remove(tab); editorTabComponents.remove(file) } else if (tab == null) addEditor(file, opened.first())
      }
    }

    for ((id, window) in toolWindows.toolWindows) {
      if (!window.isAvailable) continue
      val holder = JPanel(BorderLayout())
      toolTabs.addTab(id, holder)
      window.onShow = { SwingUtilities.invokeLater { toolTabs.selectedIndex = toolTabs.indexOfTab(id) } }
      // The tool windows are left of the editor area: a wider tool window moves the divider right.
      window.onStretchWidth = { pixels -> SwingUtilities.invokeLater { split.dividerLocation += pixels } }
      window.contentManager.onChange = {
        SwingUtilities.invokeLater {
          holder.removeAll()
          window.contentManager.contents.firstOrNull()?.let { holder.add(it.component) }
          holder.revalidate()
          holder.repaint()
        }
      }
    }
    toolTabs.addChangeListener { toolTabs.selectedIndex.takeIf { it >= 0 }?.let { toolWindows.ensureContent(toolTabs.getTitleAt(it)) } }
    toolTabs.selectedIndex.takeIf { it >= 0 }?.let { toolWindows.ensureContent(toolTabs.getTitleAt(it)) }

    frame.contentPane.add(split.apply { dividerLocation = 520 })
    frame.size = Dimension(1280, 820)
    frame.defaultCloseOperation = JFrame.EXIT_ON_CLOSE
    frame.isVisible = true
  }

  private val editorTabComponents = HashMap<com.intellij.openapi.vfs.VirtualFile, JComponent>()

  /** A tab for [editor] of [file]: titled by the registered tab-title providers, its banners above it. */
  private fun addEditor(file: com.intellij.openapi.vfs.VirtualFile, editor: com.intellij.openapi.fileEditor.FileEditor) {
    val providers = com.intellij.openapi.fileEditor.impl.EditorTabTitleProvider.EP_NAME.extensionList
    val title = providers.firstNotNullOfOrNull { it.getEditorTabTitle(project, file) } ?: file.name
    val notifications = com.intellij.ui.EditorNotifications.getInstance(project)
    val tab = JPanel(BorderLayout()).apply {
      add(notifications.bannersOf(editor), BorderLayout.NORTH)
      add(editor.component, BorderLayout.CENTER)
    }
    editorTabComponents[file] = tab
    editorTabs.addTab(title, null, tab, providers.firstNotNullOfOrNull { it.getEditorTabTooltipText(project, file) })
    editorTabs.selectedIndex = editorTabs.tabCount - 1
    notifications.updateNotifications(file)
  }

  fun showToolWindow(id: String) = toolWindows.getToolWindow(id)?.show() ?: System.err.println("no tool window $id")

  /** The Settings dialog: the registered pages in a list, OK applies the modified ones. */
  fun showSettings(selectedId: String?) {
    val pages = StandInIde.configurables(project)
    val ids = pages.keys.toList()
    val cards = JPanel(CardLayout())
    pages.forEach { (id, page) -> cards.add(JScrollPane(page.createComponent() ?: JPanel()), id) }
    val list = JList(ids.map { pages.getValue(it).getDisplayName() }.toTypedArray())
    list.addListSelectionListener { list.selectedIndex.takeIf { it >= 0 }?.let { (cards.layout as CardLayout).show(cards, ids[it]) } }
    val dialog = JDialog(frame, "Settings", true)
    val ok = JButton("OK").apply {
      addActionListener {
        pages.values.filter { it.isModified() }.forEach { it.apply() }
        dialog.dispose()
      }
    }
    val buttons = JPanel().apply { add(ok); add(JButton("Cancel").apply { addActionListener { dialog.dispose() } }) }
    dialog.contentPane.add(JSplitPane(JSplitPane.HORIZONTAL_SPLIT, JScrollPane(list), cards).apply { dividerLocation = 220 })
    dialog.contentPane.add(buttons, BorderLayout.SOUTH)
    list.selectedIndex = ids.indexOf(selectedId).coerceAtLeast(0)
    dialog.size = Dimension(1000, 700)
    dialog.setLocationRelativeTo(frame)
    dialog.isVisible = true
    pages.values.forEach { it.disposeUIResources() }
  }
}

/** `stand-in-ide FOLDER [--open FILE]... [--tool-window ID] [--settings ID] [--action ID]` */
fun main(args: Array<String>) {
  val options = args.toList().windowed(2).filter { it[0].startsWith("--") }.map { it[0] to it[1] }
  val folder = args.filterIndexed { i, a -> !a.startsWith("--") && (i == 0 || !args[i - 1].startsWith("--")) }.firstOrNull() ?: "."
  val (project, activities) = StandInIde.openProject(Path.of(folder), options.filter { it.first == "--open" }.map { Path.of(it.second) })
  runBlocking { activities.join() }
  // As an IDE does when it exits: the project closes, and its services save what they keep.
  Runtime.getRuntime().addShutdownHook(Thread { if (!project.isDisposed) project.dispose() })
  println("Project ${project.basePath} open; post-startup activities done")
  if (GraphicsEnvironment.isHeadless()) {
    println("No display: actions ${ActionManager.getInstance().actionIds}")
    options.filter { it.first == "--action" }.forEach { StandInIde.perform(project, it.second) }
    project.dispose()
    exitProcess(0)
  }
  SwingUtilities.invokeLater {
    val window = StandInWindow(project)
    window.show()
    for ((option, value) in options) {
      when (option) {
        "--tool-window" -> window.showToolWindow(value)
        "--settings" -> window.showSettings(value)
        "--action" -> StandInIde.perform(project, value)
      }
    }
  }
}
