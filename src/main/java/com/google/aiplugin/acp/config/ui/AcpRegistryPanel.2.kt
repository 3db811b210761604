package com.google.aiplugin.acp.config.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.aiplugin.acp.AcpHostBundle
import com.google.aiplugin.acp.config.AcpRegistryEntry
import com.google.aiplugin.acp.ui.AcpHostUi
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.theme.simpleListItemStyle

// Draws one registry entry row: the avatar with an optional update dot, the name with
// its version suffix, an official badge and the description.
@Composable
private fun AgentRow(
  agent: AcpRegistryEntry,
  isSelected: Boolean,
  isPanelFocused: Boolean,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  hasUpdate: Boolean = false,
  installedVersion: String? = null
) {
  val style = JewelTheme.simpleListItemStyle

  val backgroundColor = if (isSelected) {
    if (isPanelFocused) style.colors.backgroundSelectedActive else style.colors.backgroundSelected
  } else {
    Color.Transparent
  }

  val titleColor = if (isSelected) {
    if (isPanelFocused) style.colors.contentSelectedActive else style.colors.contentSelected
  } else {
    JewelTheme.globalColors.text.normal
  }

  // Selected descriptions reuse the title colour at 70% alpha so they stay dimmer than the title.
  val descriptionColor = if (isSelected) {
    if (isPanelFocused) style.colors.contentSelectedActive.copy(alpha = 0.7f) else style.colors.contentSelected.copy(alpha = 0.7f)
  } else {
    JewelTheme.globalColors.text.disabled
  }

  // --- Version suffix logic ---
  val cleanInstalled = installedVersion?.trim()?.removePrefix("v")?.removePrefix("V")
  // Versions are trimmed and a leading "v" or "V" is dropped so the "v" added below is never
  // doubled, e.g. " V2.1 " → "2.1".
  val cleanRemote = agent.version?.trim()?.removePrefix("v")?.removePrefix("V")
  // Precedence: the arrow form needs an update and both versions, so an update with a blank remote
  // version falls back to the installed one; otherwise installed wins over remote. Example:
  // installed "v1.0", remote "1.2", update → " v1.0 → v1.2".
  val versionSuffix = when {
    hasUpdate && !cleanInstalled.isNullOrBlank() && !cleanRemote.isNullOrBlank() -> {
      " v${cleanInstalled} → v${cleanRemote}"
    }
    !cleanInstalled.isNullOrBlank() -> " v$cleanInstalled"
    !cleanRemote.isNullOrBlank() -> " v$cleanRemote"
    else -> ""
  }

  // Background and clickable come before padding, so the highlight and the click area cover the
  // padded edges too.
  Row(
    modifier = modifier
      .fillMaxWidth()
      .background(backgroundColor)
      .clickable { onClick() }
      .padding(8.dp),
    verticalAlignment = Alignment.CenterVertically
  ) {
    Box(modifier = Modifier.size(32.dp)) {
      // Load the agent's icon
      AsyncAvatar(
        url = agent.icon ?: "",
        modifier = Modifier.size(32.dp),
        isMonochromatic = agent.isMonochromaticIcon
      )

      // Blue notification dot when an update is available
      if (hasUpdate) {
        // The dot sits 1dp past the avatar's top-right corner, and its border in the panel
        // background colour separates it from the icon.
        Box(
          modifier = Modifier
            .size(10.dp)
            .align(Alignment.TopEnd)
            .offset(x = 1.dp, y = (-1).dp)
            .background(AcpHostUi.Settings.blueNotificationDot, CircleShape)
            .border(1.5.dp, JewelTheme.globalColors.panelBackground, CircleShape)
        )
      }
    }

    Spacer(Modifier.width(10.dp))

    Column(modifier = Modifier.weight(1f)) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f, fill = false) lets a long title shrink and ellipsize so the official badge
        // after it stays visible, without stretching short titles across the row.
        Text(
          text = agent.name + versionSuffix,
          fontWeight = if (isSelected) FontWeight.Bold else FontWeight.SemiBold,
          color = titleColor,
          modifier = Modifier.weight(1f, fill = false),
          overflow = TextOverflow.Ellipsis,
          maxLines = 1
        )

        if (agent.isOfficial) {
          Spacer(Modifier.width(6.dp))
          Text(
            text = AcpHostBundle.message("acp.registry.details.official"),
            color = JewelTheme.globalColors.text.info,
            fontSize = 10.sp,
            modifier = Modifier
              .border(1.dp, JewelTheme.globalColors.borders.normal, CircleShape)
              .padding(horizontal = 4.dp, vertical = 1.dp)
          )
        }
      }

      Text(
        text = agent.description ?: "",
        color = descriptionColor,
        fontSize = 11.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 2
      )
    }
  }
}
