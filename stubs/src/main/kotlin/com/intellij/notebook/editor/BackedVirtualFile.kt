// Stand-in for the IDE platform's BackedVirtualFile: a file backed by another, its origin.
package com.intellij.notebook.editor

import com.intellij.openapi.vfs.VirtualFile

interface BackedVirtualFile {
  fun getOriginFile(): VirtualFile?
}
