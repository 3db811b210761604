package com.google.aiplugin.acp.config.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.aiplugin.acp.config.AcpRegistryEntry
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

// Error box shown in the registry list, with a button that reruns the current search.
@Composable
private fun RegistryErrorItem(triggerSearch: (String, Boolean) -> Unit, registrySearchQuery: MutableState<String>, registryErrorMessage: MutableState<String>) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(JewelTheme.globalColors.text.error.copy(alpha = 0.08f))
            .border(1.dp, JewelTheme.globalColors.text.error.copy(alpha = 0.5f))
            .padding(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon is decorative; the text beside it carries the message.
            Icon(AllIconsKeys.General.Warning, contentDescription = null, modifier = Modifier.size(14.dp))
            Spacer(Modifier.width(6.dp))
            // The !! throws if registryErrorMessageValue returns null, so this item must be
            // composed only while an error message is set. Weight 1f lets the text take the
            // leftover width and keeps the button at the right edge.
            Text(registryErrorMessageValue(registryErrorMessage)!!, modifier = Modifier.weight(1f), color = JewelTheme.globalColors.text.error, fontSize = 11.sp)
            // The query is read when Retry is clicked, so it reruns whatever the search field
            // holds then.
            OutlinedButton(
                onClick = { triggerSearch(registrySearchQueryValue(registrySearchQuery), true) },
                content = { Text("Retry", fontSize = 11.sp) }
            )
        }
    }
    Spacer(Modifier.height(4.dp))
}

private fun registryEntryKey(e: AcpRegistryEntry): Any = e.id
