package com.google.aiplugin.acp.config.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.aiplugin.acp.AcpHostBundle
import com.google.aiplugin.acp.config.AcpAgentConfig
import com.google.aiplugin.acp.config.AcpRegistryEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.styling.ButtonColors
import org.jetbrains.jewel.ui.component.styling.ButtonStyle
import org.jetbrains.jewel.ui.theme.defaultButtonStyle

// Install button painted in the accent colors; disabled colors, metrics and
// focus outline come from the theme's default button style.
@Composable
private fun installButton(
    installButtonBackground: Color,
    primaryContentColor: Color,
    onInstall: () -> Unit,
) {
    val style = ButtonStyle(
        ButtonColors(
            SolidColor(installButtonBackground),
            JewelTheme.defaultButtonStyle.colors.backgroundDisabled,
            SolidColor(installButtonBackground),
            SolidColor(installButtonBackground),
            SolidColor(installButtonBackground),
            primaryContentColor,
            JewelTheme.defaultButtonStyle.colors.contentDisabled,
            primaryContentColor,
            primaryContentColor,
            primaryContentColor,
            SolidColor(installButtonBackground),
            JewelTheme.defaultButtonStyle.colors.borderDisabled,
            SolidColor(installButtonBackground),
            SolidColor(installButtonBackground),
            SolidColor(installButtonBackground),
        ),
        JewelTheme.defaultButtonStyle.metrics,
        JewelTheme.defaultButtonStyle.focusOutlineAlignment,
    )
    DefaultButton(
        onClick = onInstall,
        modifier = Modifier.padding(start = 8.dp),
        style = style,
    ) {
        Text(AcpHostBundle.message("mcp.registry.download.near"))
    }
}

@Composable
private fun acpDetailsPanelUpdate(
    agent: AcpRegistryEntry,
    isInstalled: Boolean,
    onInstall: () -> Unit,
    onUninstall: () -> Unit,
    modifier: Modifier,
    isInstalling: Boolean,
    hasUpdate: Boolean,
    agentConfig: AcpAgentConfig?,
    onUpdateAgentConfig: ((AcpAgentConfig?, String?) -> Unit)?,
    onEditEnv: (() -> Unit)? = null,
    onEditArgs: (() -> Unit)? = null,
) {
    // Arguments are passed by position, so this order must match AcpDetailsPanel's parameters.
    // isInstalled, isInstalling and hasUpdate are all Boolean, so a reordering would still compile
    // but swap their meanings.
    AcpDetailsPanel(
        agent,
        isInstalled,
        onInstall,
        onUninstall,
        modifier,
        isInstalling,
        hasUpdate,
        agentConfig,
        onUpdateAgentConfig,
        onEditEnv,
        onEditArgs
    )
}

// Appends a row for the suggested key, moves focus to its value field and scrolls it into view.
private fun addEnvEntry(
    key: String,
    envEntries: SnapshotStateList<EnvRowState>,
    scope: CoroutineScope,
    nextId: MutableLongState,
    focusTarget: MutableState<FocusRequester?>,
    scrollState: ScrollState,
) {
    // Ids come from a counter that only ever increases here, so each new row gets an id no earlier
    // row had.
    val newId = nextId.longValue
    nextId.longValue = newId + 1
    val newEntry = EnvRowState(newId, key, key, "")
    envEntries.add(newEntry)
    focusTarget.value = newEntry.valueFocusRequester
    scope.launch {
        // The new row is appended last, so scrolling to the end of the range brings it into view.
        scrollState.animateScrollTo(scrollState.maxValue)
    }
}

@Composable
private fun envKeyPrefixLabel(key: String) {
    Text(
        text = "+ $key",
        fontSize = 11.sp,
    )
}

// Typing or pasting "KEY=VALUE" into a row whose value is still empty splits it into both fields.
private fun onEnvInputChanged(entry: EnvRowState, input: String) {
    // Splits only while the value is still empty, so a value already typed is never overwritten.
    // With limit 2, only the first '=' splits: "PATH=/a=b" gives key "PATH" and value "/a=b". Both
    // halves are trimmed, so " A = 1 " gives "A" and "1". Input without '=', or any input once the
    // value is set, is stored as the key exactly as typed, '=' included.
    if (input.contains('=') && entry.value.isEmpty()) {
        val parts = input.split('=', limit = 2)
        entry.key = parts[0].trim()
        entry.value = parts[1].trim()
    } else {
        entry.key = input
    }
}

private fun onEnvValueChanged(entry: EnvRowState, it: String) {
    entry.value = it
}

@Composable
private fun envKeyField(
    entry: EnvRowState,
    inner: @Composable () -> Unit
) {
    Box(contentAlignment = Alignment.TopStart) {
        // The placeholder is drawn under the input only while the key is empty.
        if (entry.key.isEmpty()) {
            Text(
                AcpHostBundle.message("acp.env.key.placeholder"),
                fontSize = 12.sp,
                color = JewelTheme.globalColors.text.disabled
            )
        }
        inner()
    }
}
