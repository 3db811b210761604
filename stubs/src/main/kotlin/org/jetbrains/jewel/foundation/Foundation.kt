// Stand-in for Jewel's foundation: the global colour set and stroke alignment.
package org.jetbrains.jewel.foundation

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

class Stroke {
  enum class Alignment { Inside, Center, Outside }
}

data class TextColors(val normal: Color, val info: Color, val disabled: Color, val error: Color, val warning: Color)

data class BorderColors(val normal: Color, val focused: Color, val disabled: Color)

data class OutlineColors(val focused: Color)

data class GlobalColors(
  val text: TextColors,
  val borders: BorderColors,
  val outlines: OutlineColors,
  val panelBackground: Color,
  val toolwindowBackground: Color,
)

private val lightColors =
  GlobalColors(
    text = TextColors(Color(0xFF1F2024), Color(0xFF696D78), Color(0xFFA3A7B2), Color(0xFFD33145), Color(0xFFB26A00)),
    borders = BorderColors(Color(0xFFC8CBD3), Color(0xFF3A73E8), Color(0xFFDDE0E6)),
    outlines = OutlineColors(Color(0xFF3A73E8)),
    panelBackground = Color(0xFFF5F6F8),
    toolwindowBackground = Color(0xFFFCFCFD),
  )

/**
 * Falls back to fixed light colours here, whereas Jewel's local has no default and throws when no
 * theme provides it.
 */
val LocalGlobalColors = staticCompositionLocalOf { lightColors }
