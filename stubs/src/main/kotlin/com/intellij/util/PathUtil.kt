// Stand-in for the IDE platform's com.intellij.util.PathUtil: path string helpers.
package com.intellij.util

object PathUtil {
  /** The last name of a '/'- or '\'-separated path. */
  @JvmStatic fun getFileName(path: String): String = path.trimEnd('/', '\\').substringAfterLast('/').substringAfterLast('\\')
}
