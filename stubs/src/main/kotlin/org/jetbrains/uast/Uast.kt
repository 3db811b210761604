// Stand-in for the IDE platform's UAST: a Kotlin function converts to a UMethod over it.
package org.jetbrains.uast

import com.intellij.psi.PsiElement
import org.jetbrains.kotlin.psi.KtNamedFunction

interface UElement {
  val sourcePsi: PsiElement?
}

class UMethod(override val sourcePsi: KtNamedFunction) : UElement

inline fun <reified T : UElement> PsiElement?.toUElementOfType(): T? = (this as? KtNamedFunction)?.let(::UMethod) as? T
