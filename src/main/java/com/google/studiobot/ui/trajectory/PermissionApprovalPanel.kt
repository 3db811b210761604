/*
 * Shows a pending tool permission request and turns the user's answer into an event. The panel
 * draws anything only for the AwaitingApproval state. The header, body and footer come from the
 * request's approval options, and each option becomes a button that reports OptionSelected with
 * both the request and the option.
 */
package com.google.studiobot.ui.trajectory

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.google.studiobot.ui.PermissionsApprovalEvent
import com.google.studiobot.ui.PermissionsApprovalUiState
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.InfoText
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip

/** The approval card of a tool's permission request: what the tool wants to do, and one button per option. */
@Composable
fun PermissionApprovalPanel(
  permissionsApprovalUiState: PermissionsApprovalUiState,
  onEvent: (PermissionsApprovalEvent) -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  onCancel: () -> Unit,
) {
  // Any other approval state renders nothing, because the function returns before the Column is
  // emitted.
  val request = (permissionsApprovalUiState as? PermissionsApprovalUiState.AwaitingApproval)?.request ?: return
  val options = request.approvalOptions
  Column(modifier.padding(12.dp).testTag("permission.approval"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
    // Links clicked in the header are handled by the options object itself, not by onEvent.
    Markdown(options.headerText, onUrlClick = options::onLinkClicked)
    if (options.body.isNotBlank()) {
      // A long body is capped at 240 dp tall and scrolls inside the card; a blank body or footer
      // is left out entirely.
      Markdown(options.body, Modifier.heightIn(max = 240.dp).verticalScroll(rememberScrollState()), selectable = true)
    }
    if (options.footer.isNotBlank()) InfoText(options.footer)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      options.options.forEach { option ->
        val onClick = { onEvent(PermissionsApprovalEvent.OptionSelected(request, option)) }
        // Test tags are built from option titles, so two options with the same title get the same
        // tag.
        val testTag = Modifier.testTag("permission.option.${option.title}")
        Tooltip({ Text(option.description) }) {
          // A prominent option gets the filled default button, and every other option gets an
          // outlined one.
          if (option.prominent) DefaultButton(onClick, testTag, enabled) { Text(option.title) }
          else OutlinedButton(onClick, testTag, enabled) { Text(option.title) }
        }
      }
      // Stop calls onCancel instead of sending an approval event.
      OutlinedButton(onCancel, Modifier.testTag("permission.cancel"), enabled) { Text("Stop") }
    }
  }
}
