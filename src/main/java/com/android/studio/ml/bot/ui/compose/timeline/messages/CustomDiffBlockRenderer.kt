/*
 * Turns markdown fenced code blocks into rendered diffs, and passes every other block to the
 * default renderer. The highlighter's flow produces styled text, and for new files the first line
 * is dropped from it. processDiffForRendering then splits the result into code snippets and wavy
 * dividers. Each CodeSnippetView draws full-width bands behind its added and removed lines. It
 * also reports color-preview rects into a map keyed by snippet index, and the gutter reads that
 * map flattened. The added and removed colors come from the active editor scheme, and the splitter
 * recognizes those lines by matching the colors with alpha ignored.
 */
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
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import com.android.tools.idea.studiobot.DiffChunk
import com.google.aiplugin.primitives.extractColorsFromText
import com.intellij.diff.tools.util.text.LineOffsets
import com.intellij.diff.tools.util.text.LineOffsetsUtil
import org.jetbrains.jewel.ui.component.Text
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * parentWidthPx sets the row's minimum width. isNewFile makes the block hide the diff's first
 * line.
 */
internal class CustomDiffBlockRenderer(
  val isNewFile: Boolean,
  private val styling: MarkdownStyling,
  private val parentWidthPx: State<Int>,
  val project: Project? = null,
  val filePath: String? = null
) : DefaultMarkdownBlockRenderer(styling) {

  /**
   * The highlighter is built once per renderer instance and is a key of the highlight flow, so
   * reusing the renderer keeps the same flow.
   */
  private val highlighter = DiffCodeHighlighter(
    delegate = SemanticDiffHighlighter(
      project = project,
      filePath = filePath,
      false
    ))

  /**
   * All block rendering goes through RenderBlock.
   */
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
    // Only fenced code blocks take the diff path, styled with styling.code.fenced. onUrlClick and
    // onTextClick are unused on that path.
    when (block) {
      is MarkdownBlock.CodeBlock.FencedCodeBlock -> {
        render(block, styling.code.fenced, enabled, modifier)
      }
      else -> super.render(block, enabled, onUrlClick, onTextClick, modifier)
    }
  }

  /**
   * Routes the overridable fenced-block render to the diff implementation.
   */
  @Composable
  override fun render(block: MarkdownBlock.CodeBlock.FencedCodeBlock, styling: MarkdownStyling.Code.Fenced, enabled: Boolean, modifier: Modifier) {
    RenderFencedCodeBlock(block, styling, enabled, modifier)
  }

  @Composable
  override fun RenderFencedCodeBlock(block: MarkdownBlock.CodeBlock.FencedCodeBlock, styling: MarkdownStyling.Code.Fenced, enabled: Boolean, modifier: Modifier) {
    // 1. Get Configuration & Styles
    val editorColorsManager = EditorColorsManager.getInstance()
    // The active visible scheme is used when present, and the global scheme otherwise. The
    // highlight flow below starts from the plain content, so the block shows unstyled text until
    // the first emission.
    val globalScheme = editorColorsManager.activeVisibleScheme ?: editorColorsManager.globalScheme

    // 2. Highlight the code
    val highlightedDiff by remember(highlighter, block.content) { highlighter.highlight(block.content, "diff") }
                             .collectAsState(initial = AnnotatedString(block.content))
    // Filter out the first (metadata) line for new files.
    val displayContent = remember(highlightedDiff, isNewFile) {
      // The subsequence starts at the first newline itself, and trim then removes it along with
      // any other leading and trailing newlines. For example, "meta\nA\nB\n" becomes "A\nB". If
      // trim does not yield an AnnotatedString, the full highlighted text is kept.
      if (isNewFile) {
        // Find the first newline and drop all content before it.
        val firstNewlineIndex = highlightedDiff.text.indexOf("\n")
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
      // Removed lines use the DIFF_CONFLICT attributes. A scheme with no such attributes falls
      // back to an empty TextAttributes.
      val diffRemovedAttrs = globalScheme.getAttributes(TextAttributesKey.createTextAttributesKey("DIFF_CONFLICT")) ?: TextAttributes()
      val jewelColor = diffRemovedAttrs.backgroundColor.toComposeColorOrUnspecified()
      // A specified color is drawn at 40% alpha. Unspecified stays unspecified, and
      // processDiffForRendering then never marks lines of that kind.
      SpanStyle(background = if (jewelColor != Color.Unspecified) jewelColor.copy(alpha = 0.4f) else Color.Unspecified)
    }

    // Styling for Added Lines
    val addedStyle = remember(globalScheme) {
      val diffAddedAttrs = globalScheme.getAttributes(TextAttributesKey.createTextAttributesKey("DIFF_INSERTED")) ?: TextAttributes()
      val jewelColor = diffAddedAttrs.backgroundColor.toComposeColorOrUnspecified()
      // Same rule as for removed lines, using DIFF_INSERTED.
      SpanStyle(background = if (jewelColor != Color.Unspecified) jewelColor.copy(alpha = 0.4f) else Color.Unspecified)
    }

    // 4. Process Content into Snippets
    val diffSnippets = remember(displayContent, addedStyle.background, removedStyle.background, block.content) {
      // The raw block content is a key as well, because the splitter parses it into chunks to tell
      // real gaps apart from headers.
      processDiffForRendering(displayContent, addedStyle.background, removedStyle.background, block.content)
    }

    // 5. Prepare Modifier & Layout
    var columnWidthPx by remember { mutableFloatStateOf(0f) }
    // The padding sits inside the background, so the measured column width includes it.
    val contentPadding = PaddingValues(16.dp)

    // 6. Preview Visuals (Color Chips)
    val density = LocalDensity.current
    // The map is recreated whenever the snippets change, so entries keyed by old snippet indices
    // do not linger.
    val previewsMap = remember(diffSnippets) { mutableStateMapOf<Int, List<Pair<Rect, Color>>>() }
    // Computed once with the density at first composition, since it has no key.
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
        // The snippet index is the previewsMap key. Each code snippet overwrites only its own
        // entry, and dividers never write one.
        diffSnippets.forEachIndexed { index, snippet ->
          when (snippet) {
            is DiffSnippet.Code -> {
              // widthPx is the column's measured width, taken before padding is applied, and it
              // sets the width of the line bands.
              CodeSnippetView(
                snippet = snippet,
                editorTextStyle = styling.editorTextStyle,
                addedBg = addedStyle.background,
                removedBg = removedStyle.background,
                widthPx = columnWidthPx,
                onColorPreviewsChanged = { newPreviews -> previewsMap[index] = newPreviews }
              )
            }
            is DiffSnippet.Divider -> {
              // Dividers mark a gap of hidden lines between snippets.
              WavyDivider()
            }
          }
        }
      }
    }
  }
}

