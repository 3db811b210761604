/*
 * Renders a parsed Markdown UI state as a column of blocks, each drawn by one Jewel default block
 * renderer with default styling. Link clicks are passed to onUrlClick.
 */
package com.google.studiobot.ui.components.markdown

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.studiobot.ui.MarkdownUiState
import org.jetbrains.jewel.markdown.rendering.DefaultMarkdownBlockRenderer
import org.jetbrains.jewel.markdown.rendering.MarkdownStyling

/** Draws parsed Markdown blocks one under the other. */
@Composable
fun StudioBotMarkdown(uiState: MarkdownUiState, modifier: Modifier = Modifier, onUrlClick: (String) -> Unit = {}) {
  // Remembered so the renderer and its styling are built once and survive recomposition.
  val renderer = remember { DefaultMarkdownBlockRenderer(MarkdownStyling()) }
  Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
    // Blocks come out in the order they appear in the state, 8 dp apart.
    uiState.blocks.forEach { renderer.render(it, true, onUrlClick, {}, Modifier) }
  }
}
