// Stand-in for the IDE platform's BrowserUtil: prints the address, and opens it when the desktop can.
package com.intellij.ide

import java.awt.Desktop
import java.net.URI

object BrowserUtil {
  @JvmStatic
  fun browse(url: String) {
    System.err.println("BROWSE $url")
    runCatching { if (Desktop.isDesktopSupported()) Desktop.getDesktop().browse(URI(url)) }
  }
}
