/*
 * Shows the Studio Models onboarding screen that matches state.screen and reports each
 * presentation through onEvent. Every screen composable gets the same state, onEvent and modifier,
 * and the two license screens also get the screen value with its own data.
 */
package com.google.studiobot.ui.trajectory.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier

import com.google.studiobot.ui.OnboardingUiState
import com.google.studiobot.ui.TrajectoryEvent

/**
 * Onboarding screen for the Studio Models feature.
 */
@Composable
fun StudioModelsOnboarding(
    state: OnboardingUiState.StudioModels,
    onEvent: (TrajectoryEvent) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on the provider id and the screen's class, not the whole state, so OnboardingPresented
    // is sent again only when one of these changes, not when a screen's contents change.
    LaunchedEffect(state.providerId, state.screen::class) {
        onEvent(TrajectoryEvent.OnboardingPresented(providerId = state.providerId, state = state))
    }
    when (state.screen) {
        OnboardingUiState.StudioModels.Screen.Login -> GeminiLogin(state, onEvent, modifier)
        OnboardingUiState.StudioModels.Screen.ProductVariantSelection ->
            ProductVariantSelection(state, onEvent, modifier)

        OnboardingUiState.StudioModels.Screen.GcpProjectSelection ->
            GcpProjectSelection(state, onEvent, modifier)

        is OnboardingUiState.StudioModels.Screen.LicenseSelection ->
            LicenseSelection(state, state.screen, onEvent, modifier)

        is OnboardingUiState.StudioModels.Screen.SelfAssignLicenseSelection ->
            SelfAssignLicenseSelection(state, state.screen, onEvent, modifier)
    }
}
