// Stand-in for the IDE platform's SystemInfo: the operating system.
package com.intellij.openapi.util

object SystemInfo {
  @JvmField val isWindows: Boolean = System.getProperty("os.name").startsWith("Windows")
}
