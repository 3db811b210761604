// Stand-in for the IDE platform's code analysis results: the stand-in IDE analyses no code, so a file has no highlights.
package com.intellij.codeInsight.daemon.impl

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project

class HighlightInfo(val description: String, val severity: String, val startOffset: Int)

object DaemonCodeAnalyzerImpl {
  @JvmStatic fun getHighlights(document: Document, minSeverity: String?, project: Project): List<HighlightInfo> = emptyList()
}
