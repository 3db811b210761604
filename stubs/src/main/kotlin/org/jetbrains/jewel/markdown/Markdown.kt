// Stand-in for Jewel's Markdown: the block model and the Markdown composable.
package org.jetbrains.jewel.markdown

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.commonmark.node.Node
import org.jetbrains.jewel.markdown.extensions.LocalMarkdownProcessor
import org.jetbrains.jewel.markdown.rendering.DefaultMarkdownBlockRenderer
import org.jetbrains.jewel.markdown.rendering.MarkdownStyling

/** Blocks of a parsed document; inline content stays as commonmark's inline nodes. */
sealed interface MarkdownBlock {
  class Paragraph(val inlineContent: List<Node>) : MarkdownBlock

  class Heading(val inlineContent: List<Node>, val level: Int) : MarkdownBlock

  class ListItem(val children: List<MarkdownBlock>) : MarkdownBlock

  sealed interface ListBlock : MarkdownBlock {
    val children: List<ListItem>
    val isTight: Boolean

    class UnorderedList(override val children: List<ListItem>, override val isTight: Boolean) : ListBlock

    class OrderedList(override val children: List<ListItem>, override val isTight: Boolean, val startFrom: Int, val delimiter: String) : ListBlock
  }

  sealed interface CodeBlock : MarkdownBlock {
    val content: String

    class FencedCodeBlock(override val content: String, val language: String?) : CodeBlock

    class IndentedCodeBlock(override val content: String) : CodeBlock
  }

  object ThematicBreak : MarkdownBlock
}

/** Parses [markdownContent] and draws its blocks one under the other, with [blockRenderer] when given. */
@Composable
fun Markdown(
  markdownContent: String,
  modifier: Modifier = Modifier,
  selectable: Boolean = false,
  onUrlClick: (String) -> Unit = {},
  markdownStyling: MarkdownStyling = MarkdownStyling(),
  blockRenderer: DefaultMarkdownBlockRenderer? = null,
) {
  val processor = LocalMarkdownProcessor.current
  val blocks = remember(markdownContent, processor) { processor.processMarkdownDocument(markdownContent) }
  val renderer = blockRenderer ?: remember(markdownStyling) { DefaultMarkdownBlockRenderer(markdownStyling) }
  val body =
    @Composable {
      Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Blocks are always drawn enabled and with an empty text-click action here, whereas
        // Jewel's Markdown takes enabled and onTextClick parameters and passes them to the
        // renderer.
        blocks.forEach { renderer.render(it, true, onUrlClick, {}, Modifier) }
      }
    }
  if (selectable) SelectionContainer { body() } else body()
}
