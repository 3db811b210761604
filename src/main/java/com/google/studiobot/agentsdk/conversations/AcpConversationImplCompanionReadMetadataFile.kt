/*
 * Reads and decodes metadata.json from a conversation directory, returning null when the file is
 * absent or cannot be decoded.
 */
package com.google.studiobot.agentsdk.conversations

import com.intellij.openapi.diagnostic.Logger
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readText
import kotlinx.coroutines.CoroutineScope

/** Reads conversation metadata from metadata.json. */
internal suspend fun CoroutineScope.readMetadataFile(
  directory: Path
): PersistedMetadata? {
  val metadataFile = directory.resolve("metadata.json")
  // A missing file returns null silently, while decode failures are logged.
  if (!Files.exists(metadataFile)) return null

  val metadataJson =
    try {
      AcpConversationImpl.json.decodeFromString(
        PersistedMetadata.serializer(),
        metadataFile.readText(),
      )
    } catch (e: Throwable) {
      // Any Throwable is caught here, including read errors and not only malformed JSON.
      Logger.getInstance(CoroutineScope::class.java)
        .error("Failed to decode conversation metadata for $directory", e)
      return null
    }
  return metadataJson
}
