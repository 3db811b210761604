package com.google.studiobot.datamodel.data

/** A media type such as `image/png`. */
data class MimeType(val value: String) {
  override fun toString() = value

  companion object
}

private val BY_EXTENSION =
  mapOf(
    "png" to "image/png", "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "gif" to "image/gif", "webp" to "image/webp",
    "bmp" to "image/bmp", "svg" to "image/svg+xml", "txt" to "text/plain", "md" to "text/markdown", "html" to "text/html",
    "css" to "text/css", "csv" to "text/csv", "kt" to "text/x-kotlin", "kts" to "text/x-kotlin", "java" to "text/x-java",
    "gradle" to "text/x-groovy", "xml" to "application/xml", "json" to "application/json", "yaml" to "application/yaml",
    "yml" to "application/yaml", "properties" to "text/x-java-properties", "toml" to "application/toml", "pdf" to "application/pdf",
  )

private val TEXT_APPLICATION_TYPES = setOf("application/xml", "application/json", "application/yaml", "application/toml")

/** The type of files with [extension] (case ignored), or null when it is not known. */
fun MimeType.Companion.fromExtension(extension: String): MimeType? = BY_EXTENSION[extension.lowercase()]?.let { MimeType(it) }

fun MimeType.isText(): Boolean = value.startsWith("text/") || value in TEXT_APPLICATION_TYPES
