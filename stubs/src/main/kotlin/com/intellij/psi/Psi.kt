// Stand-in for the IDE platform's PSI: a file's PsiFile is its document, with no syntax tree.
package com.intellij.psi

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface PsiElement {
  val containingFile: PsiFile?
}

class FileViewProvider(val virtualFile: VirtualFile) {
  val document: Document?
    get() = FileDocumentManager.getInstance().getDocument(virtualFile)
}

class PsiFile(val project: Project, val virtualFile: VirtualFile) : PsiElement {
  val viewProvider = FileViewProvider(virtualFile)
  override val containingFile: PsiFile
    get() = this
}

class PsiManager(private val project: Project) {
  fun findFile(file: VirtualFile): PsiFile? = if (file.isDirectory || !file.isValid) null else PsiFile(project, file)

  companion object {
    @JvmStatic fun getInstance(project: Project) = PsiManager(project)
  }
}
