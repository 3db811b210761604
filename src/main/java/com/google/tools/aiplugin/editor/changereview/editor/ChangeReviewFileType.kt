/*
 * Describes the text (not binary) `.changereview` file type under the name ChangeReview, with no
 * icon of its own; its description is the bundle's tab-title message.
 */
package com.google.tools.aiplugin.editor.changereview.editor

import com.google.tools.aiplugin.editor.changereview.ChangeReviewBundle
import com.intellij.openapi.fileTypes.FileType
import javax.swing.Icon

/** The `.changereview` files: a review session's saved state, opened in [ChangeReviewFileEditor]. */
object ChangeReviewFileType : FileType {
  override fun getName() = "ChangeReview"

  override fun getDescription() = ChangeReviewBundle.message("change.review.file.tab.title")

  override fun getDefaultExtension() = "changereview"

  override fun getIcon(): Icon? = null

  override fun isBinary() = false
}
