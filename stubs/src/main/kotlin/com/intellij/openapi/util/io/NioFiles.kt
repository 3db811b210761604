// Stand-in for the IDE platform's NioFiles helpers.
package com.intellij.openapi.util.io

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path

object NioFiles {
  /** Deletes [path] and, when it is a real directory (not a link), everything below it. */
  @JvmStatic
  fun deleteRecursively(path: Path) {
    if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) Files.list(path).use { s -> s.toList().forEach { deleteRecursively(it) } }
    Files.deleteIfExists(path)
  }
}
