/*
 * Renders a vertical skills sidebar with a fixed header (icon, localized title and description)
 * above a scrollable list of skill nodes. SkillsSidebar stacks the header over SkillsList, and the
 * list takes all remaining height. Selection is owned by the caller and passed down, while row and
 * file clicks go back up through onNodeSelected and onFileClick, so these composables hold no
 * selection state of their own. The list and its scrollbar share one LazyListState, so the
 * scrollbar follows the list's scroll position.
 */
package com.google.studiobot.ui.skills

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.studiobot.ui.V2Bundle
import com.google.studiobot.ui.components.VerticalScrollbar
import kotlinx.collections.immutable.PersistentList
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

@Composable
fun SkillsSidebar(
  nodes: PersistentList<SkillNode>,
  selectedSkill: SkillNode?,
  onNodeSelected: (SkillNode) -> Unit,
  onFileClick: (SkillFileNode) -> Unit, // Callback for file clicks
  modifier: Modifier = Modifier,
) {
  Column(
    modifier = modifier
      .fillMaxHeight()
      .padding(top = 20.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    SkillsListHeader()
    // weight(1f) gives the list whatever height the header leaves, so the list scrolls inside the
    // sidebar instead of growing past its bounds.
    SkillsList(
      nodes = nodes,
      selectedSkill = selectedSkill,
      onNodeSelected = onNodeSelected,
      onFileClick = onFileClick,
      modifier = Modifier.weight(1f),
    )
  }
}

@Composable
private fun SkillsListHeader(modifier: Modifier = Modifier) {
  Column(
    modifier = modifier.padding(horizontal = 16.dp, vertical = 8.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    Row(
      modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The icon has no content description, so accessibility services read only the title text
      // beside it.
      Icon(
        key = AllIconsKeys.General.ReaderMode,
        modifier = Modifier.size(16.dp),
        contentDescription = null,
      )
      Spacer(modifier = Modifier.width(6.dp))
      // Title and description strings come from V2Bundle message keys, and their test tags let UI
      // tests find them.
      Text(
        text = V2Bundle.message("sml.studiobot.v2.skills.sidebar.title"),
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 24.sp,
        modifier = Modifier.testTag("skills_sidebar_title")
      )
    }
    Text(
      text = V2Bundle.message("sml.studiobot.v2.skills.sidebar.description"),
      fontSize = 13.sp,
      lineHeight = 16.sp,
      modifier = Modifier.testTag("skills_sidebar_description"),
    )
  }
}

@Composable
private fun SkillsList(
  nodes: PersistentList<SkillNode>,
  selectedSkill: SkillNode?,
  onNodeSelected: (SkillNode) -> Unit,
  onFileClick: (SkillFileNode) -> Unit,
  modifier: Modifier = Modifier,
) {
  // The remembered state keeps the scroll position across recompositions and feeds both the
  // LazyColumn and the scrollbar adapter below.
  val state = rememberLazyListState()
  Box(modifier = modifier) {
    LazyColumn(
      state = state,
      modifier = Modifier.fillMaxWidth(),
    ) {
      // Rows are keyed by name, so names must be unique within nodes, because LazyColumn rejects
      // duplicate keys. Selection also matches by name, not by instance, so a null selectedSkill
      // highlights no row.
      items(nodes, key = { it.name }) { node ->
        SkillListItem(
          node = node,
          isSelected = node.name == selectedSkill?.name,
          onClick = { onNodeSelected(node) },
          onFileClick = onFileClick, // Pass through
        )
      }
    }
    // Placed after the LazyColumn in the Box, the scrollbar draws over the list's right edge at
    // full height.
    VerticalScrollbar(
      state = state,
      modifier = Modifier
        .fillMaxHeight()
        .align(Alignment.CenterEnd),
      adapter = rememberScrollbarAdapter(state),
    )
  }
}
