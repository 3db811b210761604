// Stand-in for the IDE platform's PsiTreeUtil: walks an element's parents.
package com.intellij.psi.util

import com.intellij.psi.PsiElement

object PsiTreeUtil {
  @JvmStatic
  fun <T : PsiElement> getParentOfType(element: PsiElement?, type: Class<T>): T? =
    generateSequence(element?.parent) { it.parent }.filterIsInstance(type).firstOrNull()
}
