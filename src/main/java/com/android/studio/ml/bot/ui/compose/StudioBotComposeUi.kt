/*
 * Holds the chat timeline's fixed sizes and its theme-dependent colours. The colours are read
 * through composable getters so that they follow the current Jewel theme. The app's flags are also
 * exposed as a composition local.
 */
package com.android.studio.ml.bot.ui.compose

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.StudioBotFlags
import org.jetbrains.jewel.foundation.theme.JewelTheme

/** Sizes and colours of the chat's timeline. */
object StudioBotComposeUi {
  object Timeline {
    val maxWidth: Dp = 800.dp

    object QueryBox {
      val padding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)

      val borderColor: Color
        @Composable get() = JewelTheme.globalColors.borders.normal
    }

    object UserInputArea {
      val borderWidth: Dp = 1.dp

      val borderColor: Color
        @Composable get() = JewelTheme.globalColors.borders.normal

      val background: Color
        @Composable get() = JewelTheme.globalColors.toolwindowBackground
    }
  }
}

/**
 * A static local whose default value fetches the application flags service when no provider
 * supplies one.
 */
val LocalStudioBotFlags = staticCompositionLocalOf { StudioBotFlags.getInstance() }
