// Stand-in for the IDE platform's file types: FileType, plain text, and the type of a file by its extension (plugin.xml `fileType`).
package com.intellij.openapi.fileTypes

import com.intellij.openapi.extensions.ExtensionRegistry
import javax.swing.Icon

interface FileType {
  fun getName(): String

  fun getDescription(): String

  fun getDefaultExtension(): String

  fun getIcon(): Icon?

  fun isBinary(): Boolean
}

object PlainTextFileType : FileType {
  override fun getName() = "PLAIN_TEXT"

  override fun getDescription() = "Plain text"

  override fun getDefaultExtension() = "txt"

  override fun getIcon(): Icon? = null

  override fun isBinary() = false
}

/** The type registered for [extension] (`<fileType extensions="a;b">`), else plain text. */
internal fun fileTypeOf(extension: String?): FileType =
  ExtensionRegistry.beans("com.intellij.fileType")
    .firstOrNull { bean -> extension != null && bean.attributes["extensions"].orEmpty().split(';').contains(extension) }
    ?.instance() as? FileType ?: PlainTextFileType
