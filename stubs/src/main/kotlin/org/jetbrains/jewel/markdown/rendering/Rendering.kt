// Stand-in for Jewel's Markdown rendering: styling, the inline renderer and the default block renderer.
package org.jetbrains.jewel.markdown.rendering

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.commonmark.node.Code
import org.commonmark.node.Emphasis
import org.commonmark.node.HardLineBreak
import org.commonmark.node.HtmlInline
import org.commonmark.node.Link
import org.commonmark.node.Node
import org.commonmark.node.SoftLineBreak
import org.commonmark.node.StrongEmphasis
import org.commonmark.node.Text as TextNode
import org.jetbrains.jewel.markdown.MarkdownBlock
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.Text

class InlinesStyling(
  val textStyle: TextStyle = TextStyle(fontSize = 13.sp, lineHeight = 18.sp),
  val link: SpanStyle = SpanStyle(color = Color(0xFF2C64D6), textDecoration = TextDecoration.Underline),
  val inlineCode: SpanStyle = SpanStyle(fontFamily = FontFamily.Monospace, background = Color(0x14000000)),
)

class MarkdownStyling(val paragraph: Paragraph = Paragraph(), val list: List = List(), val code: Code = Code()) {
  class Paragraph(val inlinesStyling: InlinesStyling = InlinesStyling())

  class List(val ordered: Ordered = Ordered(), val unordered: Unordered = Unordered()) {
    class Unordered(
      val bullet: Char? = '•',
      val bulletStyle: TextStyle = TextStyle(fontSize = 13.sp, lineHeight = 18.sp),
      val markerMinWidth: Dp = 16.dp,
      val bulletContentGap: Dp = 4.dp,
      val itemVerticalSpacing: Dp = 8.dp,
      val itemVerticalSpacingTight: Dp = 2.dp,
      val padding: PaddingValues = PaddingValues(start = 4.dp),
    )

    class Ordered(
      val numberStyle: TextStyle = TextStyle(fontSize = 13.sp, lineHeight = 18.sp),
      val numberMinWidth: Dp = 16.dp,
      val numberContentGap: Dp = 4.dp,
      val itemVerticalSpacing: Dp = 8.dp,
      val itemVerticalSpacingTight: Dp = 2.dp,
      val padding: PaddingValues = PaddingValues(start = 4.dp),
    )
  }

  class Code(val indented: Indented = Indented(), val fenced: Fenced = Fenced()) {
    class Indented(
      val editorTextStyle: TextStyle = codeTextStyle,
      val background: Color = codeBackground,
      val shape: Shape = RoundedCornerShape(4.dp),
    )

    class Fenced(
      val editorTextStyle: TextStyle = codeTextStyle,
      val background: Color = codeBackground,
      val shape: Shape = RoundedCornerShape(4.dp),
    )
  }
}

private val codeTextStyle = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 12.sp, lineHeight = 17.sp)
private val codeBackground = Color(0xFFEFF1F4)

/** Turns commonmark inline nodes into an annotated string; links call [onUrlClick] when enabled. */
class InlineMarkdownRenderer {
  fun renderAsAnnotatedString(inlines: Iterable<Node>, styling: InlinesStyling, enabled: Boolean, onUrlClick: ((String) -> Unit)?): AnnotatedString =
    buildAnnotatedString { inlines.forEach { append(it, styling, enabled, onUrlClick) } }

  private fun AnnotatedString.Builder.append(node: Node, styling: InlinesStyling, enabled: Boolean, onUrlClick: ((String) -> Unit)?) {
    val children = { generateSequence(node.firstChild) { it.next }.forEach { append(it, styling, enabled, onUrlClick) } }
    when (node) {
      is TextNode -> append(node.literal)
      is Code -> withStyle(styling.inlineCode) { append(node.literal) }
      is HtmlInline -> append(node.literal)
      is SoftLineBreak -> append(' ')
      is HardLineBreak -> append('\n')
      is Emphasis -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { children() }
      is StrongEmphasis -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { children() }
      is Link ->
        if (enabled && onUrlClick != null) {
          withLink(LinkAnnotation.Clickable(node.destination, TextLinkStyles(styling.link)) { onUrlClick(node.destination) }) { children() }
        } else {
          withStyle(styling.link) { children() }
        }
      else -> children()
    }
  }
}

/** Draws each block with plain Compose text; subclasses override single block kinds. */
open class DefaultMarkdownBlockRenderer(private val rootStyling: MarkdownStyling) {
  val inlineRenderer = InlineMarkdownRenderer()

  @Composable
  open fun render(block: MarkdownBlock, enabled: Boolean, onUrlClick: (String) -> Unit, onTextClick: () -> Unit, modifier: Modifier) =
    RenderBlock(block, enabled, onUrlClick, modifier)

  @Composable
  open fun render(block: MarkdownBlock.CodeBlock.FencedCodeBlock, styling: MarkdownStyling.Code.Fenced, enabled: Boolean, modifier: Modifier) =
    RenderFencedCodeBlock(block, styling, enabled, modifier)