/**
 * Lines equal to this text after trimming, or starting with it, are treated as hidden-lines
 * headers.
 */
const val HIDDEN_LINES_PLACEHOLDER = "⋮ Hidden Lines"

@Composable
private fun CodeSnippetView(
  snippet: DiffSnippet.Code,
  editorTextStyle: TextStyle,
  addedBg: Color,
  removedBg: Color,
  widthPx: Float,
  onColorPreviewsChanged: (List<Pair<Rect, Color>>) -> Unit,
) {
  // Starts as null and is set by onTextLayout, so no bands or previews exist until the first
  // layout.
  var textLayoutResult by remember { mutableStateOf<TextLayoutResult?>(null) }
  // The snippet's y within its parent layout, used to shift the color previews into shared
  // coordinates.
  var snippetTopInParent by remember { mutableFloatStateOf(0f) }

  val text = snippet.unstyledText.text
  // Line indices in the snippet are local, starting at 0 for each snippet, and match these logical
  // lines of the plain text.
  val lineOffsets = remember(text) { LineOffsetsUtil.create(text) }

  // Consecutive indices collapse into a single band. For example, [1,2,3,7] becomes (1,3) and
  // (7,7).
  val insertedRegions = remember(snippet.insertedLineIndices) { snippet.insertedLineIndices.groupToRegions() }
  val deletedRegions = remember(snippet.deletedLineIndices) { snippet.deletedLineIndices.groupToRegions() }

  val lineHighlights =
    remember(
      textLayoutResult,
      widthPx,
      insertedRegions,
      deletedRegions,
      addedBg,
      removedBg,
    ) {
      val layout = textLayoutResult ?: return@remember emptyList<Pair<Rect, Color>>()
      // A layout measured for different text, or an unmeasured width, would place bands wrongly,
      // so nothing is drawn.
      if (layout.layoutInput.text != snippet.unstyledText || widthPx <= 0) {
        return@remember emptyList<Pair<Rect, Color>>()
      }
      val maxLine = lineOffsets.lineCount - 1
      if (maxLine < 0) return@remember emptyList<Pair<Rect, Color>>()

      fun processRegion(region: Pair<Int, Int>, color: Color): Pair<Rect, Color>? {
        // Region bounds are clamped to the snippet's logical lines before offsets are looked up.
        val regionStart = region.first.coerceIn(0, maxLine)
        val regionEnd = region.second.coerceIn(0, maxLine)
        // Logical lines are mapped to visual lines, because soft wrapping can split one logical
        // line over several visual lines.
        val startLineIdx =
          layout.getLineForOffset(
            lineOffsets.getLineStart(regionStart).coerceIn(0, layout.layoutInput.text.length),
          )
        // Uses the last character of a non-empty line, or the start of an empty one, so the offset
        // stays within that logical line. For example, a line "ab" at offsets 4..6 gives 5.
        val endOffsetForLine =
          if (lineOffsets.getLineEnd(regionEnd) > lineOffsets.getLineStart(regionEnd)) {
            lineOffsets.getLineEnd(regionEnd) - 1
          } else {
            lineOffsets.getLineStart(regionEnd)
          }
        val endLineIdx =
          layout.getLineForOffset(endOffsetForLine.coerceIn(0, layout.layoutInput.text.length))

        // A region the helper gives no rect for is skipped.
        val lineRects = getRectForLinesOrNull(layout, startLineIdx, endLineIdx) ?: return null
        // The band spans the full width horizontally, and its vertical extent covers every visual
        // line of the region.
        return Pair(Rect(0f, lineRects.top, widthPx, lineRects.bottom), color)
      }

      // Inserted bands come first and deleted bands after, which is also the order they are drawn
      // in.
      insertedRegions.mapNotNull { processRegion(it, addedBg) } +
        deletedRegions.mapNotNull { processRegion(it, removedBg) }
    }

  // Recomputed only when the text changes, and the result is passed as the trigger words for
  // preview placement.
  val colors = remember(text) { extractColorsFromText(text) }
  val density = LocalDensity.current
  val previewSizePx = remember(density) { with(density) { DiffDrawingUtils.COLOR_PREVIEW_SIZE_DP.toPx() } }
  val previewLeftPaddingPx = remember(density) { with(density) { DiffDrawingUtils.COLOR_PREVIEW_LEFT_PADDING_DP.toPx() } }

  // The effect restarts whenever a key changes. An empty report clears this snippet's entry in the
  // shared map.
  LaunchedEffect(textLayoutResult, colors, snippetTopInParent, previewSizePx, previewLeftPaddingPx) {
    val layout = textLayoutResult
    if (layout == null || layout.layoutInput.text != snippet.unstyledText || colors.isEmpty()) {
      onColorPreviewsChanged(emptyList())
      return@LaunchedEffect
    }

    val localPreviews =
      DiffDrawingUtils.createColorPreviewRects(
        layout = layout,
        triggerWords = colors,
        scrollOffset = 0f,
        previewSize = previewSizePx,
        leftPadding = previewLeftPaddingPx,
      )
    // Only y is shifted, by the snippet's top, so previews from all snippets share one vertical
    // frame.
    val offsetPreviews =
      localPreviews.map { (rect, color) ->
        Pair(
          Rect(
            left = rect.left,
            top = rect.top + snippetTopInParent,
            right = rect.right,
            bottom = rect.bottom + snippetTopInParent,
          ),
          color,
        )
      }
    onColorPreviewsChanged(offsetPreviews)
  }

  // The text cannot take focus and keeps the default pointer over its children. The bands are
  // drawn behind the glyphs.
  Text(
    text = snippet.unstyledText,
    modifier =
      Modifier
        .fillMaxWidth()
        .onGloballyPositioned { coordinates -> snippetTopInParent = coordinates.positionInParent().y }
        .drawBehind {
          lineHighlights.forEach { (rect, color) ->
            drawRect(color = color, topLeft = rect.topLeft, size = rect.size)
          }
        }
        .focusProperties { canFocus = false }
        .pointerHoverIcon(PointerIcon.Default, overrideDescendants = true),
    style = editorTextStyle,
    onTextLayout = { result -> textLayoutResult = result },
  )
}

