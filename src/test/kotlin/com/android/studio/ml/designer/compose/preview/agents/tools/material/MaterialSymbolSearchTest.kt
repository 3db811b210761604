package com.android.studio.ml.designer.compose.preview.agents.tools.material

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.conversations.ConversationStatus
import com.google.studiobot.agentsdk.impl.tools.LiveSubAgentPayload
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.models.GenerationConfig
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.MaterialSymbolsServer
import standin.StandInIde

/** material_symbol_search from the chat: the sub-agent's search shows the picker, and a click answers it. */
class MaterialSymbolSearchTest {
  @TempDir lateinit var dir: Path

  @Test
  fun `two keywords show the matching symbols and a click sends the selection`() = runBlocking {
    System.setProperty("idea.system.path", dir.resolve("system").toString())
    System.setProperty("material.symbols.url", MaterialSymbolsServer.start())
    val (project, _) = StandInIde.openProject(dir.resolve("app").createDirectories())
    val conversation = ConversationManager.getInstance(project).createConversation()
    conversation.configureWith(ModelId.getId(ModelApiProvider.getAvailableModels().first().config), RunConfig(), GenerationConfig.defaultForAgent())
    conversation.submitUserQuery("Find an icon: material_symbol_search keywords=cottage,mask format=kotlin", emptyList(), emptyList())

    val picker =
      withTimeout(20_000) {
        conversation.state.first { s ->
          val search = s.trajectory.steps.filterIsInstance<ToolCallStep>().firstOrNull()?.payload as? LiveSubAgentPayload<*>
          search?.trajectory?.steps?.any { (it as? ToolCallStep)?.payload is MaterialIconSearchPayload<*> } == true
        }
      }.let { s ->
        val search = s.trajectory.steps.filterIsInstance<ToolCallStep>().first().payload as LiveSubAgentPayload<*>
        search.trajectory.steps.firstNotNullOf { (it as? ToolCallStep)?.payload as? MaterialIconSearchPayload<*> }
      }
    val options = (picker.status as MaterialIconSearchStatus.WaitingForChoice).options.map { it.name }
    assertEquals(listOf("cottage", "theater_comedy", "masks"), options)

    val controller = MaterialIconSearchController()
    val scene = ImageComposeScene(600, 300) { SymbolChoiceGrid(picker.status as MaterialIconSearchStatus.WaitingForChoice, picker, controller) }
    val end = System.currentTimeMillis() + 10_000
    while (controller.optionImages.size < 3 && System.currentTimeMillis() < end) scene.render().also { Thread.sleep(20) }
    assertEquals(options.toSet(), controller.optionImages.keys)
    scene.sendPointerEvent(PointerEventType.Press, Offset(90f, 30f))
    scene.sendPointerEvent(PointerEventType.Release, Offset(90f, 30f))
    scene.render()

    val done =
      withTimeout(20_000) {
        conversation.state.first { s -> s.metadata.status == ConversationStatus.READY && s.trajectory.steps.lastOrNull() is ModelResponseStep }
      }
    val answer = done.trajectory.steps.filterIsInstance<ToolCallStep>().single().response.message!!
    assertTrue(answer.contains("The user picked the Material Symbol 'cottage'"), answer)
    scene.close()
    project.dispose()
  }
}
