// Stand-in for Android Studio's Compose preview finder: the @Preview annotations written before a file's functions.
package com.android.tools.idea.compose.preview

import com.android.tools.preview.ComposePreviewElementInstance
import com.android.tools.preview.PreviewConfiguration
import com.android.tools.preview.PreviewDisplaySettings
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPsiElementPointer
import com.intellij.testFramework.LightVirtualFile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import org.jetbrains.kotlin.fileClasses.JvmFileClassUtil
import org.jetbrains.kotlin.idea.core.util.toPsiFile
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.uast.UMethod

private val PREVIEW = Regex("@Preview\\b(?:\\s*\\(([^)]*)\\))?")
private val ARGUMENT = Regex("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|([^,\\s)]+))")

/** One element per @Preview of [function], named by its `name` argument (else the function's), sized by widthDp/heightDp. */
private fun previewElements(function: KtNamedFunction): List<ComposePreviewElementInstance<SmartPsiElementPointer<PsiElement>>> {
  val file = function.containingFile
  val owner = function.parent?.fqName ?: JvmFileClassUtil.getFileClassInfoNoResolve(file).facadeClassFqName
  val pointer: SmartPsiElementPointer<PsiElement> = object : SmartPsiElementPointer<PsiElement> {
    override val element: PsiElement = function
  }
  return PREVIEW.findAll(function.annotationText).map { preview ->
    val args = ARGUMENT.findAll(preview.groupValues[1]).associate { it.groupValues[1] to it.groupValues[2].ifEmpty { it.groupValues[3] } }
    // Only the name, widthDp and heightDp arguments are read here, while Android Studio's previews
    // also take others, such as device and showBackground.
    ComposePreviewElementInstance(
      owner.child(function.name).asString(),
      PreviewDisplaySettings(args["name"] ?: function.name),
      PreviewConfiguration(args["widthDp"]?.toIntOrNull(), args["heightDp"]?.toIntOrNull()),
      pointer,
    )
  }.toList()
}

object AnnotationFilePreviewElementFinder {
  suspend fun findPreviewElements(project: Project, vFile: VirtualFile): Collection<ComposePreviewElementInstance<SmartPsiElementPointer<PsiElement>>> =
    (vFile.toPsiFile(project) as? KtFile)?.declarations.orEmpty().filterIsInstance<KtNamedFunction>().flatMap(::previewElements)
}

fun UMethod.getPreviewNodes(overrideGroupName: String?, recursive: Boolean): Flow<Any> = previewElements(sourcePsi).asFlow()

/** The preview's XML for the renderer, beside the file it comes from. */
class ComposeAdapterLightVirtualFile(name: String, content: String, val originFile: VirtualFile) : LightVirtualFile(name, null, content)
