/*
 * Composable that shows how long the summary has been active up to the provider's current time, as
 * one line made of the formatted duration followed by the lowercased elapsed label.
 */
package com.google.studiobot.ui.trajectory.progressui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.intl.Locale
import com.google.studiobot.ui.V2Bundle
import com.google.studiobot.ui.progressui.ProgressUIState
import kotlin.time.Duration.Companion.milliseconds

@Composable
fun TotalElapsedTime(
  uiState: ProgressUIState.Summary,
  currentTimeProvider: () -> Long,
  color: Color? = null,
) {
  val currentLocale = Locale.current.platformLocale

  // The provider is called once per composition, and getActiveDuration's result is read as
  // milliseconds before formatting.
  val totalElapsedDuration = uiState.getActiveDuration(currentTimeProvider()).milliseconds
  val durationString = formatDuration(totalElapsedDuration)
  val key =
    V2Bundle.message("sml.studiobot.v2.progressui.sidebar.elapsed").lowercase(currentLocale)
  ProgressUIText(
    text = "$durationString $key",
    style = ProgressUITextStyle.StepTitle,
    color = color,
    fontWeight = FontWeight.Medium,
    singleLine = true,
  )
}
