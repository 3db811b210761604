// Stand-in for the IDE platform's OS-agnostic path helpers: `~` expansion and absolute paths of either OS.
package com.intellij.openapi.util.io

object OSAgnosticPathUtil {
  @JvmStatic
  fun expandUserHome(path: String): String =
    if (path == "~" || path.startsWith("~/")) System.getProperty("user.home") + path.substring(1) else path

  @JvmStatic
  fun isAbsolute(path: String): Boolean = path.startsWith("/") || path.startsWith("\\\\") || Regex("^[A-Za-z]:[/\\\\]").containsMatchIn(path)
}
