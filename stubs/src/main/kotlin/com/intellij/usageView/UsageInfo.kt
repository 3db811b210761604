// Stand-in for the IDE platform's UsageInfo: a match at a range of a file.
package com.intellij.usageView

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile

class UsageInfo(val file: PsiFile?, val startOffset: Int, val endOffset: Int) {
  class Segment(val startOffset: Int, val endOffset: Int)

  class SmartPsiFileRange(val element: PsiFile?, val range: Segment?)

  val virtualFile: VirtualFile?
    get() = file?.virtualFile

  val psiFileRange: SmartPsiFileRange?
    get() = SmartPsiFileRange(file, Segment(startOffset, endOffset))

  val navigationOffset: Int
    get() = startOffset
}
