/*
 * Renders the detail pane for one skill with Compose and Jewel components: a header with the
 * skill's name, an enable switch, an optional uninstall button, the author and a scope dropdown,
 * followed by a scrollable body with the description and optional markdown. SkillDetails is the
 * entry point. It shows a centered empty-state message when no node is given, and otherwise stacks
 * SkillHeader above SkillContent. Every user action is passed upward through a callback, so the
 * parent owns all skill state and must supply an updated node for a change to show. The only state
 * kept here is the body's scroll position.
 */
package com.google.studiobot.ui.skills

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.studiobot.ui.MarkdownUiState
import com.google.studiobot.ui.V2Bundle
import com.google.studiobot.ui.components.BotToggleSwitch
import com.google.studiobot.ui.components.markdown.StudioBotMarkdown
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Checkbox
import org.jetbrains.jewel.ui.component.Dropdown
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.RadioButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.icons.AllIconsKeys

@Composable
fun SkillDetails(
  node: SkillNode?,
  markdownContent: MarkdownUiState?,
  onToggleSkill: () -> Unit,
  modifier: Modifier = Modifier,
  onSelectScopeOption: (SkillScopeType) -> Unit = {},
  onUninstallSkill: () -> Unit = {},
) {
  val selectedNode = node
  // The early return comes before rememberScrollState, so the scroll position exists only while a
  // node is shown. Passing through the empty state starts a new one at the top.
  if (selectedNode == null) {
    EmptySkillDetailView(modifier = modifier)
    return
  }

  val scrollState = rememberScrollState()

  // The header takes its natural height, and the body's weight gives it the rest of the column.
  // Because of this only the body scrolls, and the header stays in place.
  Column(
    modifier = modifier
      .fillMaxSize()
      .padding(top = 20.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    SkillHeader(
      node = selectedNode,
      onToggleSkill = onToggleSkill,
      onSelectScopeOption = onSelectScopeOption,
      onUninstallSkill = onUninstallSkill,
    )

    Spacer(modifier = Modifier.height(22.dp))

    // weight(1f) is the ColumnScope modifier, so it only works because SkillContent is called
    // directly inside this Column.
    SkillContent(
      description = selectedNode.description,
      markdownContent = markdownContent,
      scrollState = scrollState,
      modifier = Modifier.weight(1f),
    )
  }
}

@Composable
private fun EmptySkillDetailView(modifier: Modifier = Modifier) {
  Box(
    modifier = modifier.fillMaxSize(),
    contentAlignment = Alignment.Center,
  ) {
    Text(
      text = V2Bundle.message("sml.studiobot.v2.skills.details.empty"),
      modifier = Modifier.testTag("empty_state_text"),
      color = JewelTheme.globalColors.text.disabled,
    )
  }
}

@Composable
private fun SkillHeader(
  node: SkillNode,
  onToggleSkill: () -> Unit,
  onSelectScopeOption: (SkillScopeType) -> Unit,
  onUninstallSkill: () -> Unit,
  modifier: Modifier = Modifier,
) {
  Column(
    modifier = modifier.padding(16.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    Row(
      modifier = Modifier.fillMaxWidth(),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.SpaceBetween,
    ) {
      // The weight makes the name take all the width left over by the switch and button. A long
      // name wraps instead of pushing those controls out of the row.
      Text(
        text = node.name,
        fontSize = 20.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 24.sp,
        modifier = Modifier.weight(1f),
      )
      Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
      ) {
        // The new checked value is ignored, and the parent is expected to flip the state. The
        // switch keeps showing node.isEnabled until a new node arrives.
        BotToggleSwitch(
          checked = node.isEnabled,
          onCheckedChange = { onToggleSkill() },
          modifier = Modifier.testTag("skill_toggle_switch"),
        )
        // The uninstall button appears only for nodes that allow it, and there is no placeholder,
        // so the switch sits at the row's end otherwise.
        if (node.canUninstall) {
          // One label serves as both the tooltip text and the icon's content description, so the
          // two stay in sync.
          val uninstallLabel =
            V2Bundle.message("sml.studiobot.v2.skills.header.uninstall.button")
          Tooltip(
            tooltip = {
              Text(uninstallLabel)
            },
          ) {
            IconButton(
              onClick = onUninstallSkill,
              modifier = Modifier.testTag("skill_uninstall_button"),
            ) {
              Icon(
                key = AllIconsKeys.Actions.ModuleDelete,
                contentDescription = uninstallLabel,
              )
            }
          }
        }
      }
    }
    // The spacer is inside the let, so a null author leaves no empty gap above the scope dropdown.
    node.author?.let { author ->
      Spacer(modifier = Modifier.height(10.dp))
      Text(
        text = author,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 16.sp,
      )
    }

    Spacer(modifier = Modifier.height(10.dp))
    ScopeDropdown(
      dropdownState = node.scopeDropdownUiState,
      onSelectScopeOption = onSelectScopeOption,
    )
  }
}

@Composable
private fun SkillContent(
  description: String,
  markdownContent: MarkdownUiState?,
  scrollState: ScrollState,
  modifier: Modifier = Modifier,
) {
  // verticalScroll is applied before padding, so the padding belongs to the scrolled content. The
  // 20 dp bottom margin appears only once the user scrolls to the end.
  Column(
    modifier = modifier
      .fillMaxWidth()
      .verticalScroll(scrollState)
      .padding(start = 16.dp, end = 16.dp, bottom = 20.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // A description of only whitespace, such as "  ", hides both the title and the text, not just
    // the text.
    if (description.isNotBlank()) {
      Text(
        text = V2Bundle.message("sml.studiobot.v2.skills.details.description.title"),
        modifier = Modifier
          .padding(bottom = 16.dp)
          .testTag("skill_details_description_title"),
        fontSize = 20.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 24.sp,
      )
      Text(
        text = description,
        modifier = Modifier
          .padding(bottom = 12.dp)
          .testTag("skill_details_description_text"),
        fontSize = 13.sp,
        lineHeight = 18.sp,
      )
    }
    // Markdown is added below the description when present. If both are absent, the body is an
    // empty scrollable area.
    if (markdownContent != null) {
      StudioBotMarkdown(uiState = markdownContent)
    }
  }
}

@Composable
private fun ScopeDropdown(
  dropdownState: SkillScopeDropdownUiState,
  onSelectScopeOption: (SkillScopeType) -> Unit,
  modifier: Modifier = Modifier,
) {
  // Each option is added with selected = false, so the menu's own highlight is never used. The
  // checked state comes from the checkbox or radio button in each item.
  Dropdown(
    modifier = modifier.testTag("scope_dropdown"),
    menuModifier = Modifier.width(256.dp),
    menuContent = {
      dropdownState.scopeOptions.forEach { optionState ->
        selectableItem(
          selected = false,
          onClick = { onSelectScopeOption(optionState.type) },
          enabled = optionState.isEnabled,
        ) {
          // The item's click and the inner control both call onSelectScopeOption with the same
          // type. A click on either the row or the control selects the option.
          ScopeDropdownItem(
            option = optionState,
            isMultiScope = dropdownState.isMultiScope,
            onSelect = {
              onSelectScopeOption(optionState.type)
            },
          )
        }
      }
      dropdownState.warning?.let { warningMessage ->
        passiveItem {
          // The warning is a passive item below all options, so it can't be clicked or selected.
          // It appears only when the state carries a warning message.
          Box(
            modifier = Modifier
              .padding(top = 8.dp)
              .fillMaxWidth()
              .padding(horizontal = 20.dp, vertical = 6.dp),
            contentAlignment = Alignment.TopStart,
          ) {
            Text(
              text = warningMessage,
              color = JewelTheme.globalColors.text.normal,
              fontSize = 13.sp,
              lineHeight = 16.sp,
            )
          }
        }
      }
    },
  ) {
    // The closed dropdown shows a fixed label followed by the selectedScope string taken directly
    // from the state. No lookup against scopeOptions is done here.
    Row(
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.Start,
    ) {
      // The warning icon depends only on isMultiScope, not on whether a warning message exists.
      if (dropdownState.isMultiScope) {
        Icon(
          key = AllIconsKeys.General.Warning,
          contentDescription = V2Bundle.message("sml.studiobot.v2.skills.scope.warning.icon"),
          modifier = Modifier.padding(end = 4.dp),
        )
      }
      Text(
        text = V2Bundle.message("sml.studiobot.v2.skills.scope.label"),
        color = JewelTheme.globalColors.text.info,
        fontSize = 13.sp,
        lineHeight = 16.sp,
      )
      Spacer(modifier = Modifier.width(4.dp))
      Text(
        text = dropdownState.selectedScope,
        fontSize = 13.sp,
        lineHeight = 16.sp,
      )
    }
  }
}

@Composable
private fun ScopeDropdownItem(
  option: SkillScopeOptionUiState,
  isMultiScope: Boolean,
  modifier: Modifier = Modifier,
  onSelect: () -> Unit = {},
) {
  Row(
    modifier = modifier,
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    // Multi-scope state shows checkboxes, suggesting more than one option can be checked.
    // Otherwise radio buttons suggest a single choice. Either way, the click only reports the
    // option's type, and the parent updates isSelected.
    if (isMultiScope) {
      Checkbox(
        checked = option.isSelected,
        onCheckedChange = { onSelect() },
        enabled = option.isEnabled,
      )
    } else {
      RadioButton(
        selected = option.isSelected,
        onClick = onSelect,
        enabled = option.isEnabled,
      )
    }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
      Text(
        text = option.title,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 16.sp,
      )
      // Only the description dims for a disabled option; the title keeps its normal color.
      option.description?.let { description ->
        Text(
          text = description,
          color = if (option.isEnabled) {
            JewelTheme.globalColors.text.info
          } else {
            JewelTheme.globalColors.text.disabled
          },
          fontSize = 12.sp,
          lineHeight = 16.sp,
        )
      }
    }
  }
}
