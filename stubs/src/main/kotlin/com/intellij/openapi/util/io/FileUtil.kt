// Stand-in for the IDE platform's FileUtil: path separators.
package com.intellij.openapi.util.io

import java.io.File

object FileUtil {
  @JvmStatic fun toSystemIndependentName(path: String): String = path.replace('\\', '/')

  @JvmStatic fun toSystemDependentName(path: String): String = path.replace('/', File.separatorChar).replace('\\', File.separatorChar)
}
