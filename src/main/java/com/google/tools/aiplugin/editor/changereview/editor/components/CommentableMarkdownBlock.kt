/*
 * Lets readers comment on single Markdown blocks of the overview. Each block tracks its own hover,
 * and the renderer receives whether the block is hovered or owns the open editor. It reports
 * clicks through setOpenEditorFor with the block id or an item id. Threads and the editor match
 * the block by its id or by the '<blockId>_item_' prefix, so comments on list items appear under
 * their block. List items publish their hover through LocalCurrentHoveredItemId.
 */
package com.google.tools.aiplugin.editor.changereview.editor.components

import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import com.google.tools.aiplugin.editor.changereview.ChangeReviewBundle
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.ChangeReviewViewModel
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.CommentAnchor
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.CommentThread
import org.jetbrains.jewel.markdown.MarkdownBlock
import org.jetbrains.jewel.markdown.rendering.MarkdownStyling

/** Whether the Markdown being drawn is inside a list item. */
val LocalIsInList = staticCompositionLocalOf { false }

/** The id of the list item the pointer is over, if any. */
val LocalCurrentHoveredItemId = compositionLocalOf<String?> { null }

/** The change review's message of [key]. */
internal fun getString(key: String): String = ChangeReviewBundle.message(key)

/** A list item that makes itself the hovered item while the pointer is over it. */
@Composable
internal fun ListItemHoverBox(itemId: String, content: @Composable () -> Unit) {
  // When this item is not hovered, it passes on the outer hovered id unchanged. A hovered nested
  // item therefore overrides its parent, and an unhovered one does not clear it.
  val interactionSource = remember { MutableInteractionSource() }
  val isHovered by interactionSource.collectIsHoveredAsState()
  Box(Modifier.hoverable(interactionSource)) {
    CompositionLocalProvider(LocalCurrentHoveredItemId provides if (isHovered) itemId else LocalCurrentHoveredItemId.current) { content() }
  }
}

/**
 * One Markdown block with its comment threads (on the block or on one of its list items), an add-comment chip while
 * hovered, and the comment editor while [openEditorFor] is this block or one of its items.
 */
@Composable
internal fun CommentableMarkdownBlockView(
  blockId: String,
  index: Int,
  block: MarkdownBlock,
  rawMarkdown: String,
  mdStyling: MarkdownStyling,
  commentThreads: List<CommentThread>,
  openEditorFor: String?,
  setOpenEditorFor: (String) -> Unit,
  viewModel: ChangeReviewViewModel,
  targetType: CommentAnchor.TargetType,
  testTagPrefix: String,
  commentsTopPadding: Dp,
  onLinkClicked: (String) -> Unit,
) {
  val interactionSource = remember { MutableInteractionSource() }
  val isHovered by interactionSource.collectIsHoveredAsState()
  // True when the open id is this block or one of its items; for block 'overview_block_2', both
  // 'overview_block_2' and 'overview_block_2_item_1' match.
  val ownsEditor = openEditorFor != null && (openEditorFor == blockId || openEditorFor.startsWith("${blockId}_item_"))
  val threads = commentThreads.filter { it.targetId == blockId || it.targetId.startsWith("${blockId}_item_") }
  Column(Modifier.fillMaxWidth().testTag(testTagPrefix)) {
    Box(Modifier.fillMaxWidth().hoverable(interactionSource)) {
      // Remembered on the styling, hover, editor ownership and ids, so a new renderer is built
      // each time hover or ownership changes.
      val renderer = remember(mdStyling, isHovered, ownsEditor, blockId, index) {
        OverviewInlineBlockRenderer(mdStyling, isHovered || ownsEditor, setOpenEditorFor, blockId, index)
      }
      renderer.RenderBlock(block, true, onLinkClicked, Modifier)
    }
    // The comments column appears only when there are threads or this block owns the editor.
    if (threads.isNotEmpty() || ownsEditor) {
      Column(Modifier.fillMaxWidth().padding(top = commentsTopPadding), verticalArrangement = Arrangement.spacedBy(commentsTopPadding)) {
        threads.forEach { thread ->
          CommentThreadCard(
            thread = thread,
            onSendReply = { id, text, action -> viewModel.commentController.sendThreadReply(id, text, action) },
            onResolveThread = { viewModel.commentController.resolveThread(it) },
            onReopenThread = { viewModel.commentController.reopenThread(it) },
          )
        }
        if (ownsEditor) {
          // Save creates a thread on the open id, anchored to the whole block's raw Markdown, then
          // passes the same id back to setOpenEditorFor. The overview treats a repeated id as a
          // close, and cancel closes the same way.
          ChangeReviewCommentEditor(
            onSave = { text ->
              viewModel.commentController.createOverviewThread(
                openEditorFor!!,
                listOf(CommentAnchor(targetType = targetType, quotedSnippet = rawMarkdown)),
                text,
              )
              setOpenEditorFor(openEditorFor)
            },
            onCancel = { setOpenEditorFor(openEditorFor!!) },
            quotedSnippet = rawMarkdown,
          )
        }
      }
    }
  }
}
