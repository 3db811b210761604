package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.trajectory.PersistableStep
import com.google.studiobot.agentsdk.trajectory.ToolCallPayloadSerializer
import com.intellij.openapi.diagnostic.thisLogger
import java.nio.file.Path
import kotlin.io.path.writeText
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * Persists an imported conversation.
 *
 * The metadata and steps are decoded, legacy blobs are preprocessed against the conversation's
 * blobs directory, and the finalized steps and the metadata (as version 2) are written to the
 * conversation directory.
 *
 * @param metadataJson The serialized metadata of the conversation.
 * @param allTools The tools used to create the payload serializer.
 * @param agentConfiguration The agent configuration used to create the payload serializer.
 * @param stepsJson A JSON array containing the serialized steps of the conversation.
 * @param directory The path to the conversation directory.
 */
suspend fun CoroutineScope.persistImportedConversation(
  metadataJson: String,
  allTools: List<Tool<*>>,
  agentConfiguration: AgentConfiguration,
  stepsJson: String,
  directory: Path,
) {
  // Malformed metadata JSON throws here, before anything is written to the directory.
  val persistedMetadata = DefaultConversation.json.decodeFromString<PersistedMetadata>(metadataJson)
  // The source version is captured before the copy to version 2, because it selects the finalize
  // and conversion logic below.
  val sourceVersion = persistedMetadata.version
  // The persisted metadata is always written as version 2.
  val newMetadata = persistedMetadata.copy(version = 2)
  val payloadSerializer = ToolCallPayloadSerializer(allTools, agentConfiguration)
  // Input that parses but is not an array is rejected with IllegalArgumentException.
  val stepsJsonArray =
    DefaultConversation.json.parseToJsonElement(stepsJson) as? JsonArray
      ?: throw IllegalArgumentException("Steps are not a valid JSON array")
  // Preprocess legacy blobs against the conversation's blobs directory.
  val blobsDirPath = directory.resolve("blobs")
  val stepsJsonArrayWithBlobs =
    JsonArray(
      stepsJsonArray.map { step -> DefaultConversation.preprocessLegacyBlobs(step, blobsDirPath) }
    )
  // Undecodable steps are dropped, so the written step list can be shorter than the input; order
  // is kept.
  val steps =
    stepsJsonArrayWithBlobs
      .mapNotNull { jsonStep ->
          // Steps that fail to decode are logged and skipped.
          runCatching { DefaultConversation.json.decodeFromJsonElement<PersistableStep>(jsonStep) }
            .onFailure { thisLogger().warn("Failed to decode persistable step during import.", it) }
            .getOrNull()
      }
      // Finalize using the logic of the imported schema version.
      .map {
        // Every version other than 1, including unknown ones, is finalized with the V2 logic.
        DefaultConversation.finalizeIfNecessary(
          it,
          if (sourceVersion == 1) FINAL_STATE_LOGIC_V1 else FINAL_STATE_LOGIC_V2,
        )
      }
      // Convert the final state of V1 conversations to V2.
      .map { step ->
        if (sourceVersion == 1) {
          with(DefaultConversation) { step.convertFromV1FinalStateToV2() }
        } else {
          step
        }
      }
  // Steps are written before the metadata, so a failure while writing steps leaves no
  // metadata.json.
  DefaultConversation.writeSteps(directory, steps)
  directory.resolve("metadata.json").writeText(DefaultConversation.json.encodeToString(newMetadata))
}
