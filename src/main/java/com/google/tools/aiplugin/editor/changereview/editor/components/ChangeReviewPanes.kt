/*
 * Draws the change review editor's panes in Compose: a draggable divider, the navigation pane and
 * the content pane. The panes read state flows from ChangeReviewViewModel and its navigation, fix
 * and comment controllers. User actions go back as controller calls, such as selecting an entry,
 * toggling a group or diff, marking items reviewed, sending fixes, or creating and answering
 * threads. The flows' new values then recompose the panes. Comments target string ids: a diff line
 * is the element id plus `_line_` and its flat index over all chunks. That id matches threads to
 * their element and lets a saved comment find its line again.
 */
package com.google.tools.aiplugin.editor.changereview.editor.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.tools.idea.studiobot.DiffChunk
import com.android.tools.idea.studiobot.LineType
import com.google.studiobot.agentsdk.utils.navigateToPath
import com.google.studiobot.ui.components.markdown.StudioBotMarkdownStyling
import com.google.tools.aiplugin.editor.changereview.ChangeReviewBundle
import com.google.tools.aiplugin.editor.changereview.agent.ChangeReviewAgentMode
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.ChangeReviewViewModel
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.CommentAnchor
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.ContentPaneModel
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.DiffSide
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.toSuggestionModel
import com.google.tools.aiplugin.editor.changereview.session.FixState
import com.google.tools.aiplugin.editor.changereview.session.ReviewGenerationProgress
import com.google.tools.aiplugin.editor.changereview.session.getStatusText
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.extensions.LocalMarkdownProcessor
import org.jetbrains.jewel.ui.component.Checkbox
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.typography

/** The look of the review's cards. */
object ChangeReviewColors {
  /**
   * Shared measures for card-style sections; the colours are composable getters, so they are read
   * from the current Jewel theme at each use.
   */
  object Card {
    val shape = RoundedCornerShape(8.dp)
    val borderWidth = 1.dp
    val padding = PaddingValues(12.dp)
    val borderColor: Color
      @Composable get() = JewelTheme.globalColors.borders.normal
    val backgroundColor: Color
      @Composable get() = JewelTheme.globalColors.panelBackground
  }
}

/** The divider between the navigation and content panes; dragging it reports the horizontal move in pixels. */
@Composable
fun PaneDivider(onDividerDrag: (Float) -> Unit) {
  // Reports a signed pixel delta for each drag event, so the caller must add it to the pane width
  // itself. pointerInput is keyed on Unit, so the detector is started once and is not restarted on
  // recomposition.
  Box(
    Modifier.width(4.dp)
      .fillMaxHeight()
      .background(JewelTheme.globalColors.borders.normal.copy(alpha = 0.4f))
      .pointerHoverIcon(PointerIcon.Hand)
      .pointerInput(Unit) { detectHorizontalDragGestures { _, dragAmount -> onDividerDrag(dragAmount) } }
      .testTag("PaneDivider")
  )
}

