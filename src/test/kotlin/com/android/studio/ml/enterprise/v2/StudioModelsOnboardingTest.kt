package com.android.studio.ml.enterprise.v2

import androidx.compose.ui.ImageComposeScene
import com.android.studio.ml.onboarding.common.v2.StudioModelsOnboardingController
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelApiProviderState
import com.google.studiobot.controller.TrajectoryController
import com.google.studiobot.ui.OnboardingUiState
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.TrajectoryUiState
import com.google.studiobot.ui.api.ToolPresenterStore
import com.google.studiobot.ui.trajectory.TrajectoryUi
import java.nio.file.Path
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.StandInIde

/** C12: the enterprise provider's state follows the account's session, and the chat onboards while it must. */
class StudioModelsOnboardingTest {
  @TempDir lateinit var dir: Path

  @Test
  fun `a signed-out account makes the provider ask for sign-in and the chat show the onboarding`(): Unit = runBlocking {
    System.setProperty("idea.system.path", dir.resolve("system").toString())
    val session = StudioModelsOnboardingController.getInstance().sessionState
    val project = StandInIde.openProject(dir).first
    try {
      val proxy = ModelApiProvider.EP_NAME.extensionList.filterIsInstance<StudioModelApiProxy>().single()
      val chat = TrajectoryController.getInstance(project)
      withTimeout(10_000) { chat.uiState.first { it is TrajectoryUiState.Timeline } }

      session.value = StudioModelsOnboardingController.fromSetting("signed-out")
      val required = withTimeout(10_000) { proxy.state.first { it is ModelApiProviderState.OnboardingRequired } }
      assertEquals(ModelApiProviderState.OnboardingRequired(StudioModelApiProxy.ID, "Sign in with your Google account to use Gemini.", "login"), required)
      val shown = withTimeout(10_000) { chat.uiState.first { it is TrajectoryUiState.Onboarding } }
      val onboarding = OnboardingUiState.StudioModels(StudioModelApiProxy.ID, OnboardingUiState.StudioModels.Screen.Login)
      assertEquals(TrajectoryUiState.Onboarding(onboarding), shown)

      val events = mutableListOf<TrajectoryEvent>()
      val scene = ImageComposeScene(600, 800) { TrajectoryUi(shown, ToolPresenterStore(), { events += it }, changesDrawer = {}) }
      scene.render()
      scene.render(1_000_000_000)
      scene.close()
      assertEquals(listOf(TrajectoryEvent.OnboardingPresented(StudioModelApiProxy.ID, onboarding)), events)

      session.value = StudioModelsOnboardingController.fromSetting("business")
      assertEquals("select_gcp_project", (withTimeout(10_000) { proxy.state.first { (it as? ModelApiProviderState.OnboardingRequired)?.actionId != "login" } } as ModelApiProviderState.OnboardingRequired).actionId)

      session.value = StudioModelsOnboardingController.fromSetting("signed-in")
      assertEquals(ModelApiProviderState.Unavailable, withTimeout(10_000) { proxy.state.first { it == ModelApiProviderState.Unavailable } })
      withTimeout(10_000) { chat.uiState.first { it is TrajectoryUiState.Timeline } }
    } finally {
      session.value = StudioModelsOnboardingController.fromSetting("signed-in")
      project.dispose()
    }
  }
}
