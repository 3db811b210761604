package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.dp
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.jetbrains.jewel.bridge.code.highlighting.CodeHighlighterFactory
import org.jetbrains.jewel.bridge.toComposeColorOrUnspecified
import org.jetbrains.jewel.foundation.code.highlighting.CodeHighlighter
import org.jetbrains.jewel.foundation.code.highlighting.NoOpCodeHighlighter

/** A diff split for drawing: code with the indices of its inserted and deleted lines, or a divider at hidden lines. */
sealed class DiffSnippet {
  data class Code(val unstyledText: AnnotatedString, val insertedLineIndices: List<Int>, val deletedLineIndices: List<Int>) : DiffSnippet()

  data object Divider : DiffSnippet()
}

/** Highlights code in the language of [filePath] (else the one asked for) with the project's highlighter, when [useProjectHighlighter]. */
internal class SemanticDiffHighlighter(private val project: Project?, private val filePath: String?, private val useProjectHighlighter: Boolean) :
  CodeHighlighter {
  override fun highlight(code: String, language: String?): Flow<AnnotatedString> {
    val highlighter = if (project != null && useProjectHighlighter) CodeHighlighterFactory.getInstance(project).createHighlighter() else NoOpCodeHighlighter
    return highlighter.highlight(code, filePath?.substringAfterLast('.', "")?.ifEmpty { null } ?: language)
  }
}

/**
 * Highlights a unified diff: the code as [delegate] highlights it, added lines on the scheme's DIFF_INSERTED background and
 * removed lines on its DIFF_CONFLICT background (at 40 %), each hunk header replaced by [HIDDEN_LINES_PLACEHOLDER].
 */
internal class DiffCodeHighlighter(private val delegate: CodeHighlighter) : CodeHighlighter {
  override fun highlight(code: String, language: String?): Flow<AnnotatedString> =
    delegate.highlight(code, language).map { highlighted ->
      val added = lineBackground("DIFF_INSERTED")
      val removed = lineBackground("DIFF_CONFLICT")
      buildAnnotatedString {
        var start = 0
        for (line in code.split('\n')) {
          val end = start + line.length
          if (length > 0) append('\n')
          if (line.startsWith("@@")) {
            append(HIDDEN_LINES_PLACEHOLDER)
          } else {
            val lineStart = length
            append(highlighted.subSequence(start.coerceAtMost(highlighted.length), end.coerceAtMost(highlighted.length)))
            val background =
              when {
                line.startsWith("+") && !line.startsWith("+++") -> added
                line.startsWith("-") && !line.startsWith("---") -> removed
                else -> Color.Unspecified
              }
            if (background != Color.Unspecified) addStyle(SpanStyle(background = background), lineStart, length)
          }
          start = end + 1
        }
      }
    }

  private fun lineBackground(key: String): Color {
    val scheme = EditorColorsManager.getInstance().let { it.activeVisibleScheme ?: it.globalScheme }
    val color = scheme.getAttributes(TextAttributesKey.createTextAttributesKey(key))?.backgroundColor.toComposeColorOrUnspecified()
    return if (color != Color.Unspecified) color.copy(alpha = 0.4f) else color
  }
}

object DiffDrawingUtils {
  val COLOR_PREVIEW_CORNER_RADIUS_DP = 2.dp
  val COLOR_PREVIEW_SIZE_DP = 10.dp
  val COLOR_PREVIEW_LEFT_PADDING_DP = 2.dp

  /** A square of each colour literal's colour, beside the line that holds the literal ([scrollOffset] px scrolled). */
  fun createColorPreviewRects(
    layout: TextLayoutResult,
    triggerWords: Map<String, Color>,
    scrollOffset: Float,
    previewSize: Float,
    leftPadding: Float,
  ): List<Pair<Rect, Color>> {
    val text = layout.layoutInput.text.text
    return triggerWords.flatMap { (word, color) ->
      Regex(Regex.escape(word)).findAll(text).map { match ->
        val line = layout.getLineForOffset(match.range.first)
        val middle = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2 - scrollOffset
        Rect(Offset(leftPadding, middle - previewSize / 2), Size(previewSize, previewSize)) to color
      }.toList()
    }.distinctBy { it.first.top }
  }
}

/** The rectangle of layout lines [startLine]..[endLine], or null when they are not lines of [layout]. */
internal fun getRectForLinesOrNull(layout: TextLayoutResult, startLine: Int, endLine: Int): Rect? {
  if (startLine < 0 || endLine < startLine || endLine >= layout.lineCount) return null
  return Rect(0f, layout.getLineTop(startLine), layout.size.width.toFloat(), layout.getLineBottom(endLine))
}

/** The gutter left of a diff: the colour previews of its lines. */
@Composable
fun ColorGutter(previews: () -> List<Pair<Rect, Color>>, cornerRadius: CornerRadius) {
  Spacer(
    Modifier.width(DiffDrawingUtils.COLOR_PREVIEW_SIZE_DP + DiffDrawingUtils.COLOR_PREVIEW_LEFT_PADDING_DP * 2).drawBehind {
      // The previews are placed in the block's content, which starts below the block's 16 dp padding.
      translate(top = 16.dp.toPx()) { previews().forEach { (rect, color) -> drawRoundRect(color, rect.topLeft, rect.size, cornerRadius) } }
    }
  )
}
