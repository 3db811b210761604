// Stand-in for the IDE platform's chooser among several navigation targets: the first target is taken.
package com.intellij.codeInsight.navigation

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.ui.awt.RelativePoint

class PsiTargetNavigator<T : PsiElement>(private val targets: List<T>) {
  private var title: String? = null

  fun title(title: String?) = apply { this.title = title }

  fun navigate(point: RelativePoint?, title: String?, project: Project, processor: (T) -> Boolean): Boolean =
    targets.firstOrNull()?.let(processor) ?: false
}
