package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.unit.dp
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.project.Project
import org.jetbrains.jewel.bridge.toComposeColorOrUnspecified
import org.jetbrains.jewel.markdown.MarkdownBlock
import org.jetbrains.jewel.markdown.rendering.DefaultMarkdownBlockRenderer
import org.jetbrains.jewel.markdown.rendering.MarkdownStyling

/**
 * Renders markdown, drawing fenced code blocks as diffs with added and removed lines tinted from
 * the editor color scheme. Every other block type goes to the default renderer.
 */
internal class CustomDiffBlockRenderer(
  val isNewFile: Boolean,
  private val styling: MarkdownStyling,
  private val parentWidthPx: State<Int>,
  val project: Project? = null,
  val filePath: String? = null
) : DefaultMarkdownBlockRenderer(styling) {

  /**
   * Built once per renderer and shared by every block it draws.
   */
  private val highlighter = DiffCodeHighlighter(
    delegate = SemanticDiffHighlighter(
      project = project,
      filePath = filePath,
      false
    ))

  @Composable
  override fun render(
    block: MarkdownBlock,
    enabled: Boolean,
    onUrlClick: (String) -> Unit,
    onTextClick: () -> Unit,
    modifier: Modifier,
  ) {
    RenderBlock(block, enabled, onUrlClick, onTextClick, modifier)
  }

  @Composable
  fun RenderBlock(
    block: MarkdownBlock,
    enabled: Boolean,
    onUrlClick: (String) -> Unit,
    onTextClick: () -> Unit,
    modifier: Modifier,
  ) {
    when (block) {
      is MarkdownBlock.CodeBlock.FencedCodeBlock -> {
        // Fenced blocks are routed to the diff rendering below.
        render(block, styling.code.fenced, enabled, modifier)
      }
      else -> super.render(block, enabled, onUrlClick, onTextClick, modifier)
    }
  }

  @Composable
  override fun render(block: MarkdownBlock.CodeBlock.FencedCodeBlock, styling: MarkdownStyling.Code.Fenced, enabled: Boolean, modifier: Modifier) {
    RenderFencedCodeBlock(block, styling, enabled, modifier)
  }

  @Composable
  override fun RenderFencedCodeBlock(block: MarkdownBlock.CodeBlock.FencedCodeBlock, styling: MarkdownStyling.Code.Fenced, enabled: Boolean, modifier: Modifier) {
    // 1. Get Configuration & Styles
    val editorColorsManager = EditorColorsManager.getInstance()
    // Prefer the visible scheme and fall back to the global one when it is null.
    val globalScheme = editorColorsManager.activeVisibleScheme ?: editorColorsManager.globalScheme

    // 2. Highlight the code
    val highlightedDiff by remember(highlighter, block.content) { highlighter.highlight(block.content, "diff") }
                             .collectAsState(initial = AnnotatedString(block.content))
    // Filter out the first (metadata) line for new files.
    val displayContent = remember(highlightedDiff, isNewFile) {
      if (isNewFile) {
        // Find the first newline and drop all content before it.
        val firstNewlineIndex = highlightedDiff.text.indexOf("\n")
        // The subsequence starts at the newline itself, which trim then drops. For example, "---
        // a\n+x\n" becomes "+x". If the trimmed result is not an AnnotatedString, the full
        // highlighted text is shown, metadata line included.
        if (firstNewlineIndex != -1) {
          // Return the rest of the string, trimming leading and trailing newlines.
          highlightedDiff.subSequence(firstNewlineIndex, highlightedDiff.length).trim { it == '\n' } as? AnnotatedString ?: highlightedDiff
        }
        else {
          // No newline: return original string.
          highlightedDiff
        }
      }
      else {
        // For existing files, display the diff as is.
        highlightedDiff
      }
    }

    // 3. Extract and Memoize Styling Colors

    // Styling for Removed Lines
    val removedStyle = remember(globalScheme) {
      // If the key has no attributes, an empty TextAttributes is used, whose background converts
      // to Unspecified.
      val diffRemovedAttrs = globalScheme.getAttributes(TextAttributesKey.createTextAttributesKey("DIFF_CONFLICT")) ?: TextAttributes()
      val jewelColor = diffRemovedAttrs.backgroundColor.toComposeColorOrUnspecified()
      // Tint at 40% opacity only when the scheme defines a background. Otherwise the span keeps no
      // background color.
      SpanStyle(background = if (jewelColor != Color.Unspecified) jewelColor.copy(alpha = 0.4f) else Color.Unspecified)
    }

    // Styling for Added Lines
    val addedStyle = remember(globalScheme) {
      val diffAddedAttrs = globalScheme.getAttributes(TextAttributesKey.createTextAttributesKey("DIFF_INSERTED")) ?: TextAttributes()
      val jewelColor = diffAddedAttrs.backgroundColor.toComposeColorOrUnspecified()
      // Same 40% rule as removed lines.
      SpanStyle(background = if (jewelColor != Color.Unspecified) jewelColor.copy(alpha = 0.4f) else Color.Unspecified)
    }

    // 4. Process Content into Snippets
    val diffSnippets = remember(displayContent, addedStyle.background, removedStyle.background, block.content) {
      // Recomputed when the text, either tint color, or the raw block content changes.
      processDiffForRendering(displayContent, addedStyle.background, removedStyle.background, block.content)
    }

    // 5. Prepare Modifier & Layout
    var columnWidthPx by remember { mutableFloatStateOf(0f) }
    // Applied after the background, so this space sits inside the shaded area.
    val contentPadding = PaddingValues(16.dp)

    // 6. Preview Visuals (Color Chips)
    val density = LocalDensity.current
    // Keyed by snippet index. It is recreated whenever the snippets change, so previews from
    // earlier content are not kept. Because it is a state map, the gutter recomposes as entries
    // arrive.
    val previewsMap = remember(diffSnippets) { mutableStateMapOf<Int, List<Any>>() }
    // Converts the preview corner radius from dp to pixels at the current density.
    val cornerRadiusPx = remember { with(density) { DiffDrawingUtils.COLOR_PREVIEW_CORNER_RADIUS_DP.toPx() } }

    // 7. Render
    Row(
      modifier = modifier.requiredWidthIn(min = with(density) { parentWidthPx.value.toDp() }),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.Top
    ) {
      // --- Gutter ---
      ColorGutter(
        previews = remember(previewsMap) { { previewsMap.values.flatten() } },
        cornerRadius = CornerRadius(cornerRadiusPx)
      )

      // --- Diff Content ---
      Column(
        modifier = Modifier
          .weight(1f)
          .onSizeChanged { size -> columnWidthPx = size.width.toFloat() }
          .background(styling.background, styling.shape)
          .padding(contentPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
      ) {
        // Each snippet writes under its own index, so recalculated previews replace that snippet's
        // earlier entry instead of adding to it.
        diffSnippets.forEachIndexed { index, snippet ->
          when (snippet) {
            is DiffSnippet.Code -> {
              CodeSnippetView(
                snippet = snippet,
                styling = styling.editorTextStyle,
                addedStyle = addedStyle.background,
                removedStyle = removedStyle.background,
                columnWidthPx = columnWidthPx,
                onPreviewsCalculated = { newPreviews -> previewsMap[index] = newPreviews }
              )
            }
            is DiffSnippet.Divider -> {
              WavyDivider()
            }
          }
        }
      }
    }
  }
}
