package com.google.aiplugin.acp.config.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import com.google.aiplugin.acp.AcpHostBundle
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.styling.ButtonColors
import org.jetbrains.jewel.ui.component.styling.ButtonStyle
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.theme.defaultButtonStyle

@Composable
private fun InstalledStatusRow(primaryContentColor: Color) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(AcpHostBundle.message("acp.registry.status.installed"))
        Spacer(Modifier.width(8.dp))
        // Half alpha keeps the separator fainter than the label and chevron.
        Divider(
            orientation = Orientation.Vertical,
            modifier = Modifier.height(16.dp),
            color = primaryContentColor.copy(alpha = 0.5f)
        )
        Spacer(Modifier.width(8.dp))
        // The description is null because the icon is decorative and the text beside it carries
        // the meaning.
        Icon(
            AllIconsKeys.General.ChevronDown,
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            colorFilter = ColorFilter.tint(primaryContentColor)
        )
    }
}

// Read/write access to the installed dropdown's visibility state.
private var MutableState<Boolean>.isInstalledDropdownOpen: Boolean
    get() = value
    set(value) { this.value = value }

/**
 * Same layout as InstalledStatusRow with only the label changed; keep spacing, divider and icon in
 * step between the two.
 */
@Composable
private fun UpdateStatusRow(primaryContentColor: Color) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(AcpHostBundle.message("acp.settings.button.update"))
        Spacer(Modifier.width(8.dp))
        Divider(
            orientation = Orientation.Vertical,
            modifier = Modifier.height(16.dp),
            color = primaryContentColor.copy(alpha = 0.5f)
        )
        Spacer(Modifier.width(8.dp))
        Icon(
            AllIconsKeys.General.ChevronDown,
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            colorFilter = ColorFilter.tint(primaryContentColor)
        )
    }
}

@Composable
private fun InstalledDropdownButton(
    showInstalledDropdown: MutableState<Boolean>,
    installedColor: androidx.compose.ui.graphics.Color,
    primaryContentColor: androidx.compose.ui.graphics.Color
) {
    // Keyed on the state object, so the same click lambda survives recompositions and is rebuilt
    // only when a different state is passed in. This button only ever sets the flag to true and
    // never closes the dropdown.
    val onClickAction = remember(showInstalledDropdown) { 
        { showInstalledDropdown.isInstalledDropdownOpen = true }
    }

    // Normal, focused, pressed and hovered all use installedColor, so the button keeps one look
    // under interaction. The disabled colours, metrics and focus outline come from the theme's
    // default button, so its size matches other default buttons.
    DefaultButton(
        modifier = Modifier.padding(start = 8.dp),
        onClick = onClickAction,
        style = ButtonStyle(
            colors = ButtonColors(
                background = SolidColor(installedColor),
                backgroundDisabled = JewelTheme.defaultButtonStyle.colors.backgroundDisabled,
                backgroundFocused = SolidColor(installedColor),
                backgroundPressed = SolidColor(installedColor),
                backgroundHovered = SolidColor(installedColor),

                content = primaryContentColor,
                contentDisabled = JewelTheme.defaultButtonStyle.colors.contentDisabled,
                contentFocused = primaryContentColor,
                contentPressed = primaryContentColor,
                contentHovered = primaryContentColor,

                border = SolidColor(installedColor),
                borderDisabled = JewelTheme.defaultButtonStyle.colors.borderDisabled,
                borderFocused = SolidColor(installedColor),
                borderPressed = SolidColor(installedColor),
                borderHovered = SolidColor(installedColor)
            ),
            metrics = JewelTheme.defaultButtonStyle.metrics,
            focusOutlineAlignment = JewelTheme.defaultButtonStyle.focusOutlineAlignment
        ),
    ) {
        // The row gets primaryContentColor directly, so its divider and chevron tint match the
        // button's content colour in every enabled state.
        InstalledStatusRow(primaryContentColor = primaryContentColor)
    }
}
