// Stand-in for the IDE platform's search scopes.
package com.intellij.psi.search

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

abstract class GlobalSearchScope(val project: Project?) {
  abstract fun contains(file: VirtualFile): Boolean
}
