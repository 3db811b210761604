/*
 * Checks that StudioModelApiProxy follows the onboarding controller's session state and that the
 * chat shows onboarding while the proxy requires it. Setting the session to signed-out makes the
 * proxy report OnboardingRequired and the chat switch to Onboarding. That screen is rendered once,
 * with a handler that only records events, to check what a click on "Sign in" emits. Then the
 * steps are sent to the real controller one by one until the proxy is Unavailable and the chat is
 * back on its timeline. The session and the licence offer come from getInstance() with no project,
 * so the finally block resets both for later tests.
 */
package com.android.studio.ml.enterprise.v2

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.android.studio.ml.onboarding.common.v2.StudioModelsOnboardingController
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelApiProviderState
import com.google.studiobot.controller.TrajectoryController
import com.google.studiobot.ui.OnboardingUiState
import com.google.studiobot.ui.OnboardingUiState.StudioModels.Screen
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

/** The enterprise provider's state follows the account's session, and the chat onboards while it must. */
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
      // Waiting for the timeline first makes the Onboarding state awaited later a result of the
      // session change, not of startup.
      withTimeout(10_000) { chat.uiState.first { it is TrajectoryUiState.Timeline } }

      session.value = StudioModelsOnboardingController.fromSetting("signed-out")
      val required = withTimeout(10_000) { proxy.state.first { it is ModelApiProviderState.OnboardingRequired } }
      // The state carries the provider ID, the text shown to the user and "login", and data
      // equality compares all three.
      assertEquals(ModelApiProviderState.OnboardingRequired(StudioModelApiProxy.ID, "Sign in with your Google account to use Gemini.", "login"), required)
      val shown = withTimeout(10_000) { chat.uiState.first { it is TrajectoryUiState.Onboarding } }
      val onboarding = OnboardingUiState.StudioModels(StudioModelApiProxy.ID, OnboardingUiState.StudioModels.Screen.Login)
      assertEquals(TrajectoryUiState.Onboarding(onboarding), shown)

      val events = mutableListOf<TrajectoryEvent>()
      // The scene renders the fixed state `shown`, not the controller's flow, and its event
      // handler only appends to `events`, so the controller sees none of these events.
      val scene = ImageComposeScene(600, 800) { TrajectoryUi(shown, ToolPresenterStore(), { events += it }, changesDrawer = {}) }
      scene.render()
      // A second frame at one second (in nanoseconds) lets time-based composition advance before
      // the tree is read.
      scene.render(1_000_000_000)
      // Depth-first over the merged tree, where the button's text is merged into the clickable
      // node, so OnClick is found on the same node.
      fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
      scene.semanticsOwners.flatMap { it.rootSemanticsNode.all() }.first { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() == "Sign in" }.config[SemanticsActions.OnClick].action!!()
      scene.close()
      val signIn = TrajectoryEvent.OnboardingStepDone(StudioModelApiProxy.ID, Screen.Login)
      // Composing the screen emits OnboardingPresented, and the click adds OnboardingStepDone for
      // the Login screen, in that order.
      assertEquals(listOf(TrajectoryEvent.OnboardingPresented(StudioModelApiProxy.ID, onboarding), signIn), events)

      // The steps move the account on: sign-in, the product variant, the Cloud project, then a licence it offers.
      suspend fun awaitScreen(done: (Screen) -> Boolean) =
        withTimeout(10_000) { chat.uiState.first { ((it as? TrajectoryUiState.Onboarding)?.onboardingUiState as? OnboardingUiState.StudioModels)?.screen?.let(done) == true } }
          .let { ((it as TrajectoryUiState.Onboarding).onboardingUiState as OnboardingUiState.StudioModels).screen }
      // The recorded sign-in event is now sent to the real controller. Each awaitScreen waits
      // until the chat shows the wanted StudioModels screen and returns that screen.
      chat.handleEvent(signIn)
      awaitScreen { it == Screen.ProductVariantSelection }
      chat.handleEvent(TrajectoryEvent.OnboardingStepDone(StudioModelApiProxy.ID, Screen.ProductVariantSelection, "business"))
      awaitScreen { it == Screen.GcpProjectSelection }
      chat.handleEvent(TrajectoryEvent.OnboardingStepDone(StudioModelApiProxy.ID, Screen.GcpProjectSelection, "my-project"))
      // The licence screen carries the licences on offer; the first one is picked.
      val licence = awaitScreen { it is Screen.LicenseSelection } as Screen.LicenseSelection
      chat.handleEvent(TrajectoryEvent.OnboardingStepDone(StudioModelApiProxy.ID, licence, licence.licenses.first()))
      // Finishing the last step leaves the proxy Unavailable, and the chat then goes back to its
      // timeline.
      assertEquals(ModelApiProviderState.Unavailable, withTimeout(10_000) { proxy.state.first { it == ModelApiProviderState.Unavailable } })
      withTimeout(10_000) { chat.uiState.first { it is TrajectoryUiState.Timeline } }
    } finally {
      // Runs even when an assertion fails, so later tests start signed in with no pending licence
      // offer.
      session.value = StudioModelsOnboardingController.fromSetting("signed-in")
      StudioModelsOnboardingController.getInstance().licenseOffer.value = null
      project.dispose()
    }
  }
}
