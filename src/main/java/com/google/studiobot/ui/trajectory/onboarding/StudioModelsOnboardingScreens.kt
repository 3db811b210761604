package com.google.studiobot.ui.trajectory.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.studio.ml.SmlBundle
import com.google.studiobot.ui.OnboardingUiState
import com.google.studiobot.ui.TrajectoryEvent
import org.jetbrains.jewel.ui.component.InfoText
import org.jetbrains.jewel.ui.component.Text

/** One onboarding step: a title and what the user has to do, centred in the chat. */
@Composable
private fun OnboardingStep(tag: String, text: String, modifier: Modifier, details: List<String> = emptyList()) {
  Column(
    modifier.fillMaxSize().padding(24.dp).testTag(tag),
    verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    Text(SmlBundle.message("sml.studiobot.timeline.query.modelPicker.setUpGemini"), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
    Text(text)
    details.forEach { InfoText(it) }
  }
}

@Composable
internal fun GeminiLogin(state: OnboardingUiState.StudioModels, onEvent: (TrajectoryEvent) -> Unit, modifier: Modifier = Modifier) =
  OnboardingStep("onboarding.login", SmlBundle.message("sml.studiobot.onboarding.aida.simplified.step1.signIn.text"), modifier)

@Composable
internal fun ProductVariantSelection(state: OnboardingUiState.StudioModels, onEvent: (TrajectoryEvent) -> Unit, modifier: Modifier = Modifier) =
  OnboardingStep("onboarding.productVariant", SmlBundle.message("sml.studiobot.onboarding.product.variant.label"), modifier)

@Composable
internal fun GcpProjectSelection(state: OnboardingUiState.StudioModels, onEvent: (TrajectoryEvent) -> Unit, modifier: Modifier = Modifier) =
  OnboardingStep("onboarding.gcpProject", SmlBundle.message("sml.studiobot.onboarding.gcp.project.selection.label"), modifier)

@Composable
internal fun LicenseSelection(
  state: OnboardingUiState.StudioModels,
  screen: OnboardingUiState.StudioModels.Screen.LicenseSelection,
  onEvent: (TrajectoryEvent) -> Unit,
  modifier: Modifier = Modifier,
) = OnboardingStep("onboarding.license", SmlBundle.message("sml.studiobot.onboarding.license.label"), modifier, screen.licenses)

@Composable
internal fun SelfAssignLicenseSelection(
  state: OnboardingUiState.StudioModels,
  screen: OnboardingUiState.StudioModels.Screen.SelfAssignLicenseSelection,
  onEvent: (TrajectoryEvent) -> Unit,
  modifier: Modifier = Modifier,
) = OnboardingStep("onboarding.selfAssignLicense", SmlBundle.message("sml.studiobot.onboarding.license.selfAssign.label"), modifier, screen.licenses)

/** The onboarding the first provider that needs it asks for, by the step its state names. */
fun onboardingUiStateOf(state: com.google.studiobot.agentsdk.models.ModelApiProviderState.OnboardingRequired): OnboardingUiState.StudioModels =
  OnboardingUiState.StudioModels(
    state.providerId,
    when (state.actionId) {
      OnboardingUiState.StudioModels.Action.LOGIN.id -> OnboardingUiState.StudioModels.Screen.Login
      OnboardingUiState.StudioModels.Action.SELECT_GCP_PROJECT.id -> OnboardingUiState.StudioModels.Screen.GcpProjectSelection
      else -> OnboardingUiState.StudioModels.Screen.ProductVariantSelection
    },
  )
