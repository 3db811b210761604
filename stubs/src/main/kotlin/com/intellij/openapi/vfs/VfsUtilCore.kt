// Stand-in for the IDE platform's VFS walking options: VirtualFileFilter, VirtualFileVisitor.
package com.intellij.openapi.vfs

fun interface VirtualFileFilter {
  fun accept(file: VirtualFile): Boolean
}

object VirtualFileVisitor {
  open class Option

  class LimitOption(val depth: Int) : Option()

  @JvmField val SKIP_ROOT = Option()

  @JvmStatic fun limit(depth: Int): Option = LimitOption(depth)
}