/**
 * Draws a gray sine wave along the middle of a 16dp-high strip as a polyline of 2px steps. The
 * values named with "Dp" already hold pixels.
 */
@Composable
fun WavyDivider(modifier: Modifier = Modifier) {
  val density = LocalDensity.current
  val strokeWidthDp = remember(density) { with(density) { 1.dp.toPx() } }
  val amplitudeDp = remember(density) { with(density) { 2.5.dp.toPx() } }
  val wavelengthDp = remember(density) { with(density) { 12.dp.toPx() } }
  val cornerRadiusDp = remember(density) { with(density) { 3.dp.toPx() } }

  Canvas(
    modifier =
      modifier
        .fillMaxWidth()
        .height(16.dp),
  ) {
    val midY = size.height / 2
    val wavePath = Path()

    wavePath.moveTo(0f, midY)

    // The x value of each segment's end is clamped to the width. y = midY +
    // amplitude·sin(2πx/wavelength), so with density 1 and x = 3, sin(π/2) = 1 and y = midY + 2.5.
    // The path starts at (0, midY), where sin is 0.
    for (x in 0 until size.width.toInt() step 2) {
      val currentX = x.toFloat()
      // Clamp so the last segment ends at the canvas edge
      val nextX = (currentX + 2f).coerceAtMost(size.width)
      val nextY = midY + amplitudeDp * sin(nextX * 2 * Math.PI * (1 / wavelengthDp)).toFloat()
      wavePath.lineTo(nextX, nextY)
    }

    // The corner path effect rounds the joints between the short segments.
    drawPath(
      path = wavePath,
      color = Color.Gray,
      style = Stroke(
        width = strokeWidthDp,
        cap = StrokeCap.Round,
        pathEffect = PathEffect.cornerPathEffect(cornerRadiusDp),
      ),
    )
  }
}

