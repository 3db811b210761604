// Stand-in for Android Studio's New Project wizard: the registered entries, the chosen one's details, Finish makes the project.
package standin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposePanel
import androidx.compose.ui.unit.dp
import com.android.tools.idea.npw.model.NewProjectModel
import com.android.tools.idea.npw.model.NewProjectModuleModel
import com.android.tools.idea.npw.project.ChooseAndroidProjectEntry
import com.android.tools.idea.npw.project.NewProjectCreatedListener
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import java.awt.Dimension
import java.awt.GraphicsEnvironment
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JDialog
import javax.swing.SwingUtilities
import kotlin.io.path.copyToRecursively
import kotlin.io.path.createDirectories
import org.jetbrains.jewel.bridge.theme.SwingBridgeTheme
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text

/** The wizard: new projects go under [projectsDir] (setting `npw.projects.dir`, else ~/AndroidStudioProjects). */
class NewProjectWizard(
  private val projectsDir: Path = Path.of(System.getProperty("npw.projects.dir") ?: "${System.getProperty("user.home")}/AndroidStudioProjects"),
) {
  val entries: List<ChooseAndroidProjectEntry> = ChooseAndroidProjectEntry.EP_NAME.extensionList
  val model = NewProjectModel()
  val moduleModel = NewProjectModuleModel()
  var selected by mutableStateOf<ChooseAndroidProjectEntry?>(null)
    private set

  fun select(entry: ChooseAndroidProjectEntry) {
    selected = entry
    entry.onShowing(model)
  }

  /**
   * The chosen entry proceeds; the project folder is made under [projectsDir], named after the application, with a
   * migration's source copied to `.migration/import/source`; the project opens ([onOpened]) and is handed to the
   * [NewProjectCreatedListener]s.
   */
  @OptIn(kotlin.io.path.ExperimentalPathApi::class)
  fun finish(onOpened: (Project) -> Unit = {}): Project {
    selected!!.onProceeding(moduleModel, model)
    var folder = projectsDir.resolve(model.applicationName.get().replace(" ", ""))
    var n = 1
    while (Files.exists(folder)) folder = projectsDir.resolve(model.applicationName.get().replace(" ", "") + ++n)
    folder.createDirectories()
    // Only settings.gradle.kts and an empty app/src/main/res folder are written, so the included
    // :app module has no build script; Android Studio's wizard renders the chosen template's full
    // project, with build scripts, manifest and sources, at this point.
    Files.writeString(folder.resolve("settings.gradle.kts"), "rootProject.name = \"${model.applicationName.get()}\"\ninclude(\":app\")\n")
    folder.resolve("app/src/main/res").createDirectories()
    model.migrationImportConfig.get().ifPresent {
      Path.of(it.sourcePath).copyToRecursively(folder.resolve(".migration/import/source").createDirectories(), followLinks = false, overwrite = true)
    }
    println("New project ${model.applicationName.get()} (${model.packageName.get()}, template ${moduleModel.newRenderTemplate.valueOrNull}) at $folder")
    val (project, _) = StandInIde.openProject(folder)
    onOpened(project)
    NewProjectCreatedListener.EP_NAME.extensionList.forEach { it.projectCreated(project, model) }
    return project
  }

  @Composable
  fun Content(onFinish: () -> Unit, onCancel: () -> Unit) {
    Column(Modifier.fillMaxSize()) {
      Row(Modifier.weight(1f)) {
        Column(Modifier.width(260.dp).fillMaxHeight()) {
          for (entry in entries) {
            Column(Modifier.clickable { select(entry) }) { entry.AndroidProjectListEntry(entry == selected, false) }
          }
        }
        Column(Modifier.weight(1f)) { selected?.AndroidProjectEntryDetails() ?: Text("Choose a project type", Modifier.padding(24.dp)) }
      }
      Row(Modifier.padding(12.dp).align(Alignment.End), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = onCancel) { Text("Cancel") }
        DefaultButton(onClick = onFinish, enabled = selected?.canGoForward?.value == true) { Text("Finish") }
      }
    }
  }
}

/** File > New Project…: the wizard in a dialog; the new project opens in a window of its own. */
class NewProjectAction : AnAction("New Project\u2026") {
  override fun actionPerformed(e: AnActionEvent) {
    val wizard = NewProjectWizard()
    if (GraphicsEnvironment.isHeadless()) return println("New Project wizard entries: ${wizard.entries.map { it.entryId }}")
    SwingUtilities.invokeLater {
      val dialog = JDialog(null as java.awt.Frame?, "New Project", false)
      dialog.contentPane.add(
        ComposePanel().apply {
          setContent {
            SwingBridgeTheme {
              wizard.Content(
                onFinish = {
                  dialog.dispose()
                  wizard.finish { project -> StandInWindow(project).show() }
                },
                onCancel = { dialog.dispose() },
              )
            }
          }
        }
      )
      dialog.size = Dimension(1100, 800)
      dialog.isVisible = true
    }
  }
}
