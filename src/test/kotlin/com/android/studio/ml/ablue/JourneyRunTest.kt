package com.android.studio.ml.ablue

import com.android.studio.ml.journeys.JOURNEY_EXECUTION_TOPIC
import com.android.studio.ml.journeys.JourneyExecutionListener
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.conversations.ConversationsState
import com.google.studiobot.agentsdk.impl.tools.ImmutableSubAgentPayload
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.StandInIde

/** A journey file open in the editor run with "Run Journey" (the plug-in's executor): the Journey agent calls run_journey, whose sub-agent reports back. */
class JourneyRunTest {
  @TempDir lateinit var dir: Path

  @Test
  fun `a journey file runs on the selected device through the journey sub-agent`() = runBlocking {
    // Points the IDE's system directory into the temp folder, so each run starts from an empty
    // one.
    System.setProperty("idea.system.path", dir.resolve("system").toString())
    System.setProperty("android.devices", "emulator-5554=Pixel 8")
    val folder = dir.resolve("app").createDirectories()
    val journey = Files.writeString(folder.resolve("login.journey.xml"), "<journey><action>Tap Login</action></journey>")
    val (project, _) = StandInIde.openProject(folder, listOf(journey))
    val finished = CompletableDeferred<String?>()
    // Subscribes before the action is performed, or a finish event sent early would be missed and
    // the await would time out.
    project.messageBus.connect().subscribe(
      JOURNEY_EXECUTION_TOPIC,
      object : JourneyExecutionListener {
        override fun journeyStarted(file: com.intellij.openapi.vfs.VirtualFile) = Unit

        override fun journeyFinished(file: com.intellij.openapi.vfs.VirtualFile, result: String?) {
          finished.complete(result)
        }
      },
    )
    assertTrue(StandInIde.perform(project, "RunJourney"))
    // Fails the test after 30 seconds if journeyFinished never fires; the result itself may still
    // be null.
    val report = withTimeout(30_000) { finished.await() }

    val conversation =
      (ConversationManager.getInstance(project).conversationsState.value as ConversationsState.Loaded).conversations.single {
        it.agentConfiguration.agentId == JOURNEY_AGENT_ID
      }
    assertEquals("Journey Agent", conversation.metadata.value.title)
    val call = conversation.state.value.trajectory.steps.filterIsInstance<ToolCallStep>().single { it.toolName == "run_journey" }
    // The cast fails unless the tool call ran a sub-agent.
    val payload = call.payload as ImmutableSubAgentPayload<*>
    assertEquals("Journey run completed", payload.summary.substringBefore(':'))
    // The sub-agent's answer is the tool's result, and the Journey agent's report is built from it.
    assertTrue(call.response.message!!.startsWith("You asked: \"Execute the following actions:"), call.response.message)
    // The whole answer, not one cut while it still streamed.
    assertTrue(call.response.message!!.endsWith("."), call.response.message)
    // The finished result must be non-null and must mention the tool call.
    assertTrue(report!!.contains("run_journey"), report)
    project.dispose()
  }
}