/** The walkthrough's navigation: the overview, then each theme with the diffs it covers; a click selects. */
@Composable
fun NavigationPane(viewModel: ChangeReviewViewModel, leftPaneWidthPx: Float) {
  // Each collected flow recomposes the pane when it changes. The width arrives in pixels and is
  // turned into dp with the current density; for example, 300 px at density 2 gives 150 dp.
  val nav = viewModel.navigationController
  val groups by nav.visibleNavigationGroups.collectAsState()
  val collapsed by nav.collapsedNavigationGroupIds.collectAsState()
  val isOverview by nav.isOverviewSelected.collectAsState()
  val selectedItemId by nav.selectedNavigationItemId.collectAsState()
  val reviewed by nav.reviewedNavigationItemIds.collectAsState()
  val progress by nav.generationProgress.collectAsState()
  val width = with(LocalDensity.current) { leftPaneWidthPx.toDp() }
  Column(Modifier.width(width).fillMaxHeight().verticalScroll(rememberScrollState()).padding(vertical = 6.dp).testTag("NavigationPane")) {
    // The overview row is always first and is highlighted while isOverviewSelected is true.
    NavRow(ChangeReviewBundle.message("change.review.nav.overview"), isOverview, "NavOverview") { nav.selectOverview() }
    groups.forEach { group ->
      val isCollapsed = group.id in collapsed
      Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 4.dp).testTag("NavGroup_${group.title}"), verticalAlignment = Alignment.CenterVertically) {
        Icon(
          if (isCollapsed) AllIconsKeys.General.ChevronRight else AllIconsKeys.General.ChevronDown,
          ChangeReviewBundle.message(if (isCollapsed) "change.review.group.expand" else "change.review.group.collapse"),
          Modifier.size(14.dp).clickable { nav.toggleGroupCollapsed(group.id) },
        )
        Spacer(Modifier.width(4.dp))
        // The chevron only toggles collapse. Clicking the title selects the group with its first
        // code item, or null when it has none, and expands the group.
        Text(group.title, Modifier.weight(1f).clickable { nav.selectNavigationEntry(group, group.codeItems.firstOrNull(), expandGroup = true) }, fontWeight = FontWeight.SemiBold, maxLines = 2)
        ImportanceBadge(group.importance)
      }
      // A collapsed group keeps its header row and hides only its code rows.
      if (!isCollapsed) {
        // An item counts as reviewed only when each of its chunk ids is in the reviewed set; an
        // item with no chunk ids counts as reviewed, because all on an empty list is true. The
        // label is the file name, an optional ':' with the line numbers, then the added and
        // deleted counts, e.g. 'Foo.kt:12  +5 −2  ✓'.
        group.codeItems.forEach { item ->
          val isReviewed = item.chunkIds.all { it in reviewed }
          val label = item.fileName + (item.lineNumbers?.let { ":$it" } ?: "") + "  +${item.addedLines} −${item.deletedLines}" + if (isReviewed) "  ✓" else ""
          // A row is highlighted when the selected item id is one of this item's chunk ids, not
          // when it equals the item's own id.
          NavRow(label, selectedItemId != null && selectedItemId in item.chunkIds, "NavItem_${item.id}", indent = 24) {
            nav.selectNavigationEntry(group, item, expandGroup = true)
          }
        }
      }
    }
    // The status text shows only while generation is unfinished and no group has arrived yet; it
    // disappears as soon as the first group is visible, even though generation goes on.
    if (progress != ReviewGenerationProgress.COMPLETE && groups.isEmpty()) {
      Text(progress.getStatusText(), Modifier.padding(12.dp), color = JewelTheme.globalColors.text.info)
    }
  }
}

/**
 * A single-line clickable navigation row; indent is in dp, 6 for top-level rows and 24 for code
 * items, and longer text is cut at one line.
 */
@Composable
private fun NavRow(text: String, isSelected: Boolean, tag: String, indent: Int = 6, onClick: () -> Unit) {
  Text(
    text,
    Modifier.fillMaxWidth().itemRowBackground(isSelected, false).clickable(onClick = onClick).padding(start = indent.dp, top = 3.dp, bottom = 3.dp).testTag(tag),
    maxLines = 1,
  )
}

/** The content pane: the overview (summary, suggestions and fixes), or the theme selected in the navigation. */
@Composable
fun ContentPane(viewModel: ChangeReviewViewModel, modifier: Modifier = Modifier) {
  val mode by viewModel.mode.collectAsState()
  val isOverview by viewModel.navigationController.isOverviewSelected.collectAsState()
  Column(modifier.verticalScroll(rememberScrollState()).padding(16.dp).testTag("ContentPane"), verticalArrangement = Arrangement.spacedBy(12.dp)) {
    // Any mode other than GUIDED_WALKTHROUGH always shows the overview; in the walkthrough the
    // overview shows only while it is selected, and the selected theme shows otherwise.
    if (mode != ChangeReviewAgentMode.GUIDED_WALKTHROUGH || isOverview) OverviewContent(viewModel) else ThemeContent(viewModel)
  }
}

