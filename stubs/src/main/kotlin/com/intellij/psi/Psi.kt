// Stand-in for the IDE platform's PSI: a file's PSI is the file and its document, with no syntax tree.
package com.intellij.psi

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable

interface PsiElement {
  val isValid: Boolean
  val containingFile: PsiFile?
  val project: Project
  val parent: PsiElement?
    get() = null
}

/** A pointer that survives changes of the file; the stand-in holds the element itself. */
interface SmartPsiElementPointer<E : PsiElement> {
  val element: E?
}

/** The elements under [root], the root first; [filter] keeps those of one class. */
class SyntaxTraverser<T> private constructor(private val elements: List<T>) : Iterable<T> {
  override fun iterator() = elements.iterator()

  fun <U> filter(type: Class<U>): SyntaxTraverser<U> = SyntaxTraverser(elements.filterIsInstance(type))

  companion object {
    @JvmStatic
    fun psiTraverser(root: PsiElement): SyntaxTraverser<PsiElement> =
      SyntaxTraverser(listOf(root) + ((root as? org.jetbrains.kotlin.psi.KtFile)?.declarations.orEmpty()))
  }
}

class FileViewProvider(val virtualFile: VirtualFile) {
  val document: Document?
    get() = FileDocumentManager.getInstance().getDocument(virtualFile)
}

open class PsiFile(override val project: Project, val virtualFile: VirtualFile) : PsiElement, Navigatable {
  /** A file's user data is its virtual file's. */
  fun <T> getUserData(key: com.intellij.openapi.util.Key<T>): T? = virtualFile.getUserData(key)

  fun <T> putUserData(key: com.intellij.openapi.util.Key<T>, value: T?) = virtualFile.putUserData(key, value)

  val viewProvider = FileViewProvider(virtualFile)

  val name: String
    get() = virtualFile.name

  override val isValid: Boolean
    get() = virtualFile.isValid

  override val containingFile: PsiFile
    get() = this

  override fun navigate(requestFocus: Boolean) = OpenFileDescriptor(project, virtualFile).navigate(requestFocus)

  override fun equals(other: Any?) = other is PsiFile && other.virtualFile == virtualFile

  override fun hashCode() = virtualFile.hashCode()
}

class PsiManager private constructor(private val project: Project) {
  fun findFile(file: VirtualFile): PsiFile? = if (file.isDirectory || !file.isValid) null else PsiFile(project, file)

  companion object {
    @JvmStatic fun getInstance(project: Project): PsiManager = PsiManager(project)
  }
}
