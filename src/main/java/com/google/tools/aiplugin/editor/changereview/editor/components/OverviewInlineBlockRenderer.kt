/*
 * Renders overview Markdown with comment entry points by overriding how Jewel's default block
 * renderer draws paragraphs, lists and code blocks. Paragraphs get a small add-comment chip pinned
 * to their bottom-right corner, and every code block variant gets an overlaid outlined button.
 * List renderers give each item an id, wrap it in ListItemHoverBox, and set LocalIsInList for the
 * item's content, so nested paragraphs decide chip visibility and target from the hovered item.
 * Every click ends in onToggleComment, carrying either the block id or a list item id.
 * isHoveredOrEditing and the block id and index are fixed constructor values, so changing them
 * needs a new renderer instance.
 */
package com.google.tools.aiplugin.editor.changereview.editor.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.tools.aiplugin.editor.changereview.ChangeReviewBundle
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.markdown.MarkdownBlock
import org.jetbrains.jewel.markdown.rendering.DefaultMarkdownBlockRenderer
import org.jetbrains.jewel.markdown.rendering.MarkdownStyling
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.theme.outlinedButtonStyle

/**
 * One instance serves one block: currentBlockId is the fallback comment target and the prefix of
 * list item ids, and currentBlockIndex makes test tags unique per block.
 */
