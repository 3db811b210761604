package com.google.studiobot.ui.components.markdown

import androidx.compose.runtime.Composable
import org.jetbrains.jewel.markdown.rendering.MarkdownStyling

/** The assistant's Markdown look; links are handled by [onUrlClick] where the Markdown is drawn. */
object StudioBotMarkdownStyling {
  @Composable
  fun create(onUrlClick: (String) -> Unit = {}): MarkdownStyling = MarkdownStyling()
}
