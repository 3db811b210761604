package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.trajectory.ImmutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.ModelResponseStepImpl
import com.google.studiobot.agentsdk.trajectory.PersistableStep
import com.google.studiobot.agentsdk.trajectory.Step
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.ToolCallPayloadSerializer
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeBytes
import kotlin.io.path.writeText

class AcpConversationImpl(
  val id: ConversationId,
  private val visible: Boolean = true,
) : ManagedConversation, AcpConversation, Disposable {

  private var savedImmutableStepCount = 0

  companion object {
    private const val BLOB_DIR_NAME = "blobs"

    const val STEPS_FILE_NAME_JSONL: String = "steps.jsonl"

    /** Steps that may yet be written are stored in this file. */
    private const val STEPS_FILE_NAME = "in_progress_steps.json"

    internal data class LoadResult(val steps: List<PersistableStep>, val savedImmutableStepCount: Int)

    internal fun loadV2(directory: Path, payloadSerializer: ToolCallPayloadSerializer): LoadResult {
      val stepsLFile = directory.resolve(STEPS_FILE_NAME_JSONL)
      val stepsTailFile = directory.resolve(STEPS_FILE_NAME)
      val steps = mutableListOf<PersistableStep>()
      var savedImmutableStepCount = 0
      var forceSavingStateReset = false
      if (stepsLFile.exists()) {
        Files.lines(stepsLFile).use { lines ->
          lines.forEach { line ->
            if (line.isNotBlank()) {
              try {
                val step = json.decodeFromString(PersistableStep.serializer(), line)
                steps.add(step)
                // Every decoded jsonl line counts as already saved, because it came from the file
                // that holds only immutable steps.
                savedImmutableStepCount++
              } catch (t: Throwable) {
                Logger.getInstance(this::class.java)
                  .warn("Failed to decode persistable step from jsonl. Skipping.", t)
                forceSavingStateReset = true
              }
            }
          }
        }
      }
      if (stepsTailFile.exists()) {
        val tailJson = stepsTailFile.readText()
        // A tail file that fails to decode throws out of loadV2, unlike a bad jsonl line, which is
        // logged and skipped.
        val tailSteps = json.decodeFromString(ListSerializer(PersistableStep.serializer()), tailJson)
        val finalizedTail = tailSteps.map { step ->
          val finalized = finalizeIfNecessary(step)
          // finalizeIfNecessary returns the same instance when a step already counts as final, so
          // a different object means the step changed and the files must be rewritten.
          if (finalized !== step) {
            forceSavingStateReset = true
          }
          finalized
        }
        steps.addAll(finalizedTail)
      }
      if (forceSavingStateReset) {
        // Skipped jsonl lines or newly finalized tail steps change what belongs in each file, so
        // both are rewritten and the saved count comes from that rewrite rather than from the
        // lines read.
        savedImmutableStepCount = writeSteps(directory, steps)
      }
      return LoadResult(steps, savedImmutableStepCount)
    }

    private fun decodeV1Steps(
      stepsFile: Path,
      payloadSerializer: ToolCallPayloadSerializer,
    ): List<PersistableStep> {
      val jsonString = stepsFile.readText()
      val element = json.parseToJsonElement(jsonString)
      // A steps file whose root is not an array yields no steps.
      if (element !is JsonArray) {
        return listOf()
      }
      val blobsLocation = stepsFile.parent.resolve(BLOB_DIR_NAME)
      val steps =
        element.mapNotNull { it ->
          try {
            json.decodeFromJsonElement(
              PersistableStep.serializer(),
              preprocessLegacyBlobs(it, blobsLocation),
            )
          } catch (t: Throwable) {
            Logger.getInstance(this::class.java)
              .warn("Failed to decode persistable step. Skipping $stepsFile", t)
            null
          }
        }
      return steps
        .map { finalizeIfNecessary(it, FINAL_STATE_LOGIC_V1).convertFromV1FinalStateToV2() }
    }

    internal fun finalizeIfNecessary(
      step: PersistableStep,
      finalStateLogic: (Step) -> Boolean = FINAL_STATE_LOGIC_V2,
    ): PersistableStep {
      // Keeps a response that has an execution status, otherwise replaces it with an
      // interrupted error.
      fun Response.validate(): Response {
        return takeIf { this.executionStatus != ToolExecutionStatus.UNDEFINED_STATUS }
          ?: Response.error(
            "Tool Call was interrupted. Result not available",
            ToolExecutionStatus.TOOL_EXECUTION_INTERRUPTED,
          )
      }

      // When a tool execution step is still pending when a thread gets persisted, we should
      // mark that tool as interrupted and also set its result (if any) as final.
      return when (step) {
        is ImmutableToolCallStep ->
          step.takeIf { finalStateLogic(step) }
            ?: step.copy(
              response = step.response.validate(),
              status = StepStatus.INTERRUPTED,
              isFinal = true,
            )
        is ModelResponseStepImpl ->
          step.takeIf { finalStateLogic(step) } ?: step.copy(status = StepStatus.INTERRUPTED)
        else -> step
      }
    }

    internal fun writeSteps(directory: Path, steps: List<PersistableStep>): Int {
      val immutableCount = steps.getFirstImmutableStepCount()

      // Write the immutable, finished steps to steps.jsonl
      val stepsLFile = directory.resolve(STEPS_FILE_NAME_JSONL)
      // Each file is written under a ".new" name and then moved over the old one, so a crash
      // leaves either the previous file or the complete new one, never a partial file.
      val newStepsLFile = directory.resolve("$STEPS_FILE_NAME_JSONL.new")
      // Steps before immutableCount go to steps.jsonl and the rest go to the tail file. The
      // returned count lets the caller know how many steps the jsonl file now holds.
      val immutableSteps = steps.subList(0, immutableCount)
      val lines = immutableSteps.toJsonl()
      newStepsLFile.writeText(lines)
      newStepsLFile.moveAtomicallyTo(stepsLFile)

      // Write the remaining, in-progress steps to in_progress_steps.json.
      val remainingPersistedSteps = steps.subList(immutableCount, steps.size)
      writeInProgressSteps(directory, remainingPersistedSteps)
      return immutableCount
    }

    internal fun writeInProgressSteps(directory: Path, steps: List<PersistableStep>) {
      val stepsTailFile = directory.resolve(STEPS_FILE_NAME)
      val newStepsTailFile = directory.resolve("$STEPS_FILE_NAME.new")
      newStepsTailFile.writeText(
        json.encodeToString(ListSerializer(PersistableStep.serializer()), steps)
      )
      newStepsTailFile.moveAtomicallyTo(stepsTailFile)
    }

    internal fun PersistableStep.convertFromV1FinalStateToV2(): PersistableStep {
      return when (this) {
        is ImmutableToolCallStep -> this.copy(isFinal = FINAL_STATE_LOGIC_V1(this))
        else -> this
      }
    }

    /** Persist the imported conversation data to a disk location. */
    suspend fun persistImportedConversation(
      directory: Path,
      metadataJson: String,
      stepsJson: String,
      allTools: List<Tool<*>>,
      agentConfiguration: AgentConfiguration,
    ): Unit =
      withContext(Dispatchers.IO) {
        persistImportedConversationBlock(
          metadataJson,
          allTools,
          agentConfiguration,
          stepsJson,
          directory,
        )
      }

    /**
     * Converts blob encoded as a json array with key "data" into a blob with location specified by
     * the key "blobDataLocation".
     */
    internal fun preprocessLegacyBlobs(element: JsonElement, blobsLocation: Path): JsonElement {
      if (element is JsonObject) {
        if (
          element.containsKey("data") &&
            element.containsKey("mimeType") &&
            !element.containsKey("blobDataLocation")
        ) {
          val dataElement = element["data"]
          if (dataElement is JsonArray) {
            // Each element is read as an Int and truncated to a byte, so 200 is stored as -56.
            // Values over 255 wrap the same way.
            val bytes = dataElement.map { it.jsonPrimitive.int.toByte() }.toByteArray()
            // A new random name is used on every call. The rewritten object gains
            // "blobDataLocation", so this branch does not run again for it.
            val id = UUID.randomUUID().toString()
            val path = blobsLocation.resolve("$id.blob")
            blobsLocation.createDirectories()
            path.writeBytes(bytes)
            val newMap = element.toMutableMap()
            newMap["blobDataLocation"] = JsonPrimitive(path.toString())
            // The converted object keeps its "data" key, and its children are not visited.
            return JsonObject(newMap)
          }
        }
        return JsonObject(element.mapValues { preprocessLegacyBlobs(it.value, blobsLocation) })
      } else if (element is JsonArray) {
        return JsonArray(element.map { preprocessLegacyBlobs(it, blobsLocation) })
      } else {
        return element
      }
    }
  }
}
