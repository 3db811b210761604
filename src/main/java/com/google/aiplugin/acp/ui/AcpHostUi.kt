package com.google.aiplugin.acp.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import org.jetbrains.jewel.foundation.GlobalColors
import org.jetbrains.jewel.foundation.theme.JewelTheme

/** Colours of the ACP settings page. */
object AcpHostUi {
    object Settings {
        val dividerAndBorderColor: Color = Color(0xFFDDE0E6)
        val installButtonBackground: Color = Color(0xFF2E8B3E)
        val blueNotificationDot: Color = Color(0xFF3A73E8)
    }

    /** The theme's colours with the focus outline in [color], for a button drawn in that colour. */
    @Composable
    fun overrideFocusColor(color: Color): GlobalColors =
        JewelTheme.globalColors.let { it.copy(borders = it.borders.copy(focused = color), outlines = it.outlines.copy(focused = color)) }
}
