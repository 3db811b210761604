// Stand-in for the IDE platform's VirtualFileSystem base class.
package com.intellij.openapi.vfs

abstract class VirtualFileSystem {
  abstract fun findFileByPath(path: String): VirtualFile?

  abstract fun refreshAndFindFileByPath(path: String): VirtualFile?
}