  @Composable
  open fun RenderBlock(markdownBlock: MarkdownBlock, enabled: Boolean, onUrlClick: (String) -> Unit, modifier: Modifier) {
    when (markdownBlock) {
      is MarkdownBlock.Paragraph ->
        RenderParagraph(markdownBlock, rootStyling.paragraph, enabled, onUrlClick, {}, modifier, TextOverflow.Clip, true, Int.MAX_VALUE)
      is MarkdownBlock.Heading -> {
        val base = rootStyling.paragraph.inlinesStyling
        val text = remember(markdownBlock, enabled, onUrlClick) { inlineRenderer.renderAsAnnotatedString(markdownBlock.inlineContent, base, enabled, onUrlClick) }
        // Heading sizes are fixed here because this stub's MarkdownStyling has no heading styles,
        // unlike Jewel's, which styles each of the six levels; level 1 gets 20 sp with a 26 sp
        // line height, and levels 4 and above fall back to 13 sp.
        val size = when (markdownBlock.level) { 1 -> 20.sp; 2 -> 17.sp; 3 -> 15.sp; else -> 13.sp }
        Text(text, modifier, style = base.textStyle.copy(fontSize = size, lineHeight = size * 1.3f, fontWeight = FontWeight.Bold))
      }
      is MarkdownBlock.ListBlock.UnorderedList -> RenderUnorderedList(markdownBlock, rootStyling.list.unordered, enabled, onUrlClick, modifier)
      is MarkdownBlock.ListBlock.OrderedList -> RenderOrderedList(markdownBlock, rootStyling.list.ordered, enabled, onUrlClick, modifier)
      is MarkdownBlock.ListItem ->
        Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
          markdownBlock.children.forEach { RenderBlock(it, enabled, onUrlClick, Modifier) }
        }
      is MarkdownBlock.CodeBlock -> RenderCodeBlock(markdownBlock, rootStyling.code, enabled, modifier)
      MarkdownBlock.ThematicBreak -> Divider(Orientation.Horizontal, modifier.fillMaxWidth())
    }
  }

  @Composable
  open fun RenderParagraph(
    block: MarkdownBlock.Paragraph,
    styling: MarkdownStyling.Paragraph,
    enabled: Boolean,
    onUrlClick: (String) -> Unit,
    onTextLayout: (TextLayoutResult) -> Unit,
    modifier: Modifier,
    overflow: TextOverflow,
    softWrap: Boolean,
    maxLines: Int,
  ) {
    val text = remember(block, styling, enabled, onUrlClick) { inlineRenderer.renderAsAnnotatedString(block.inlineContent, styling.inlinesStyling, enabled, onUrlClick) }
    Text(text, modifier, onTextLayout = onTextLayout, overflow = overflow, softWrap = softWrap, maxLines = maxLines, style = styling.inlinesStyling.textStyle)
  }

  @Composable
  open fun RenderUnorderedList(
    block: MarkdownBlock.ListBlock.UnorderedList,
    styling: MarkdownStyling.List.Unordered,
    enabled: Boolean,
    onUrlClick: (String) -> Unit,
    modifier: Modifier,
  ) = RenderList(block, if (block.isTight) styling.itemVerticalSpacingTight else styling.itemVerticalSpacing, styling.padding, enabled, onUrlClick, modifier) {
    Text(styling.bullet?.toString() ?: "", Modifier.widthIn(min = styling.markerMinWidth), textAlign = TextAlign.Center, style = styling.bulletStyle)
    Spacer(Modifier.width(styling.bulletContentGap))
  }

  @Composable
  open fun RenderOrderedList(
    block: MarkdownBlock.ListBlock.OrderedList,
    styling: MarkdownStyling.List.Ordered,
    enabled: Boolean,
    onUrlClick: (String) -> Unit,
    modifier: Modifier,
  ) = RenderList(block, if (block.isTight) styling.itemVerticalSpacingTight else styling.itemVerticalSpacing, styling.padding, enabled, onUrlClick, modifier) { index ->
    Text("${block.startFrom + index}${block.delimiter}", Modifier.widthIn(min = styling.numberMinWidth), textAlign = TextAlign.End, style = styling.numberStyle)
    Spacer(Modifier.width(styling.numberContentGap))
  }

  @Composable
  private fun RenderList(
    block: MarkdownBlock.ListBlock,
    spacing: Dp,
    padding: PaddingValues,
    enabled: Boolean,
    onUrlClick: (String) -> Unit,
    modifier: Modifier,
    marker: @Composable (Int) -> Unit,
  ) {
    Column(modifier.padding(padding), verticalArrangement = Arrangement.spacedBy(spacing)) {
      block.children.forEachIndexed { index, item ->
        Row(verticalAlignment = Alignment.Top) {
          marker(index)
          RenderBlock(item, enabled, onUrlClick, Modifier)
        }
      }
    }
  }

  @Composable
  open fun RenderCodeBlock(block: MarkdownBlock.CodeBlock, styling: MarkdownStyling.Code, enabled: Boolean, modifier: Modifier) {
    when (block) {
      is MarkdownBlock.CodeBlock.FencedCodeBlock -> RenderFencedCodeBlock(block, styling.fenced, enabled, modifier)
      is MarkdownBlock.CodeBlock.IndentedCodeBlock -> RenderIndentedCodeBlock(block, styling.indented, enabled, modifier)
    }
  }

  /**
   * Fenced code is drawn as unstyled monospace text and its language is not used, whereas Jewel's
   * renderer highlights it through LocalCodeHighlighter.
   */
  @Composable
  open fun RenderFencedCodeBlock(block: MarkdownBlock.CodeBlock.FencedCodeBlock, styling: MarkdownStyling.Code.Fenced, enabled: Boolean, modifier: Modifier) =
    CodeBox(block.content, styling.editorTextStyle, styling.background, styling.shape, modifier)

  @Composable
  open fun RenderIndentedCodeBlock(block: MarkdownBlock.CodeBlock.IndentedCodeBlock, styling: MarkdownStyling.Code.Indented, enabled: Boolean, modifier: Modifier) =
    CodeBox(block.content, styling.editorTextStyle, styling.background, styling.shape, modifier)

  @Composable
  private fun CodeBox(code: String, style: TextStyle, background: Color, shape: Shape, modifier: Modifier) {
    Box(modifier.fillMaxWidth().background(background, shape).padding(8.dp)) { Text(code, style = style) }
  }
}