internal class OverviewInlineBlockRenderer(
  styling: MarkdownStyling,
  private val isHoveredOrEditing: Boolean,
  private val onToggleComment: (blockId: String) -> Unit,
  private val currentBlockId: String,
  private val currentBlockIndex: Int,
) : DefaultMarkdownBlockRenderer(styling) {

  @Composable
  public override fun RenderParagraph(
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
    // LocalIsInList is only set to true by the list renderers below, so a top-level paragraph sees
    // its default.
    val isInList = LocalIsInList.current
    val currentHoveredItemId = LocalCurrentHoveredItemId.current
    // A hovered list item's id takes priority; when none is hovered, the comment targets the whole
    // block.
    val targetIdToUse = currentHoveredItemId ?: currentBlockId

    // Inside a list the chip follows the hovered list item.
    val shouldShowChip = if (isInList) {
      currentHoveredItemId != null
    } else {
      isHoveredOrEditing
    }

    // The annotated string is rebuilt only when the block, inline styling, enabled flag or URL
    // handler changes, not on every hover recomposition.
    val annotatedString =
      remember(block, styling.inlinesStyling, enabled, onUrlClick) {
        inlineRenderer.renderAsAnnotatedString(
          inlines = block.inlineContent,
          styling = styling.inlinesStyling,
          enabled = enabled,
          onUrlClick = onUrlClick,
        )
      }

    // Filling the width anchors the chip to the paragraph's right edge rather than the end of its
    // text.
    Box(
      modifier = Modifier.fillMaxWidth(),
      contentAlignment = Alignment.TopStart,
    ) {
      Text(
        text = annotatedString,
        modifier = modifier,
        textAlign = TextAlign.Start,
        onTextLayout = onTextLayout,
        overflow = overflow,
        softWrap = softWrap,
        maxLines = maxLines,
        style = styling.inlinesStyling.textStyle,
      )

      if (shouldShowChip) {
        val commentLabel = ChangeReviewBundle.message("change.review.comments.add.button")
        // Taking the corner size from the outlined button style makes the chip match the code
        // block buttons.
        val cornerShape = RoundedCornerShape(JewelTheme.outlinedButtonStyle.metrics.cornerSize)

        // Keeps the chip label out of text selection, so copying a paragraph does not pick up the
        // button text.
        DisableSelection {
          // Background and border come before padding, so they cover the padded area. clickable
          // also comes before padding, so the whole chip, padding included, is the click target.
          Box(
            modifier = Modifier
              .align(Alignment.BottomEnd)
              .pointerHoverIcon(PointerIcon.Hand, overrideDescendants = true)
              .testTag("AddBlockCommentButton_$currentBlockIndex")
              .background(JewelTheme.globalColors.panelBackground, cornerShape)
              .border(1.dp, JewelTheme.globalColors.borders.normal, cornerShape)
              .clickable { onToggleComment(targetIdToUse) }
              .padding(horizontal = 6.dp, vertical = 2.dp),
            contentAlignment = Alignment.Center,
          ) {
            // No wrapping and a single line keep the chip from growing taller and covering the
            // paragraph text.
            Text(
              text = commentLabel,
              color = JewelTheme.globalColors.text.normal,
              fontSize = 9.sp,
              fontWeight = FontWeight.Medium,
              softWrap = false,
              maxLines = 1,
            )
          }
        }
      }
    }
  }

  /**
   * Takes the caller's BoxScope because align is only available inside a Box. Unlike the paragraph
   * chip, it always targets currentBlockId, never a hovered list item.
   */
  @Composable
  private fun FloatingCodeBlockCommentButton(scope: BoxScope, testTag: String) {
    val cornerShape = RoundedCornerShape(JewelTheme.outlinedButtonStyle.metrics.cornerSize)

    DisableSelection {
      OutlinedButton(
        onClick = { onToggleComment(currentBlockId) },
        modifier = scope.run { Modifier.align(Alignment.BottomEnd) }
          .padding(6.dp)
          .height(22.dp)
          .background(JewelTheme.globalColors.panelBackground, cornerShape)
          .testTag(testTag),
      ) { }
    }
  }

  /**
   * Mirrors the default unordered list layout but wraps each item so it can be hovered and
   * commented on separately.
   */
  @Composable
  public override fun RenderUnorderedList(
    block: MarkdownBlock.ListBlock.UnorderedList,
    styling: MarkdownStyling.List.Unordered,
    enabled: Boolean,
    onUrlClick: (String) -> Unit,
    modifier: Modifier,
  ) {
    // Tight lists, those without blank lines between items, use the smaller spacing.
    val verticalSpacing =
      if (block.isTight) styling.itemVerticalSpacingTight else styling.itemVerticalSpacing

    Column(
      modifier = modifier.padding(styling.padding),
      verticalArrangement = Arrangement.spacedBy(verticalSpacing),
      horizontalAlignment = Alignment.Start,
    ) {
      // Item ids are positional: block "b3" with index 2 gives "b3_item_2", so reordering items
      // changes their ids.
      block.children.forEachIndexed { index, itemBlock ->
        val itemId = "${currentBlockId}_item_$index"
        ListItemHoverBox(itemId = itemId) {
          Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
          ) {
            // An unspecified bullet color falls back to the surrounding content color. The marker
            // cannot take focus and keeps the default cursor over itself.
            Text(
              text = styling.bullet.toString(),
              color = styling.bulletStyle.color.takeOrElse { LocalContentColor.current },
              modifier = Modifier
                .focusProperties { canFocus = false }
                .widthIn(min = styling.markerMinWidth)
                .pointerHoverIcon(PointerIcon.Default, overrideDescendants = true),
              textAlign = TextAlign.Center,
              style = styling.bulletStyle,
            )

            Spacer(Modifier.width(styling.bulletContentGap))

            // Marks the item's content as being inside a list, so RenderParagraph shows its chip
            // only for a hovered item.
            CompositionLocalProvider(LocalIsInList provides true) {
              RenderBlock(
                markdownBlock = itemBlock,
                enabled = enabled,
                onUrlClick = onUrlClick,
                modifier = Modifier,
              )
            }
          }
        }
      }
    }
  }

  /**
   * Same structure as RenderUnorderedList, with numbered markers.
   */
  @Composable
  public override fun RenderOrderedList(
    block: MarkdownBlock.ListBlock.OrderedList,
    styling: MarkdownStyling.List.Ordered,
    enabled: Boolean,
    onUrlClick: (String) -> Unit,
    modifier: Modifier,
  ) {
    val verticalSpacing =
      if (block.isTight) styling.itemVerticalSpacingTight else styling.itemVerticalSpacing

    Column(
      modifier = modifier.padding(styling.padding),
      verticalArrangement = Arrangement.spacedBy(verticalSpacing),
      horizontalAlignment = Alignment.Start,
    ) {
      block.children.forEachIndexed { index, itemBlock ->
        val itemId = "${currentBlockId}_item_$index"
        // Numbers count from the list's start value; startFrom 3, index 1 and delimiter "." give
        // "4.".
        val itemNumber = (block.startFrom + index).toString() + block.delimiter
        ListItemHoverBox(itemId = itemId) {
          Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
          ) {
            // End alignment inside the minimum width lines up the delimiters of "9." and "10.".
            Text(
              text = itemNumber,
              color = styling.numberStyle.color.takeOrElse { LocalContentColor.current },
              modifier = Modifier
                .focusProperties { canFocus = false }
                .widthIn(min = styling.numberMinWidth)
                .pointerHoverIcon(PointerIcon.Default, overrideDescendants = true),
              textAlign = TextAlign.End,
              style = styling.numberStyle,
            )

            Spacer(Modifier.width(styling.numberContentGap))

            CompositionLocalProvider(LocalIsInList provides true) {
              RenderBlock(
                markdownBlock = itemBlock,
                enabled = enabled,
                onUrlClick = onUrlClick,
                modifier = Modifier,
              )
            }
          }
        }
      }
    }
  }

  /**
   * Applies the caller's modifier to the outer Box and passes a plain Modifier to the default
   * renderer, so the button can overlay the code inside the same Box.
   */
  @Composable
  public override fun RenderCodeBlock(
    block: MarkdownBlock.CodeBlock,
    styling: MarkdownStyling.Code,
    enabled: Boolean,
    modifier: Modifier,
  ) {
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
      super.RenderCodeBlock(
        block = block,
        styling = styling,
        enabled = enabled,
        modifier = Modifier,
      )

      // Code blocks follow only the block-level hover or editing flag, not list item hover.
      if (isHoveredOrEditing) {
        FloatingCodeBlockCommentButton(this, "AddCodeBlockCommentButton_$currentBlockIndex")
      }
    }
  }

  /**
   * Same overlay pattern as RenderCodeBlock, with its own test tag prefix.
   */
  @Composable
  public override fun RenderFencedCodeBlock(
    block: MarkdownBlock.CodeBlock.FencedCodeBlock,
    styling: MarkdownStyling.Code.Fenced,
    enabled: Boolean,
    modifier: Modifier,
  ) {
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
      super.RenderFencedCodeBlock(
        block = block,
        styling = styling,
        enabled = enabled,
        modifier = Modifier,
      )

      if (isHoveredOrEditing) {
        FloatingCodeBlockCommentButton(
          this,
          "AddFencedCodeBlockCommentButton_$currentBlockIndex",
        )
      }
    }
  }

  /**
   * Same overlay pattern as RenderCodeBlock, for indented code.
   */
  @Composable
  public override fun RenderIndentedCodeBlock(
    block: MarkdownBlock.CodeBlock.IndentedCodeBlock,
    styling: MarkdownStyling.Code.Indented,
    enabled: Boolean,
    modifier: Modifier,
  ) {
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
      super.RenderIndentedCodeBlock(
        block = block,
        styling = styling,
        enabled = enabled,
        modifier = Modifier,
      )

      if (isHoveredOrEditing) {
        FloatingCodeBlockCommentButton(
          this,
          "AddIndentedCodeBlockCommentButton_$currentBlockIndex",
        )
      }
    }
  }
}
