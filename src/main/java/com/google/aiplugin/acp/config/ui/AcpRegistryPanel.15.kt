package com.google.aiplugin.acp.config.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.aiplugin.acp.AcpHostBundle
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Text

// Update and uninstall action buttons of the installed plugin details panel.
@Composable
private fun AcpDetailsActions(
  hasUpdate: Boolean,
  onInstall: () -> Unit,
  showInstalledDropdown: MutableState<Boolean>,
  onUninstall: () -> Unit,
) {
  // A single column containing the actions.
  Column(
    horizontalAlignment = Alignment.Start,
    verticalArrangement = Arrangement.Top,
    modifier =
      Modifier.background(JewelTheme.globalColors.panelBackground)
        .border(1.dp, JewelTheme.globalColors.borders.normal, RoundedCornerShape(4.dp))
        .width(120.dp) // Give a defined width to the dropdown menu container
        .padding(horizontal = 0.dp, vertical = 4.dp),
  ) {
    // Push button for Update, if updates are available
    if (hasUpdate) {
      // With hasUpdate false this row is not composed at all, leaving Uninstall as the only entry
      // in the column.
      Row(
        modifier =
          Modifier.fillMaxWidth()
            .clickable {
              // Update reuses the install callback; this panel has no separate update handler.
              onInstall()
              // Runs after onInstall returns, so the dropdown is hidden only once the install call
              // is made. The shown flag is owned by the caller and read there on recomposition.
              setInstalledDropdownShown(showInstalledDropdown, false)
            }
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
      ) {
        Text(AcpHostBundle.message("acp.settings.button.update"))
      }
    }
    // Push button for Uninstall
    Row(
      modifier =
        Modifier.fillMaxWidth()
          .clickable {
            onUninstall()
            // Same order as the Update row: the action runs first, then the dropdown is hidden.
            setInstalledDropdownShown(showInstalledDropdown, false)
          }
          .padding(horizontal = 12.dp, vertical = 6.dp),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.Top,
    ) {
      Text(AcpHostBundle.message("acp.settings.button.uninstall"))
    }
  }
}

/**
 * Writes the caller-owned state, so whatever reads showInstalledDropdown recomposes. Both rows
 * pass false here.
 */
private fun setInstalledDropdownShown(showInstalledDropdown: MutableState<Boolean>, shown: Boolean) {
  showInstalledDropdown.value = shown
}
