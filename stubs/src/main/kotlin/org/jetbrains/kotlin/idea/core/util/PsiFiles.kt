// Stand-in for the Kotlin plug-in's toPsiFile: a .kt file's PSI is a KtFile.
package org.jetbrains.kotlin.idea.core.util

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import org.jetbrains.kotlin.psi.KtFile

fun VirtualFile.toPsiFile(project: Project): PsiFile? =
  when {
    isDirectory || !isValid -> null
    extension == "kt" -> KtFile(project, this)
    else -> PsiFile(project, this)
  }
