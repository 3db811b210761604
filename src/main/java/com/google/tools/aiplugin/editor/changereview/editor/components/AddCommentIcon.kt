package com.google.tools.aiplugin.editor.changereview.editor.components

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButtonState
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/** Icon content of a suggestion card's add-comment button. */
internal fun addCommentIcon(addCommentTooltip: String): @Composable BoxScope.(IconButtonState) -> Unit = {
  Icon(
    key = AllIconsKeys.General.Add,
    contentDescription = addCommentTooltip,
    modifier = Modifier.size(14.dp),
    tint = LocalContentColor.current,
  )
}
