package com.google.studiobot.agentsdk.utils

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.GlobalSearchScope

/** A search scope holding every file, in the project or not. */
class UniversalSearchScope(project: Project) : GlobalSearchScope(project) {
  override fun contains(file: VirtualFile): Boolean = true

  override val root: String? = null
}
