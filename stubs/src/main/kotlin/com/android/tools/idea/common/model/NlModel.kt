// Stand-in for Android Studio's layout model: the rendered file with its build target and configuration.
package com.android.tools.idea.common.model

import com.android.tools.configurations.Configuration
import com.android.tools.idea.rendering.BuildTargetReference
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile

class NlModel private constructor(val buildTarget: BuildTargetReference, val file: PsiFile, val configuration: Configuration) {
  class Builder(private val parent: Disposable, private val buildTarget: BuildTargetReference, private val file: VirtualFile, private val configuration: Configuration) {
    private var xmlProvider: (Project, VirtualFile) -> PsiFile = ::getDefaultFile

    /**
     * The registrar is ignored and the builder is returned unchanged, unlike Android Studio's
     * builder, which keeps it to register the model's components.
     */
    fun withComponentRegistrar(registrar: Any) = this

    fun withXmlProvider(provider: (Project, VirtualFile) -> PsiFile) = apply { xmlProvider = provider }

    fun build() = NlModel(buildTarget, xmlProvider(buildTarget.module.project, file), configuration)
  }

  companion object {
    @JvmStatic fun getDefaultFile(project: Project, file: VirtualFile) = PsiFile(project, file)
  }
}
