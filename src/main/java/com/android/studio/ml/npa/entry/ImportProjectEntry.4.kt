package com.android.studio.ml.npa.entry

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.android.tools.idea.npw.project.ChooseAndroidProjectEntry
import icons.StudioIconsCompose
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Chip
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.typography

class ImportProjectEntry :
    ChooseAndroidProjectEntry {

    /**
     * Chip for an attached skill directory showing its name, skill count and a remove button;
     * hovering shows the full directory path.
     */
    @Composable
    private fun SkillAttachment(
        attachment: UserSkillAttachment,
        onRemove: () -> Unit,
        modifier: Modifier = Modifier,
    ) {
        // The chip shows only the directory's last name, so the tooltip's absolute path is what
        // tells apart two directories with the same name.
        Tooltip({ Text(attachment.directory.absolutePath) }) {
            // The chip's own click is a no-op, remembered so the same lambda survives
            // recomposition; removal happens only through the close button below.
            Chip(
                modifier = modifier,
                onClick = remember { {} },
                content = {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Decorative icon without a content description; the text beside it
                        // carries the meaning.
                        Icon(
                            key = StudioIconsCompose.StudioBot.GenericAiAction,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                        )
                        // A directory named "tools" holding three skills reads "tools (3 skills)";
                        // an empty skill list reads "(0 skills)".
                        Text(
                            "${attachment.directory.name} (${attachment.skills.size} skills)",
                            style = JewelTheme.typography.medium,
                        )
                        IconButton(
                            modifier = Modifier.size(16.dp),
                            onClick = onRemove,
                            content = {
                                Icon(
                                    key = AllIconsKeys.Actions.Close,
                                    contentDescription = null,
                                )
                            },
                        )
                    }
                },
            )
        }
    }
}
