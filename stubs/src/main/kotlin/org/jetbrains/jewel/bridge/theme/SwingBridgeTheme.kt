// Stand-in for Jewel's Swing bridge theme: the Compose theme that follows the IDE's look (here the stand-in's light colours).
package org.jetbrains.jewel.bridge.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalContentColor

@Composable
fun SwingBridgeTheme(content: @Composable () -> Unit) {
  CompositionLocalProvider(LocalContentColor provides JewelTheme.globalColors.text.normal, content = content)
}