/**
 * Deduplicates and sorts first, so input order and repeats do not matter. For example, [5,3,4,4,9]
 * gives (3,5) and (9,9), and an empty list gives no regions.
 */
fun List<Int>.groupToRegions(): List<Pair<Int, Int>> {
  if (isEmpty()) return emptyList()
  val sorted = distinct().sorted()
  val regions = mutableListOf<Pair<Int, Int>>()
  var start = sorted[0]
  var end = sorted[0]
  for (i in 1 until sorted.size) {
    // A run grows only by exactly the next integer, and any jump closes it.
    if (sorted[i] == end + 1) {
      end = sorted[i]
    } else {
      regions.add(start to end)
      start = sorted[i]
      end = sorted[i]
    }
  }
  // The last open run is added after the loop.
  regions.add(start to end)
  return regions
}

/**
 * Splits a highlighted diff into code snippets, separated by dividers at hidden-lines headers.
 */
fun processDiffForRendering(
  highlightedDiff: AnnotatedString,
  addedBg: Color,
  removedBg: Color,
  rawDiffContent: String? = null,
): List<DiffSnippet> {
  val lines = highlightedDiff.text.lines()
  // "".lines() yields [""], so the text itself is checked for emptiness.
  if (lines.isEmpty() || highlightedDiff.text.isEmpty()) return emptyList()

  // Mark the hidden-lines header lines.
  val isHeaderLine = BooleanArray(lines.size) { i -> lines[i].trim() == HIDDEN_LINES_PLACEHOLDER || lines[i].startsWith(HIDDEN_LINES_PLACEHOLDER) }

  // If raw content is missing, or parsing it throws, the chunk list is empty, and every header
  // then counts as a gap.
  val chunks =
    if (!rawDiffContent.isNullOrEmpty()) {
      runCatching { DiffChunk.parse(rawDiffContent) }.getOrNull() ?: emptyList()
    } else {
      emptyList()
    }

  // Headers that stand for a real gap between consecutive parsed chunks.
  val realGapHeaderIndices = mutableSetOf<Int>()
  if (chunks.size > 1) {
    val headerLineIndices = lines.indices.filter { isHeaderLine[it] }
    val firstContentIdx = lines.indices.firstOrNull { !isHeaderLine[it] && lines[it].isNotEmpty() } ?: -1
    val hasLeadingHeader = headerLineIndices.isNotEmpty() && (firstContentIdx < 0 || headerLineIndices[0] < firstContentIdx)
    val headerOffset = if (hasLeadingHeader) 0 else -1

    for (k in 1 until chunks.size) {
      val prev = chunks[k - 1]
      val curr = chunks[k]
      // There is a gap when the current chunk starts past the end of the previous one on either
      // the new or the old side. For example, new 1+5 then new 20 gives 20 > 6. A header between
      // adjacent chunks gets no divider.
      val hasHiddenLine = curr.newStart > (prev.newStart + prev.newLength) || curr.oldStart > (prev.oldStart + prev.oldLength)
      val headerArrayIdx = k + headerOffset
      if (hasHiddenLine && headerArrayIdx in headerLineIndices.indices) {
        realGapHeaderIndices.add(headerLineIndices[headerArrayIdx])
      }
    }
  }

  val lineOffsets = LineOffsetsUtil.create(highlightedDiff.text)

  // Headers and empty lines at either end are trimmed. If nothing is left, there are no snippets.
  val startIndex = (0 until lines.size).firstOrNull { !isHeaderLine[it] && lines[it].isNotEmpty() } ?: lines.size
  val endIndex = (lines.size - 1 downTo startIndex).firstOrNull { !isHeaderLine[it] && lines[it].isNotEmpty() } ?: (startIndex - 1)
  if (startIndex > endIndex) return emptyList()

  // Without parsed chunks every header is treated as a gap.
  val hasParsedGaps = chunks.isNotEmpty()

  val snippets = mutableListOf<DiffSnippet>()

  // Builder state for the current code snippet
  var currentCodeBuilder = AnnotatedString.Builder()
  var currentInsertedLineIndices = mutableListOf<Int>()
  var currentDeletedLineIndices = mutableListOf<Int>()
  var currentLocalIdx = 0

  // Drops one trailing newline, skips empty text, and resets all builder state, so local line
  // indices restart at 0 in the next snippet.
  fun flushCode() {
    var finalCode = currentCodeBuilder.toAnnotatedString()
    if (finalCode.text.endsWith("\n")) {
      finalCode = finalCode.subSequence(0, finalCode.text.length - 1)
    }
    if (finalCode.text.isNotEmpty()) {
      snippets.add(
        DiffSnippet.Code(
          unstyledText = finalCode,
          insertedLineIndices = currentInsertedLineIndices.toList(),
          deletedLineIndices = currentDeletedLineIndices.toList(),
        ),
      )
    }
    currentCodeBuilder = AnnotatedString.Builder()
    currentInsertedLineIndices = mutableListOf()
    currentDeletedLineIndices = mutableListOf()
    currentLocalIdx = 0
  }

  var i = startIndex
  while (i <= endIndex) {
    // A header that is not a gap is dropped without a divider. Blank lines after any header are
    // skipped too.
    if (isHeaderLine[i]) {
      // Determine if we have leaped a hidden gap or if it's just a file header.
      val isActualGap =
        if (hasParsedGaps) {
          realGapHeaderIndices.contains(i)
        } else {
          true
        }

      if (isActualGap) {
        flushCode()
        snippets.add(DiffSnippet.Divider)
      }

      // Skip empty lines following the header
      i++
      while (i <= endIndex && lines[i].isEmpty()) {
        i++
      }
      continue
    }

    // Normal content line: add it, tracking line indices for inserted/deleted diff lines
    val lineStart = lineOffsets.getLineStart(i)
    // The range up to the next line's start includes the newline, so spans that cover only the
    // terminator still count for this line.
    val nextLineStart = if (i + 1 < lines.size) lineOffsets.getLineStart(i + 1) else highlightedDiff.length
    val lineEnd = lineOffsets.getLineEnd(i)

    val lineSpans =
      highlightedDiff.spanStyles.filter { span ->
        span.start < nextLineStart && span.end > lineStart
      }

    // Alpha is ignored in this comparison, because the stored colors carry 0.4 alpha. When both
    // colors match, the line counts as inserted.
    val isInserted = addedBg != Color.Unspecified &&
      lineSpans.any { span ->
        val bg = span.item.background
        bg != Color.Unspecified && bg.copy(alpha = 1f) == addedBg.copy(alpha = 1f)
      }

    val isDeleted = removedBg != Color.Unspecified &&
      lineSpans.any { span ->
        val bg = span.item.background
        bg != Color.Unspecified && bg.copy(alpha = 1f) == removedBg.copy(alpha = 1f)
      }

    if (isInserted) {
      currentInsertedLineIndices.add(currentLocalIdx)
    } else if (isDeleted) {
      currentDeletedLineIndices.add(currentLocalIdx)
    }

    // The copied text excludes the newline.
    val lineText = highlightedDiff.subSequence(lineStart, lineEnd)
    val baseLen = currentCodeBuilder.length
    currentCodeBuilder.append(lineText.text)

    // Each overlapping span is clipped to the line and shifted to the builder position. For
    // example, a span 10..30 on a line at 12..20 with baseLen 40 becomes 40..48.
    for (span in lineSpans) {
      var cleanedStyle = span.item
      // This check requires an exact color match, alpha included. Matching add and remove
      // backgrounds are dropped because bands draw them instead, and styles left empty are not
      // added.
      if (addedBg != Color.Unspecified && cleanedStyle.background == addedBg) {
        cleanedStyle = cleanedStyle.copy(background = Color.Unspecified)
      }
      if (removedBg != Color.Unspecified && cleanedStyle.background == removedBg) {
        cleanedStyle = cleanedStyle.copy(background = Color.Unspecified)
      }

      if (cleanedStyle != SpanStyle()) {
        val spanStart = max(span.start, lineStart)
        val spanEnd = min(span.end, lineEnd)
        val relativeStart = baseLen + (spanStart - lineStart)
        val relativeEnd = baseLen + (spanEnd - lineStart)
        if (relativeStart < relativeEnd) {
          currentCodeBuilder.addStyle(cleanedStyle, relativeStart, relativeEnd)
        }
      }
    }

    currentLocalIdx++

    if (i < endIndex) {
      // A newline is added after every line but the last one kept. If a gap header follows,
      // flushCode strips that trailing newline.
      currentCodeBuilder.append("\n")
    }
    i++
  }

  // Flushes the lines collected after the last divider.
  flushCode()

  return snippets
}

/**
 * Returns the diff text without hidden-lines headers or the add and remove backgrounds. With no
 * raw content, every header splits the text, and the code snippets are rejoined with newlines.
 */
fun removeHiddenLinesTextAndBackgroundStyles(
  highlightedDiff: AnnotatedString,
  addedBg: Color,
  removedBg: Color,
): AnnotatedString {
  val snippets = processDiffForRendering(highlightedDiff, addedBg, removedBg)
  val codeSnippets = snippets.filterIsInstance<DiffSnippet.Code>()
  if (codeSnippets.isEmpty()) return AnnotatedString("")
  // A single snippet is returned unchanged, and no snippets give an empty string.
  if (codeSnippets.size == 1) return codeSnippets[0].unstyledText

  val combined = AnnotatedString.Builder()
  codeSnippets.forEachIndexed { index, snippet ->
    if (index > 0) combined.append("\n")
    combined.append(snippet.unstyledText)
  }
  return combined.toAnnotatedString()
}
