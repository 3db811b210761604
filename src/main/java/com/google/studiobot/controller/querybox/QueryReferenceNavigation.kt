package com.google.studiobot.controller.querybox

import com.google.studiobot.agentsdk.utils.navigateToPath
import com.google.studiobot.ui.querybox.CodeSnippetReference
import com.google.studiobot.ui.querybox.FileReference
import com.google.studiobot.ui.querybox.QueryReference
import com.intellij.openapi.project.Project

/** Navigates to the reference location in the Studio's Editor. */
fun QueryReference.navigate(project: Project) {
  when (category) {
    QueryReference.Category.FILES,
    QueryReference.Category.FOLDERS -> {
      if (this is FileReference) {
        // Navigates by the full path. Other reference types fall back to detailedName.
        navigateToPath(project, path.toString())
      } else { // Just in case it's not a [FileReference]
        navigateToPath(project, detailedName)
      }
    }
    QueryReference.Category.CODE,
    QueryReference.Category.PREVIEW,
    QueryReference.Category.SUGGESTIONS ->
      navigateToPath(project, "file://symbol://$shortName")
    QueryReference.Category.CODE_SNIPPET -> {
      if (this is CodeSnippetReference) {
        navigateToPath(project, path, startLine + 1) // Convert to a one-based line number.
      } else { // Just in case it's not a [CodeSnippetReference].
        navigateToPath(project, detailedName)
      }
    }
    else -> Unit
  }
}
