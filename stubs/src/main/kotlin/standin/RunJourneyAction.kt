// Stand-in for the IDE's run of a journey test: "Run Journey" on the journey file open in the editor.
package standin

import com.android.studio.ml.journeys.run.JourneyAgentExecutor
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.progress.currentThreadCoroutineScope

class RunJourneyAction : AnAction("Run Journey") {
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = e.project != null && e.getData(CommonDataKeys.VIRTUAL_FILE)?.name?.endsWith(".journey.xml") == true
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    JourneyAgentExecutor.getInstance(project).executeFile(project, currentThreadCoroutineScope(), e.getData(CommonDataKeys.VIRTUAL_FILE) ?: return)
  }
}
