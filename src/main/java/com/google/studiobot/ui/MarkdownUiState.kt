package com.google.studiobot.ui

import org.jetbrains.jewel.markdown.MarkdownBlock

/** A Markdown document, parsed into blocks. */
data class MarkdownUiState(val blocks: List<MarkdownBlock>)
