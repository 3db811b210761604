package com.google.studiobot.datamodel.data

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.Serializable

/** Binary data attached to a query (an image, a file), kept in a file of the conversation's storage. */
@Serializable
data class Blob(val mimeType: String, val blobDataLocation: String, val path: String? = null) {
  fun blobBytes(): ByteArray = Files.readAllBytes(Path.of(blobDataLocation))
}

/** Stores blob data for a conversation. */
interface BlobFactory {
  fun create(data: ByteArray, mimeType: String, path: String? = null): Blob
}
