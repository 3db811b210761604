// Stand-in for Android Studio's Fast Preview compiler: nothing is compiled; every request succeeds into an empty output folder.
package com.android.tools.idea.editors.fast

import com.android.tools.compile.fast.CompilationResult
import com.android.tools.idea.rendering.BuildTargetReference
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.psi.PsiFile

class FastPreviewManager private constructor(private val project: Project) {
  suspend fun compileRequest(file: PsiFile, buildTarget: BuildTargetReference): Pair<CompilationResult, String> =
    CompilationResult.Success to ProjectUtil.getProjectDataPath(project, "fast-preview").resolve(file.name).toString()

  companion object {
    @JvmStatic fun getInstance(project: Project) = FastPreviewManager(project)
  }
}
