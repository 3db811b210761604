/*
 * Renders one skill as a column: a clickable header row with a chevron, an optional multi-scope
 * warning icon, the skill name and an active-scope badge, then, while expanded, one clickable row
 * per associated file. Expansion is local saveable state that the caller never sees. Clicking the
 * header calls onClick and flips expansion, and clicking a file row passes that file to
 * onFileClick. Selection sets the header background and bold name, and the enabled flag picks the
 * normal or disabled text colors.
 */
package com.google.studiobot.ui.skills

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.google.studiobot.ui.V2Bundle
import com.google.studiobot.ui.components.MiddleEllipsisText

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalTextStyle
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.theme.simpleListItemStyle

/**
 * 渲染技能列表中的单条技能
 *
 * @param node 要显示的技能节点
 * @param isSelected 指示此项是否当前已选中的标志。
 * @param onClick 点击此技能行时要调用的回调。
 * @param onFileClick 用户点击关联文件时要调用的回调。
 * @param modifier 此可组合项要应用的修饰符。
 */
@Composable
fun SkillListItem(
    node: SkillNode,
    isSelected: Boolean,
    onClick: () -> Unit,
    onFileClick: (SkillFileNode) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Starts collapsed. Because rememberSaveable is used, the flag survives recomposition and
    // saved-state restore, but it is held per call site and never passed back to the caller.
    var isExpanded by rememberSaveable { mutableStateOf(false) }
    val isEnabled = node.isEnabled
    // Only the header row uses this color. File rows below it keep no background even when the
    // skill is selected.
    val backgroundColor = if (isSelected) {
        JewelTheme.simpleListItemStyle.colors.backgroundSelected
    } else {
        Color.Transparent
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
    ) {
        // Modifier order matters here: clickable comes before padding, so the whole padded row
        // takes clicks, while background comes after padding, so the selected color fills only the
        // area inside the 8dp by 4dp inset.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // The caller is notified before the toggle, and every click does both.
                    // Clicking an already selected row still collapses or expands it.
                    onClick()
                    // 切换关联文件的展开状态
                    isExpanded = !isExpanded
                }
                .padding(horizontal = 8.dp, vertical = 4.dp)
                .background(backgroundColor),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The chevron mirrors isExpanded. With a null description, assistive tools treat it as
            // decoration.
            Icon(
                key = if (isExpanded) AllIconsKeys.General.ChevronDown else AllIconsKeys.General.ChevronRight,
                contentDescription = null,
                modifier = Modifier
                    .padding(horizontal = 8.dp, vertical = 6.dp),
            )

            Spacer(modifier = Modifier.width(8.dp))

            // Only multi-scope skills get the warning icon and its 4dp gap, so their names start
            // 20dp further right.
            if (node.isMultiScope) {
                Icon(
                    key = AllIconsKeys.General.Warning,
                    contentDescription = V2Bundle.message("sml.studiobot.v2.skills.scope.warning.icon"),
                    modifier = Modifier.size(16.dp),
                )
                Spacer(modifier = Modifier.width(4.dp))
            }

            // 技能名称
            Text(
                text = node.name,
                modifier = Modifier.weight(1f),
                color = if (isEnabled) JewelTheme.globalColors.text.normal else JewelTheme.globalColors.text.disabled,
                fontSize = 13.sp,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                lineHeight = 16.sp,
                // 单行显示，超出部分以省略号截断
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )

            // This gap is always reserved, even when no badge follows, so the weighted name never
            // runs flush to the right edge.
            Spacer(modifier = Modifier.width(8.dp))

            // The badge appears only when the skill has an active scope.
            node.activeScope?.let { scope ->
                ScopeBadge(scope = scope)
            }
        }

        // An expanded skill with an empty files list shows nothing below its header.
        if (isExpanded) {
            node.files.forEach { fileNode ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onFileClick(fileNode) }
                        .padding(start = 50.dp, top = 8.dp, end = 16.dp, bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The file name has no weight, so it is measured at its natural width first,
                    // and the weighted path gets whatever space is left.
                    Text(
                        text = fileNode.name,
                        color = if (isEnabled) JewelTheme.globalColors.text.normal else JewelTheme.globalColors.text.disabled,
                        fontSize = 13.sp,
                        lineHeight = 16.sp,
                    )
                    // Every file row shows the same path: the active scope's folderPath, not a
                    // path of its own. If either the scope or the folder path is null, the row
                    // shows only the file name.
                    node.activeScope?.folderPath?.let { fullPath ->
                        Spacer(modifier = Modifier.width(8.dp))
                        // The info color is used only while the skill is enabled, so a disabled
                        // skill's path matches its dimmed file name.
                        val pathColor = if (isEnabled) {
                            JewelTheme.globalColors.text.info
                        } else {
                            JewelTheme.globalColors.text.disabled
                        }
                        // Truncation of long paths is left to MiddleEllipsisText inside the
                        // remaining weighted width.
                        MiddleEllipsisText(
                            text = fullPath,
                            modifier = Modifier.weight(1f),
                            style = LocalTextStyle.current.copy(
                                fontSize = 12.sp,
                                lineHeight = 16.sp,
                            ),
                            color = pathColor,
                            fallbackToEnd = true,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws a pill outlined in the info text color around the scope's displayName. Padding is only
 * horizontal, so the 16sp line height alone sets the pill's height.
 */
@Composable
private fun ScopeBadge(
    scope: SkillScopeUiState,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .border(1.dp, JewelTheme.globalColors.text.info, CircleShape)
            .padding(horizontal = 6.dp),
    ) {
        Text(
            text = scope.displayName,
            color = JewelTheme.globalColors.text.info,
            fontSize = 11.sp,
            lineHeight = 16.sp,
        )
    }
}
