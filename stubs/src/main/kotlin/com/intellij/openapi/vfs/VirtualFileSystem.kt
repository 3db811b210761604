// Stand-in for the IDE platform's VirtualFileSystem base class.
package com.intellij.openapi.vfs

/** A file system: files by path, named by its URL protocol. */
abstract class VirtualFileSystem {
  abstract val protocol: String

  abstract fun findFileByPath(path: String): VirtualFile?

  abstract fun refreshAndFindFileByPath(path: String): VirtualFile?

  /** The file's path on disk; null when the file is not on the local disk. */
  open fun getNioPath(file: VirtualFile): java.nio.file.Path? = null
}
