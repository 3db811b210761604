// Stand-in for the Kotlin plug-in's PsiElement.module: the module of the element's file.
package org.jetbrains.kotlin.idea.base.util

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.psi.PsiElement

val PsiElement.module: Module?
  get() = containingFile?.virtualFile?.let { ModuleUtilCore.findModuleForFile(it, project) }
