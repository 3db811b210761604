// Stand-in for the Android host's applyDiffToDocument: puts the edited text into the document.
package com.android.tools.idea.studiobot

import com.intellij.openapi.editor.Document

fun applyDiffToDocument(document: Document, after: String) {
  if (document.text != after) document.setText(after)
}
