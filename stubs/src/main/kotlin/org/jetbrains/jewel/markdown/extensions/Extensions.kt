// Stand-in for Jewel's Markdown composition locals.
package org.jetbrains.jewel.markdown.extensions

import androidx.compose.runtime.staticCompositionLocalOf
import org.jetbrains.jewel.markdown.processing.MarkdownProcessor

val LocalMarkdownProcessor = staticCompositionLocalOf { MarkdownProcessor() }
