// Stand-in for the IDE platform's EditorTabTitleProvider: the title (and tooltip) of a file's editor tab.
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface EditorTabTitleProvider {
  fun getEditorTabTitle(project: Project, file: VirtualFile): String?

  fun getEditorTabTooltipText(project: Project, virtualFile: VirtualFile): String? = null

  companion object {
    val EP_NAME = ExtensionPointName<EditorTabTitleProvider>("com.intellij.editorTabTitleProvider")
  }
}
