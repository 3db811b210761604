// Stand-in for Jewel's bridge from the IDE's Swing icons to icon keys.
package org.jetbrains.jewel.bridge.icon

import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.icon.IntelliJIconKey

/** The key carries the Swing icon's name; the stand-in Icon draws a placeholder for it. */
fun IntelliJIconKey.Companion.fromPlatformIcon(icon: javax.swing.Icon): IconKey = IntelliJIconKey(icon.toString())
