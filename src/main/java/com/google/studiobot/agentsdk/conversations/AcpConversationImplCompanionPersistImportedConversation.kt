package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.trajectory.PersistableStep
import com.google.studiobot.agentsdk.trajectory.ToolCallPayloadSerializer
import com.intellij.openapi.diagnostic.Logger
import java.nio.file.Path
import kotlin.io.path.writeText
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonArray

/** Persists a conversation that was imported i.e. passed in as a JSON style export. */
internal suspend fun CoroutineScope.persistImportedAcpConversation(
  metadataJson: String,
  allTools: List<Tool<*>>,
  agentConfiguration: AgentConfiguration,
  stepsJson: String,
  directory: Path,
) {
  val metadata =
    AcpConversationImpl.json.decodeFromString(
      PersistedMetadata.serializer(),
      metadataJson,
    )
  // The version is captured before the copy. It selects the finalization callback and whether the
  // v1 conversion runs.
  val importVersion = metadata.version
  // Update metadata to new version
  val updatedMetadata = metadata.copy(version = 2) // The current version
  val payloadSerializer = ToolCallPayloadSerializer(allTools, agentConfiguration)
  // Steps JSON that is not an array throws before anything is written to the directory.
  val originalSteps =
    AcpConversationImpl.json.parseToJsonElement(stepsJson) as? JsonArray
      ?: throw IllegalArgumentException("Steps are not a valid JSON array") // Original JSON
  val blobsLocation = directory.resolve("blobs")
  val transformedSteps =
    originalSteps
      .map { AcpConversationImpl.preprocessLegacyBlobs(it, blobsLocation) }
      .let(::JsonArray)

  // Set the correct finalization callback for the version
  val finalizationCallback =
    when (importVersion) {
      // Any version other than 1, including unknown ones, uses v2 finalization.
      1 -> FINAL_STATE_LOGIC_V1
      else -> FINAL_STATE_LOGIC_V2
    }

  // Deserialize => transform => serialize
  val steps =
    transformedSteps
      .mapNotNull {
        // A step that fails to decode is logged and dropped, so the import continues with fewer
        // steps rather than failing.
        try {
          AcpConversationImpl.json.decodeFromJsonElement(PersistableStep.serializer(), it)
        } catch (e: Throwable) {
          Logger.getInstance(CoroutineScope::class.java)
            .warn("Failed to decode persistable step during import.", e)
          null
        }
      }
      .map { step ->
        val finalizedStep = AcpConversationImpl.finalizeIfNecessary(step, finalizationCallback)
        // Only convert from legacy format if we're importing v1
        val finalStep =
          when (importVersion) {
            // Finalization runs first, so v1 steps are finalized with v1 logic before conversion.
            1 -> with(AcpConversationImpl) { finalizedStep.convertFromV1FinalStateToV2() }
            else -> finalizedStep
          }
        finalStep
      }

  // Write the final set of steps
  AcpConversationImpl.writeSteps(directory, steps)

  // Write metadata
  val metadataFile = directory.resolve("metadata.json")
  // Metadata is written after the steps and overwrites any existing metadata.json.
  metadataFile.writeText(
    AcpConversationImpl.json.encodeToString(PersistedMetadata.serializer(), updatedMetadata)
  )
}
