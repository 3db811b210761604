// Stand-in for the IDE's adtui Compose colour lookup: a named palette colour of the current theme, else the given fallback.
package com.android.tools.adtui.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import org.jetbrains.jewel.foundation.theme.JewelTheme

/** The dark colour in a dark theme, else the light one (the stand-in has no palette to look [darkPaletteKey]/[lightPaletteKey] up in). */
@Composable
fun rememberColor(key: String, darkPaletteKey: String?, darkColor: Color, lightPaletteKey: String?, lightColor: Color): Color =
  if (JewelTheme.isDark) darkColor else lightColor
