/*
 * Shows the images attached to a text area as wrapping chips. Each chip has a name and a close
 * button that reports the attachment's id to onRemove, and the caller removes it from its own
 * list.
 */
package com.google.studiobot.ui.querybox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.studiobot.ui.querybox.attachments.ImageAttachment
import com.google.studiobot.ui.querybox.attachments.ImageFileAttachment
import org.jetbrains.jewel.ui.component.Chip
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/** The images attached below a text area, each a chip with its name and a button that removes it by id. */
@Composable
fun TextAreaImageAttachments(attachments: List<ImageAttachment>, onRemove: (String) -> Unit) {
  // Draws nothing for an empty list, so no empty row takes up space.
  if (attachments.isEmpty()) return
  FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
    attachments.forEach { attachment ->
      Chip(onClick = {}) {
        // File images show their file name. Any other kind shows its id.
        Text((attachment as? ImageFileAttachment)?.file?.fileName?.toString() ?: attachment.id)
        // The close button is 16 dp so it fits inside the chip.
        IconButton(onClick = { onRemove(attachment.id) }, modifier = Modifier.size(16.dp)) {
          Icon(AllIconsKeys.Actions.Close, "Remove image")
        }
      }
    }
  }
}
