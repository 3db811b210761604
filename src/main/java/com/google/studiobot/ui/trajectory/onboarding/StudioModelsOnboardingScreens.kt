/*
 * Draws the models provider's account onboarding steps and carries them out. Every step composable
 * shares one centred layout and reports its outcome as an OnboardingStepDone event carrying the
 * provider id, the screen and an optional choice. performOnboardingStep then passes that choice to
 * the onboarding controller, and onboardingUiStateOf maps a provider's required action back to the
 * screen to show. Product-variant choices travel as the INDIVIDUAL and BUSINESS strings, which
 * both sides must agree on.
 */
package com.google.studiobot.ui.trajectory.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.onboarding.common.v2.StudioModelsOnboardingController
import com.google.studiobot.ui.OnboardingUiState
import com.google.studiobot.ui.TrajectoryEvent
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.TextArea

/** One onboarding step: a title, what the user has to do and the [controls] that do it, centred in the chat. */
@Composable
private fun OnboardingStep(tag: String, text: String, modifier: Modifier, controls: @Composable () -> Unit) {
  // Content is centred vertically with 12 dp between items. The heading is the same for every
  // step, and only the text beneath it differs.
  Column(
    modifier.fillMaxSize().padding(24.dp).testTag(tag),
    verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    Text(SmlBundle.message("sml.studiobot.timeline.query.modelPicker.setUpGemini"), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
    Text(text)
    controls()
  }
}

/**
 * The sign-in step is a single button that reports the screen as done, with no choice.
 */
@Composable
internal fun GeminiLogin(state: OnboardingUiState.StudioModels, onEvent: (TrajectoryEvent) -> Unit, modifier: Modifier = Modifier) =
  OnboardingStep("onboarding.login", SmlBundle.message("sml.studiobot.onboarding.aida.simplified.step1.signIn.text"), modifier) {
    DefaultButton({ onEvent(TrajectoryEvent.OnboardingStepDone(state.providerId, state.screen)) }) { Text("Sign in") }
  }

@Composable
internal fun ProductVariantSelection(state: OnboardingUiState.StudioModels, onEvent: (TrajectoryEvent) -> Unit, modifier: Modifier = Modifier) =
  OnboardingStep("onboarding.productVariant", SmlBundle.message("sml.studiobot.onboarding.product.variant.label"), modifier) {
    // The two buttons send the INDIVIDUAL or BUSINESS constant as the choice.
    DefaultButton({ onEvent(TrajectoryEvent.OnboardingStepDone(state.providerId, state.screen, INDIVIDUAL)) }) { Text("For myself") }
    OutlinedButton({ onEvent(TrajectoryEvent.OnboardingStepDone(state.providerId, state.screen, BUSINESS)) }) { Text("Through my organisation") }
  }

@Composable
internal fun GcpProjectSelection(state: OnboardingUiState.StudioModels, onEvent: (TrajectoryEvent) -> Unit, modifier: Modifier = Modifier) =
  OnboardingStep("onboarding.gcpProject", SmlBundle.message("sml.studiobot.onboarding.gcp.project.selection.label"), modifier) {
    // Remembered without a key, so typed text survives recomposition but is lost once this step
    // leaves the composition.
    val project = remember { TextFieldState() }
    TextArea(project, Modifier.width(240.dp), placeholder = { Text("Cloud project ID") })
    // Continue stays disabled while the text is blank, and the ID is sent trimmed; for example, "
    // my-proj " is sent as "my-proj".
    DefaultButton({ onEvent(TrajectoryEvent.OnboardingStepDone(state.providerId, state.screen, project.text.toString().trim())) }, enabled = project.text.isNotBlank()) {
      Text("Continue")
    }
  }

@Composable
internal fun LicenseSelection(
  state: OnboardingUiState.StudioModels,
  screen: OnboardingUiState.StudioModels.Screen.LicenseSelection,
  onEvent: (TrajectoryEvent) -> Unit,
  modifier: Modifier = Modifier,
) = OnboardingStep("onboarding.license", SmlBundle.message("sml.studiobot.onboarding.license.label"), modifier) {
  // One button per offered licence, and the licence string itself is the choice.
  screen.licenses.forEach { OutlinedButton({ onEvent(TrajectoryEvent.OnboardingStepDone(state.providerId, screen, it)) }) { Text(it) } }
}

@Composable
internal fun SelfAssignLicenseSelection(
  state: OnboardingUiState.StudioModels,
  screen: OnboardingUiState.StudioModels.Screen.SelfAssignLicenseSelection,
  onEvent: (TrajectoryEvent) -> Unit,
  modifier: Modifier = Modifier,
) = OnboardingStep("onboarding.selfAssignLicense", SmlBundle.message("sml.studiobot.onboarding.license.selfAssign.label"), modifier) {
  // Works like the licence step, but each button label puts "Assign" before the licence name.
  screen.licenses.forEach { OutlinedButton({ onEvent(TrajectoryEvent.OnboardingStepDone(state.providerId, screen, it)) }) { Text("Assign $it") } }
}

/**
 * Choice values shared by the product-variant buttons and performOnboardingStep.
 */
private const val INDIVIDUAL = "individual"
private const val BUSINESS = "business"

/** Carries out [event]'s step on the account service, which moves the provider's state on. */
fun performOnboardingStep(event: TrajectoryEvent.OnboardingStepDone) {
  // Looks up the onboarding controller anew on every call.
  val account = StudioModelsOnboardingController.getInstance()
  when (event.screen) {
    OnboardingUiState.StudioModels.Screen.Login -> account.signIn()
    // Only a BUSINESS choice selects the business variant; any other choice value selects the
    // individual one.
    OnboardingUiState.StudioModels.Screen.ProductVariantSelection -> account.selectProductVariant(event.choice == BUSINESS)
    // The project screen and both licence screens pass the choice through unchanged, and both
    // licence screen kinds end in the same selectLicense call.
    OnboardingUiState.StudioModels.Screen.GcpProjectSelection -> account.selectGcpProject(event.choice)
    is OnboardingUiState.StudioModels.Screen.LicenseSelection,
    is OnboardingUiState.StudioModels.Screen.SelfAssignLicenseSelection -> account.selectLicense(event.choice)
  }
}

/** The onboarding the first provider that needs it asks for, by the step its state names; once a Cloud project is chosen, its licences. */
fun onboardingUiStateOf(state: com.google.studiobot.agentsdk.models.ModelApiProviderState.OnboardingRequired): OnboardingUiState.StudioModels =
  OnboardingUiState.StudioModels(
    state.providerId,
    when (state.actionId) {
      // Only two action ids are matched; any other id shows product-variant selection.
      OnboardingUiState.StudioModels.Action.LOGIN.id -> OnboardingUiState.StudioModels.Screen.Login
      OnboardingUiState.StudioModels.Action.SELECT_GCP_PROJECT.id ->
        StudioModelsOnboardingController.getInstance().licenseOffer.value?.let {
          if (it.selfAssign) OnboardingUiState.StudioModels.Screen.SelfAssignLicenseSelection(it.licenses)
          else OnboardingUiState.StudioModels.Screen.LicenseSelection(it.licenses)
        } ?: OnboardingUiState.StudioModels.Screen.GcpProjectSelection
      else -> OnboardingUiState.StudioModels.Screen.ProductVariantSelection
    },
  )
