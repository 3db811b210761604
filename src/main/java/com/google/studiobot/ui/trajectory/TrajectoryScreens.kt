/*
 * Draws small status pieces and screens of the chat window: a coloured message banner, the tier
 * badge with an optional tooltip, the token-usage count, the onboarding dispatcher and two
 * full-size notice screens. Each one keeps no state and draws only from what it is given. The
 * badge and the usage count draw nothing when their value is null.
 */
package com.google.studiobot.ui.trajectory

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.studiobot.agentsdk.trajectory.Severity
import com.google.studiobot.ui.BannerUiState
import com.google.studiobot.ui.ContextUsageUiState
import com.google.studiobot.ui.OnboardingUiState
import com.google.studiobot.ui.TierBadgeUiState
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.TrajectoryUiState
import com.google.studiobot.ui.trajectory.onboarding.StudioModelsOnboarding
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.InfoText
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip

/**
 * Shows the banner's message coloured by severity on a rounded, panel-coloured background;
 * informational banners use the normal text colour, not the info colour.
 */
@Composable
fun Banner(banner: BannerUiState, onEvent: (TrajectoryEvent) -> Unit, modifier: Modifier = Modifier) {
  val colors = JewelTheme.globalColors
  val color =
    when (banner.severity) {
      Severity.ERROR -> colors.text.error
      Severity.WARNING -> colors.text.warning
      Severity.INFO -> colors.text.normal
    }
  Box(modifier.background(colors.panelBackground, RoundedCornerShape(8.dp)).padding(8.dp)) { Text(banner.message, color = color) }
}

/**
 * No text means no badge; with text but no tooltip, the badge is shown as plain info text.
 */
@Composable
fun TierBadgeTooltip(state: TierBadgeUiState, onEvent: (TrajectoryEvent) -> Unit, modifier: Modifier = Modifier) {
  val text = state.text ?: return
  val tooltip = state.tooltip
  if (tooltip == null) InfoText(text, modifier) else Tooltip({ Text(tooltip) }, modifier) { InfoText(text) }
}

/** The tokens the last response used; a click asks to compress the context. */
@Composable
fun ContextUsageDisplayContainer(state: ContextUsageUiState, onClick: () -> Unit, modifier: Modifier = Modifier) {
  // Nothing is drawn until a token count is known; for example, 1200 shows as "1200 tokens", and
  // the whole label is the click target.
  val used = state.usedTokens ?: return
  InfoText("$used tokens", modifier.clickable(onClick = onClick))
}

/**
 * Picks the onboarding UI by the state's kind and hands the StudioModels kind to the models
 * onboarding flow.
 */
@Composable
fun OnboardingScreen(state: OnboardingUiState, onEvent: (TrajectoryEvent) -> Unit, modifier: Modifier = Modifier) {
  when (state) {
    is OnboardingUiState.StudioModels -> StudioModelsOnboarding(state, onEvent, modifier)
  }
}

/** Placeholder: nothing asks for context approval yet. */
@Composable
fun ContextApprovalScreen(state: TrajectoryUiState.ContextApproval, onEvent: (TrajectoryEvent) -> Unit, modifier: Modifier = Modifier) {
  Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) { InfoText("The agent needs your approval to use project context.") }
}

/**
 * Fills the available space with a centred notice that another window holds the conversations.
 */
@Composable
fun LockedScreen(onEvent: (TrajectoryEvent) -> Unit, modifier: Modifier = Modifier) {
  Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) { InfoText("The conversations are in use by another window.") }
}