@Composable
private fun OverviewContent(viewModel: ChangeReviewViewModel) {
  val progress by viewModel.generationProgress.collectAsState()
  val isRunnable by viewModel.isNextReviewRunnable.collectAsState()
  val isWalkthroughRunnable by viewModel.isGuidedWalkthroughRunnable.collectAsState()
  val updatedChanges by viewModel.updatedOriginatingChanges.collectAsState()
  val data by viewModel.changeReviewData.collectAsState()
  val description by viewModel.reviewDescription.collectAsState()
  val fixStates by viewModel.fixController.suggestionFixStates.collectAsState()
  val threads by viewModel.commentController.commentThreads.collectAsState()
  val fileChanges by viewModel.fileChanges.collectAsState()

  Row(verticalAlignment = Alignment.CenterVertically) {
    // The heading is the overview title once generation is COMPLETE, and the progress status text
    // before that.
    Text(
      if (progress == ReviewGenerationProgress.COMPLETE) ChangeReviewBundle.message("change.review.overview.title") else progress.getStatusText(),
      Modifier.weight(1f),
      style = JewelTheme.typography.h2TextStyle,
    )
    // Check-changes passes updatedChanges, which is null when there are no updated originating
    // changes; the walkthrough trigger passes no changes.
    CheckChangesButtons(
      isRunnable = isRunnable,
      isGuidedWalkthroughRunnable = isWalkthroughRunnable,
      hasUpdatedOriginatingChanges = updatedChanges != null,
      entryPoint = viewModel.entryPoint,
      onTriggerGuidedWalkthrough = { viewModel.triggerReview(ChangeReviewAgentMode.GUIDED_WALKTHROUGH) },
      onTriggerCheckChanges = { viewModel.triggerReview(ChangeReviewAgentMode.CHECK_CHANGES, updatedChanges) },
    )
  }

  // Shown only when the description is present and not blank. It is linkified against the file
  // changes and parsed into blocks once per raw text and processor. Each block then gets the
  // comment target id 'overview_block_<index>'.
  description?.takeIf { it.isNotBlank() }?.let { text ->
    val raw = rememberLinkifiedMarkdown(text, fileChanges)
    val processor = LocalMarkdownProcessor.current
    val blocks = remember(raw, processor) { processor.processMarkdownDocument(raw) }
    val mdStyling = StudioBotMarkdownStyling.create(onUrlClick = { navigateToPath(viewModel.project, it) })
    // Only one block's editor is open at a time: a new id replaces this value, and passing the
    // open id again sets it back to null.
    var openEditorFor by remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxWidth().sectionCardStyle().testTag("OverviewDescription"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
      blocks.forEachIndexed { index, block ->
        CommentableMarkdownBlockView(
          blockId = "overview_block_$index",
          index = index,
          block = block,
          rawMarkdown = raw,
          mdStyling = mdStyling,
          commentThreads = threads,
          openEditorFor = openEditorFor,
          setOpenEditorFor = { openEditorFor = if (openEditorFor == it) null else it },
          viewModel = viewModel,
          targetType = CommentAnchor.TargetType.OVERVIEW_BLOCK,
          testTagPrefix = "OverviewBlock_$index",
          commentsTopPadding = 6.dp,
          onLinkClicked = { navigateToPath(viewModel.project, it) },
        )
      }
    }
  }

  val suggestions = data?.summary?.suggestions.orEmpty()
  if (suggestions.isNotEmpty()) {
    // Counts the suggestions whose fix state is SELECTED; the send button is enabled only when the
    // count is above zero, and its label shows the count.
    val selected = suggestions.count { fixStates[it.id] == FixState.SELECTED }
    Row(verticalAlignment = Alignment.CenterVertically) {
      Text(ChangeReviewBundle.message("change.review.suggestions.title", suggestions.size), Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
      // sendSelectedFixes reads the selections again when it runs and does not use this count.
      DefaultButton(onClick = { viewModel.fixController.sendSelectedFixes() }, enabled = selected > 0, modifier = Modifier.testTag("SendFixesButton")) {
        Text(ChangeReviewBundle.message("change.review.suggestions.send.button", selected))
      }
    }
    suggestions.forEach { OverviewSuggestionView(it.toSuggestionModel(), viewModel) }
  }
}

@Composable
private fun ThemeContent(viewModel: ChangeReviewViewModel) {
  val nav = viewModel.navigationController
  val group by nav.selectedNavigationGroup.collectAsState()
  val elements by nav.contentPanelElements.collectAsState()
  val threads by viewModel.commentController.commentThreads.collectAsState()
  val fileChanges by viewModel.fileChanges.collectAsState()
  val toggled by nav.userToggledCodeDiffs.collectAsState()
  val threshold by viewModel.autoCollapseDiffChunksThreshold.collectAsState()
  group?.let { Text(it.title, style = JewelTheme.typography.h2TextStyle, modifier = Modifier.testTag("ThemeTitle")) }
  // A thread belongs to an element when its target is the element id or one of its line ids,
  // '<id>_line_<n>'.
  elements.forEach { element ->
    val elementThreads = threads.filter { it.targetId == element.id || it.targetId.startsWith("${element.id}_line_") }
    // Remembered per element id, so an open editor stays with its element across recompositions.
    var commentTarget by remember(element.id) { mutableStateOf<String?>(null) }
    when (element) {
      is ContentPaneModel.Text -> {
        // A text element renders as linkified Markdown, with an add-comment link that targets the
        // whole element.
        LinkifiedMarkdown(element.text, fileChanges = fileChanges)
        Link(ChangeReviewBundle.message("change.review.comments.add.button"), { commentTarget = element.id }, Modifier.testTag("AddTextComment_${element.id}"))
      }
      is ContentPaneModel.Code -> {
        val groupId = group?.id.orEmpty()
        // The user's toggle for this group and element wins. Without one, a diff starts collapsed
        // when its importance is below the auto-collapse threshold.
        val isCollapsed = toggled[com.google.tools.aiplugin.editor.changereview.editor.viewmodel.GroupAndElementId(groupId, element.id)]
          ?: (element.importance < threshold)
        Column(Modifier.fillMaxWidth().sectionCardStyle(padding = PaddingValues(8.dp)).testTag("CodeElement_${element.id}")) {
          Row(verticalAlignment = Alignment.CenterVertically) {
            // The chevron stores the opposite of the shown state as an explicit toggle, so later
            // threshold changes no longer affect this diff.
            Icon(
              if (isCollapsed) AllIconsKeys.General.ChevronRight else AllIconsKeys.General.ChevronDown,
              null,
              Modifier.size(14.dp).clickable { nav.setCodeDiffCollapsed(groupId, element.id, !isCollapsed) },
            )
            Spacer(Modifier.width(6.dp))
            Text("${element.fileName}:${element.startLineNumber}", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            ImportanceBadge(element.importance)
            Spacer(Modifier.width(8.dp))
            // The checkbox marks all of the element's comparison items reviewed or unreviewed at
            // once.
            Checkbox(element.isReviewed(), { nav.setItemsReviewed(element.comparisonItemIds, it) }, Modifier.testTag("ReviewedCheckbox_${element.id}"))
            Text(ChangeReviewBundle.message("change.review.code.reviewed"), fontSize = 11.sp)
          }
          if (!isCollapsed) {
            // lineIndex runs across all chunks of the element, not per chunk. With chunks of 3 and
            // 2 lines, the second chunk's lines get indexes 3 and 4; onSave looks the line up in
            // this same flat order.
            var lineIndex = 0
            element.chunks.forEach { chunk ->
              chunk.lines.forEach { line ->
                val index = lineIndex++
                DiffLineRow(chunk, line.type, line.text, "${element.id}_line_$index") { commentTarget = "${element.id}_line_$index" }
              }
            }
          }
        }
      }
      is ContentPaneModel.Suggestion -> OverviewSuggestionView(element.suggestion, viewModel)
    }
    elementThreads.forEach { thread ->
      CommentThreadCard(
        thread = thread,
        onSendReply = { id, text, action -> viewModel.commentController.sendThreadReply(id, text, action) },
        onResolveThread = { viewModel.commentController.resolveThread(it) },
        onReopenThread = { viewModel.commentController.reopenThread(it) },
      )
    }
    // The editor shows below the element's threads while a target is set; both save and cancel
    // clear it.
    commentTarget?.let { target ->
      ChangeReviewCommentEditor(
        onSave = { text ->
          if (element is ContentPaneModel.Code) {
            // Recovers the flat index from the target, e.g. 'c1_line_4' gives 4, and picks that
            // line from the flattened chunks. A Code element only ever sets line ids as its
            // target, through DiffLineRow.
            val index = target.substringAfterLast("_line_").toInt()
            val (chunk, line) = element.chunks.flatMap { c -> c.lines.map { c to it } }[index]
            // A removed line is anchored on the OLD side; added and context lines are anchored on
            // the NEW side.
            viewModel.commentController.createDiffThread(
              fileChange = element.fileChange,
              diffChunk = chunk,
              lineIndex = index,
              side = if (line.type == LineType.REMOVED) DiffSide.OLD else DiffSide.NEW,
              initialCommentText = text,
              targetId = target,
            )
          } else {
            // A text element gets an overview thread on its element id, with no anchors.
            viewModel.commentController.createOverviewThread(target, null, text)
          }
          commentTarget = null
        },
        onCancel = { commentTarget = null },
      )
    }
  }
}

/** One line of a diff; a click on it starts a comment on the line. */
@Composable
private fun DiffLineRow(chunk: DiffChunk, type: LineType, text: String, tag: String, onComment: () -> Unit) {
  // Added and removed lines get a '+' or '-' marker and a translucent green or red background;
  // context lines get a blank marker and no background.
  val (marker, background) =
    when (type) {
      LineType.ADDED -> "+" to Color(0x3357A64A)
      LineType.REMOVED -> "-" to Color(0x33D9534F)
      LineType.CONTEXT -> " " to Color.Transparent
    }
  Text(
    "$marker $text",
    Modifier.fillMaxWidth().background(background).clickable(onClick = onComment).testTag(tag),
    style = JewelTheme.editorTextStyle.copy(fontSize = 12.sp),
  )
}
