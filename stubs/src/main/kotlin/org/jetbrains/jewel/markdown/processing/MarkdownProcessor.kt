// Stand-in for Jewel's Markdown processor: commonmark parses, the blocks are mapped to MarkdownBlock.
package org.jetbrains.jewel.markdown.processing

import org.commonmark.node.BlockQuote
import org.commonmark.node.BulletList
import org.commonmark.node.FencedCodeBlock
import org.commonmark.node.Heading
import org.commonmark.node.HtmlBlock
import org.commonmark.node.IndentedCodeBlock
import org.commonmark.node.ListItem
import org.commonmark.node.Node
import org.commonmark.node.OrderedList
import org.commonmark.node.Paragraph
import org.commonmark.node.Text
import org.commonmark.node.ThematicBreak
import org.commonmark.parser.Parser
import org.jetbrains.jewel.markdown.MarkdownBlock

class MarkdownProcessor {
  private val parser = Parser.builder().build()

  fun processMarkdownDocument(rawMarkdown: String): List<MarkdownBlock> = blocksOf(parser.parse(rawMarkdown))

  private fun childrenOf(node: Node): List<Node> = generateSequence(node.firstChild) { it.next }.toList()

  private fun blocksOf(parent: Node): List<MarkdownBlock> = childrenOf(parent).flatMap { blockOf(it) }

  private fun itemsOf(list: Node) = childrenOf(list).filterIsInstance<ListItem>().map { MarkdownBlock.ListItem(blocksOf(it)) }

  /**
   * Block quotes are flattened into their inner blocks and HTML blocks become plain paragraph text
   * in this stub, whereas Jewel keeps separate BlockQuote and HtmlBlock kinds; any other node is
   * dropped.
   */
  private fun blockOf(node: Node): List<MarkdownBlock> =
    when (node) {
      is Paragraph -> listOf(MarkdownBlock.Paragraph(childrenOf(node)))
      is Heading -> listOf(MarkdownBlock.Heading(childrenOf(node), node.level))
      is BulletList -> listOf(MarkdownBlock.ListBlock.UnorderedList(itemsOf(node), node.isTight))
      is OrderedList ->
        listOf(MarkdownBlock.ListBlock.OrderedList(itemsOf(node), node.isTight, node.markerStartNumber ?: 1, node.markerDelimiter ?: "."))
      is FencedCodeBlock -> listOf(MarkdownBlock.CodeBlock.FencedCodeBlock(node.literal.removeSuffix("\n"), node.info?.takeIf { it.isNotBlank() }))
      is IndentedCodeBlock -> listOf(MarkdownBlock.CodeBlock.IndentedCodeBlock(node.literal.removeSuffix("\n")))
      is BlockQuote -> blocksOf(node)
      is ThematicBreak -> listOf(MarkdownBlock.ThematicBreak)
      is HtmlBlock -> listOf(MarkdownBlock.Paragraph(listOf(Text(node.literal.trimEnd()))))
      else -> emptyList()
    }
}
