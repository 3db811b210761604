// Stand-in for the IDE platform's FileUtil path helpers.
package com.intellij.openapi.util.io

import java.io.File

object FileUtil {
  @JvmStatic fun toSystemIndependentName(path: String): String = path.replace('\\', '/')

  @JvmStatic fun toSystemDependentName(path: String): String = path.replace('/', File.separatorChar).replace('\\', File.separatorChar)

  /** Whether [ancestor] is [file] or a folder above it ([strict]: not [file] itself). */
  @JvmStatic
  fun isAncestor(ancestor: java.io.File, file: java.io.File, strict: Boolean): Boolean = isAncestor(ancestor.path, file.path, strict)

  fun isAncestor(ancestor: String, file: String, strict: Boolean): Boolean {
    val a = toSystemIndependentName(ancestor).trimEnd('/')
    val f = toSystemIndependentName(file).trimEnd('/')
    return if (f == a) !strict else f.startsWith("$a/")
  }
}
