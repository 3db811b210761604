package com.google.aiplugin.acp.config.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.ui.unit.sp
import com.agentclientprotocol.model.AuthMethod
import com.google.aiplugin.acp.config.AcpAgentConfig
import com.google.aiplugin.acp.config.AcpRegistryEntry
import com.google.aiplugin.acp.config.withAuthMethod
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Text

// Lists the agent's authentication methods; choosing one stores it in the agent config,
// closes the dropdown and clears the previous sign-in result.
@Composable
private fun AuthMethodDropdownItems(
    onUpdateAgentConfig: (agentId: String, config: AcpAgentConfig) -> Unit,
    agent: AcpRegistryEntry,
    agentConfig: AcpAgentConfig,
    showMethodDropdown: MutableState<Boolean>,
    signInResult: MutableState<String?>,
    isSignInError: MutableState<Boolean>,
    availableAuthMethods: MutableState<List<AuthMethod>>
) {
    // Fixed width, so long method names wrap inside the rows.
    Column(
        modifier = Modifier
            .background(JewelTheme.globalColors.panelBackground)
            .border(1.dp, JewelTheme.globalColors.borders.normal, RoundedCornerShape(4.dp))
            .width(260.dp)
            .padding(vertical = 4.dp)
    ) {
        // Reading the state here recomposes the menu when the list changes; an empty list leaves
        // just the bordered box.
        for (m in availableAuthMethods.value) {
            Row(
                modifier = Modifier.fillMaxWidth()
                    .clickable {
                        // The choice is stored only through the callback, keyed by agent id; this
                        // item keeps no copy of the updated config.
                        onUpdateAgentConfig(agent.id, withAuthMethod(agentConfig, m.id))
                        showMethodDropdown.value = false
                        // Drop the previous sign-in message and error flag, since they describe an
                        // attempt made before this method was chosen.
                        signInResult.value = null
                        isSignInError.value = false
                    }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                verticalAlignment = Alignment.Top
            ) {
                Text(m.name, fontSize = 11.sp)
            }
        }
    }
}
