/*
 * Hosts a Compose settings page inside a Swing ComposePanel for the ACP servers configurable. The
 * page draws a row of tab buttons and, below it, either a raw text editor for acp.json or the
 * shared registry panel. Every value it shows is read from the configurable, and every edit,
 * install, uninstall or tab switch is handed back to it, so the page keeps no state of its own.
 */
package com.google.aiplugin.acp.config

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposePanel
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.google.aiplugin.acp.config.AcpServersConfigurable.Tab
import com.google.aiplugin.acp.config.ui.AcpRegistryPanel
import java.awt.Dimension
import javax.swing.JComponent
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text

internal fun createAcpServersPanel(configurable: AcpServersConfigurable): JComponent =
    ComposePanel().apply {
        preferredSize = Dimension(760, 620)
        setContent { AcpServersPage(configurable) }
    }

/** The page: Installed and Marketplace show the registry panel, JSON the text of acp.json. */
@Composable
internal fun AcpServersPage(page: AcpServersConfigurable) {
    Column(Modifier.fillMaxSize().background(JewelTheme.globalColors.panelBackground)) {
        Row(Modifier.padding(8.dp)) {
            for (tab in Tab.entries) {
                val label = when (tab) { Tab.INSTALLED -> "Installed"; Tab.MARKETPLACE -> "Marketplace"; Tab.JSON -> "acp.json" }
                // The active tab is drawn as a filled button whose click does nothing; only the
                // outlined buttons of the other tabs change page.selectedTab.
                if (page.selectedTab == tab) DefaultButton(onClick = {}) { Text(label) }
                else OutlinedButton(onClick = { page.selectedTab = tab }) { Text(label) }
                Spacer(Modifier.width(6.dp))
            }
        }
        // Installed and Marketplace share one registry panel and differ only in the
        // showOnlyInstalled flag passed below.
        if (page.selectedTab == Tab.JSON) {
            // The field shows page.jsonText and sends each keystroke to page.onJsonEdited, so the
            // text changes only if that method updates jsonText.
            BasicTextField(
                value = page.jsonText,
                onValueChange = page::onJsonEdited,
                modifier = Modifier.fillMaxSize().padding(8.dp).border(1.dp, JewelTheme.globalColors.borders.normal).padding(8.dp),
                textStyle = TextStyle(color = JewelTheme.globalColors.text.normal),
            )
        } else {
            // The panel's actions to add an agent by JSON or to browse the marketplace just switch
            // tabs here.
            AcpRegistryPanel(
                isInstalled = { it in page.currentConfig.agentServers },
                onInstall = page::install,
                onUninstall = page::uninstall,
                isVisible = true,
                isInstalling = { it in page.installingAgentIds },
                onUpdateAgentConfig = page::updateAgentConfig,
                onAddViaJson = { page.selectedTab = Tab.JSON },
                onGoToMarketplace = { page.selectedTab = Tab.MARKETPLACE },
                localConfig = page.currentConfig,
                showOnlyInstalled = page.selectedTab == Tab.INSTALLED,
            )
        }
    }
}
