// Stand-in for the Kotlin plug-in's PSI: a .kt file's classes and functions found by a plain text scan, no syntax tree.
package org.jetbrains.kotlin.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import org.jetbrains.kotlin.name.FqName

class KtFile(project: Project, virtualFile: VirtualFile) : PsiFile(project, virtualFile) {
  val text: String
    get() = String(virtualFile.contentsToByteArray())

  val packageFqName: FqName
    get() = FqName(Regex("^\\s*package\\s+([\\w.]+)", RegexOption.MULTILINE).find(text)?.groupValues?.get(1).orEmpty())

  /** Classes, objects and functions in the order they appear; braces (also in strings) give the nesting. */
  val declarations: List<PsiElement>
    get() {
      val found = mutableListOf<PsiElement>()
      val open = ArrayDeque<Pair<KtClassOrObject, Int>>()
      var pending: KtClassOrObject? = null
      var depth = 0
      var last = 0
      for (m in TOKEN.findAll(text)) {
        val before = text.substring(last, m.range.first)
        last = m.range.last + 1
        when {
          m.value == "{" -> {
            depth++
            pending?.let { open.addLast(it to depth) }
            pending = null
          }
          m.value == "}" -> {
            if (open.lastOrNull()?.second == depth) open.removeLast()
            depth--
          }
          m.groups[1] != null -> pending = KtClassOrObject(this, m.groupValues[1], open.lastOrNull()?.first).also(found::add)
          else -> {
            pending = null
            found += KtNamedFunction(this, m.groupValues[2], open.lastOrNull()?.first, before)
          }
        }
      }
      return found
    }

  private companion object {
    val TOKEN = Regex("\\b(?:class|object|interface)\\s+(\\w+)|\\bfun\\s+(?:<[^>]*>\\s*)?(?:[\\w.]+\\.)?(\\w+)\\s*\\(|[{}]")
  }
}

abstract class KtDeclaration(private val file: KtFile, val name: String, override val parent: KtClassOrObject?) : PsiElement {
  override val isValid: Boolean
    get() = file.isValid
  override val containingFile: KtFile
    get() = file
  override val project: Project
    get() = file.project
}

class KtClassOrObject(file: KtFile, name: String, parent: KtClassOrObject?) : KtDeclaration(file, name, parent) {
  val fqName: FqName?
    get() = (parent?.fqName ?: containingFile.packageFqName).child(name)
}

/** A function with the text of the annotations written before it ([annotationText]). */
class KtNamedFunction(file: KtFile, name: String, parent: KtClassOrObject?, val annotationText: String) : KtDeclaration(file, name, parent)
