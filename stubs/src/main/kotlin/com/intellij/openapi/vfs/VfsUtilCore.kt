// Stand-in for the IDE platform's VFS walking helpers: VfsUtilCore, VirtualFileFilter, VirtualFileVisitor options.
package com.intellij.openapi.vfs

import com.intellij.openapi.roots.ContentIterator

fun interface VirtualFileFilter {
  fun accept(file: VirtualFile): Boolean
}

object VirtualFileVisitor {
  open class Option

  class LimitOption(val depth: Int) : Option()

  @JvmField val SKIP_ROOT = Option()

  @JvmStatic fun limit(depth: Int): Option = LimitOption(depth)
}

object VfsUtilCore {
  /** Visits [root]'s tree depth first; a folder the filter rejects is skipped whole; stops when the iterator says so. */
  @JvmStatic
  fun iterateChildrenRecursively(root: VirtualFile, filter: VirtualFileFilter?, iterator: ContentIterator, vararg options: VirtualFileVisitor.Option): Boolean {
    val limit = options.filterIsInstance<VirtualFileVisitor.LimitOption>().firstOrNull()?.depth ?: Int.MAX_VALUE
    fun visit(file: VirtualFile, depth: Int, skip: Boolean): Boolean {
      if (filter != null && !filter.accept(file)) return true
      if (!skip && !iterator.processFile(file)) return false
      if (file.isDirectory && depth < limit) for (child in file.children.orEmpty()) if (!visit(child, depth + 1, false)) return false
      return true
    }
    return visit(root, 0, VirtualFileVisitor.SKIP_ROOT in options)
  }
}
