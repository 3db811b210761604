// Stand-in for Jewel's Swing bridge: AWT colours as Compose colours.
package org.jetbrains.jewel.bridge

import androidx.compose.ui.graphics.Color

fun java.awt.Color.toComposeColor(): Color = Color(red, green, blue, alpha)

fun java.awt.Color?.toComposeColorOrUnspecified(): Color = this?.toComposeColor() ?: Color.Unspecified
