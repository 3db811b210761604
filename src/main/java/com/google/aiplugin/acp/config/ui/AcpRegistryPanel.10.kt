package com.google.aiplugin.acp.config.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.aiplugin.acp.AcpHostBundle
import com.intellij.ide.BrowserUtil
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.Text

/**
 * Row showing a semi-bold "label: " followed by its value
 */
@Composable
private fun MetadataItem(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The separator and trailing space are part of the label text, so no spacer is needed
        // between the two Text items.
        Text(
            text = "$label: ",
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = value,
            fontSize = 12.sp,
        )
    }
}

/**
 * Panel explaining what ACP is, with a link to learn more
 */
@Composable
private fun WhatIsAcpPanel(modifier: Modifier = Modifier) {
    // Padding comes before verticalScroll, so the 24 dp inset stays fixed around the scroll
    // viewport and long text scrolls inside it.
    Column(
        modifier =
            modifier
                .padding(24.dp)
                .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = AcpHostBundle.message("acp.registry.what.is.acp"),
            modifier = Modifier.padding(bottom = 12.dp),
            style =
                TextStyle(
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                ),
        )

        Text(
            text = AcpHostBundle.message("acp.registry.acp.description"),
            modifier = Modifier.padding(bottom = 16.dp),
            style =
                TextStyle(
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                ),
        )

        val learnMoreUrl = "https://agentclientprotocol.com"
        // The arrow is added outside the bundle lookup, so every locale shows it after the
        // translated text.
        val learnMoreText = AcpHostBundle.message("acp.registry.learn.more") + " ↗"

        // The external page opens only when the link is clicked.
        Link(
            text = learnMoreText,
            onClick = { BrowserUtil.browse(learnMoreUrl) },
        )
    }
}
