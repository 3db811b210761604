package com.google.studiobot.datamodel.data

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** A MIME type, as the file's extension gives it. */
data class MimeType(val value: String) {
  companion object {
    internal val BY_EXTENSION =
      mapOf(
        "kt" to ("text/x-kotlin" to "kotlin"), "kts" to ("text/x-kotlin" to "kotlin"), "java" to ("text/x-java" to "java"),
        "xml" to ("application/xml" to "xml"), "json" to ("application/json" to "json"), "md" to ("text/markdown" to "markdown"),
        "gradle" to ("text/x-groovy" to "groovy"), "py" to ("text/x-python" to "python"), "js" to ("text/javascript" to "javascript"),
        "ts" to ("text/typescript" to "typescript"), "txt" to ("text/plain" to ""), "html" to ("text/html" to "html"),
      )
  }
}

fun MimeType.Companion.fromExtension(extension: String): MimeType? = BY_EXTENSION[extension.lowercase()]?.let { MimeType(it.first) }

fun MimeType.Companion.forVirtualFile(project: Project, file: VirtualFile): MimeType? = file.extension?.let { fromExtension(it) }

/** The language name of a Markdown code block of this type, or "". */
fun MimeType.markdownLanguageName(): String = MimeType.BY_EXTENSION.values.firstOrNull { it.first == value }?.second.orEmpty()
