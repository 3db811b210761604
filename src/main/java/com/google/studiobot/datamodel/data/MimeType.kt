package com.google.studiobot.datamodel.data

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** A media type such as `image/png`. */
data class MimeType(val value: String) {
  override fun toString() = value

  companion object {
    /** By extension: the type, and the language name of a Markdown code block of it. */
    internal val BY_EXTENSION =
      mapOf(
        "png" to ("image/png" to ""), "jpg" to ("image/jpeg" to ""), "jpeg" to ("image/jpeg" to ""), "gif" to ("image/gif" to ""),
        "webp" to ("image/webp" to ""), "bmp" to ("image/bmp" to ""), "svg" to ("image/svg+xml" to "xml"), "txt" to ("text/plain" to ""),
        "md" to ("text/markdown" to "markdown"), "html" to ("text/html" to "html"), "css" to ("text/css" to "css"), "csv" to ("text/csv" to ""),
        "kt" to ("text/x-kotlin" to "kotlin"), "kts" to ("text/x-kotlin" to "kotlin"), "java" to ("text/x-java" to "java"),
        "gradle" to ("text/x-groovy" to "groovy"), "xml" to ("application/xml" to "xml"), "json" to ("application/json" to "json"),
        "yaml" to ("application/yaml" to "yaml"), "yml" to ("application/yaml" to "yaml"), "properties" to ("text/x-java-properties" to "properties"),
        "toml" to ("application/toml" to "toml"), "pdf" to ("application/pdf" to ""), "py" to ("text/x-python" to "python"),
        "js" to ("text/javascript" to "javascript"), "ts" to ("text/typescript" to "typescript"),
      )
  }
}

private val TEXT_APPLICATION_TYPES = setOf("application/xml", "application/json", "application/yaml", "application/toml")

/** The type of files with [extension] (case ignored), or null when it is not known. */
fun MimeType.Companion.fromExtension(extension: String): MimeType? = BY_EXTENSION[extension.lowercase()]?.let { MimeType(it.first) }

fun MimeType.Companion.forVirtualFile(project: Project, file: VirtualFile): MimeType? = file.extension?.let { fromExtension(it) }

fun MimeType.isText(): Boolean = value.startsWith("text/") || value in TEXT_APPLICATION_TYPES

/** The language name of a Markdown code block of this type, or "". */
fun MimeType.markdownLanguageName(): String = MimeType.BY_EXTENSION.values.firstOrNull { it.first == value }?.second.orEmpty()
