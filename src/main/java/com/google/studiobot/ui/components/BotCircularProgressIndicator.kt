/*
 * Wraps the Jewel circular progress indicator so the chat shows one spinner style.
 */
package com.google.studiobot.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.jewel.ui.component.CircularProgressIndicator

/** The chat's busy spinner. */
@Composable
fun BotCircularProgressIndicator(modifier: Modifier = Modifier) {
  // Only the modifier is passed on.
  CircularProgressIndicator(modifier)
}
