/*
 * Picks a file-type icon key for a PSI file from the MIME type that its extension maps to.
 */
package com.android.studio.ml.bot.ui.compose

import com.google.studiobot.datamodel.data.MimeType
import com.google.studiobot.datamodel.data.fromExtension
import com.google.studiobot.datamodel.data.isText
import com.intellij.psi.PsiFile
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/** The icon of [file]'s type, for chips and lists. */
fun getKeyedIconOrNull(file: PsiFile): IconKey? {
  // A file with no extension, or with one that maps to no MIME type, gets the generic icon.
  val type = file.virtualFile.extension?.let { MimeType.fromExtension(it) } ?: return AllIconsKeys.FileTypes.AnyType
  return when {
    type.value.startsWith("image/") -> AllIconsKeys.FileTypes.Image
    type.isText() -> AllIconsKeys.FileTypes.Text
    else -> AllIconsKeys.FileTypes.AnyType
  }
}
