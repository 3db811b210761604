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
import com.intellij.openapi.diagnostic.thisLogger
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText

class DefaultConversation : ManagedConversation {

  companion object {
    /**
     * A loading result encapsulating the final state of the steps, including how many of them are in
     * canonical (running aggregate) form.
     *
     * <p> steps can be stored in an append-only form in steps.jsonl, followed by in_progress_steps.json
     * that perform state overrides on the sequence, such as updating if a step is interrupted in the
     * middle. The savedImmutableStepCount encodes how long the steps.jsonl is, so on next save, we
     * only have to re-inflate and rewrite in_progress_steps.json after processing a delta.
     */
    private data class LoadResult(
      val steps: List<PersistableStep>,
      val savedImmutableStepCount: Int,
    )

    private fun loadV2(directory: Path, payloadSerializer: ToolCallPayloadSerializer): LoadResult {

      val stepsLFile = directory.resolve("steps.jsonl")
      // Steps that are not yet immutable are kept in in_progress_steps.json.
      val stepsTailFile = directory.resolve("in_progress_steps.json")
      val steps = mutableListOf<PersistableStep>()

      var savedImmutableStepCount = 0
      var forceSavingStateReset = false
      if (Files.exists(stepsLFile)) {
        Files.lines(stepsLFile).use { lines ->
          lines.forEach { line ->
            if (line.isNotBlank()) {
              try {
                val step = json.decodeFromString<PersistableStep>(line)
                steps.add(step)
                // Counts only lines that decoded. Blank and failing lines add nothing, so the
                // count can fall short of the file's line count.
                savedImmutableStepCount++
              } catch (e: Throwable) {
                thisLogger().warn("Failed to decode persistable step from jsonl. Skipping.", e)
                forceSavingStateReset = true
              }
            }
          }
        }
      }

      /**
       * Unlike steps.jsonl, a decode failure here is not caught and propagates to the caller.
       */
      if (Files.exists(stepsTailFile)) {
        val tailJson = stepsTailFile.readText()
        val tailSteps = json.decodeFromString<List<PersistableStep>>(tailJson).map {
          val finalizedStep = finalizeIfNecessary(it)
          // finalizeIfNecessary hands back the same instance when the step is already final, so an
          // identity check is enough to detect a changed copy.
          if (finalizedStep !== it) {
            forceSavingStateReset = true
          }
          finalizedStep
        }
        steps.addAll(tailSteps)
      }

      /**
       * Skipped jsonl lines or finalized tail steps mean the files no longer match the in-memory
       * list. Rewriting both makes savedImmutableStepCount count the rewritten steps.jsonl rather
       * than only the lines that decoded.
       */
      if (forceSavingStateReset) {
        savedImmutableStepCount = writeSteps(directory, steps)
      }

      return LoadResult(
        steps = steps,
        savedImmutableStepCount = savedImmutableStepCount,
      )
    }

    private fun decodeV1Steps(stepsFile: Path, payloadSerializer: ToolCallPayloadSerializer): List<PersistableStep> {
      val jsonString = stepsFile.readText()
      val element = json.parseToJsonElement(jsonString)
      // A top-level value that is not an array yields no steps rather than an error.
      val array = element as? JsonArray ?: return emptyList()

      val blobsLocation = stepsFile.parent.resolve("blobs")

      return array
        .map { element ->
          try {
            val processedElement = preprocessLegacyBlobs(element, blobsLocation)
            json.decodeFromJsonElement<PersistableStep>(processedElement)
          } catch (e: Throwable) {
            thisLogger().warn("Failed to decode persistable step. Skipping $stepsFile", e)
            null
          }
        }
        .filterNotNull()
        .map { finalizeIfNecessary(it, FINAL_STATE_LOGIC_V1).convertFromV1FinalStateToV2() }
    }

    private fun finalizeIfNecessary(step: PersistableStep, finalStateLogic: (Step) -> Boolean = FINAL_STATE_LOGIC_V2): PersistableStep {
      // Keeps a response that has an execution status, otherwise reports the interruption.
      fun Response.validate(): Response =
        takeIf { it.executionStatus != ToolExecutionStatus.UNDEFINED_STATUS }
          ?: Response.error("Tool Call was interrupted. Result not available", ToolExecutionStatus.TOOL_EXECUTION_INTERRUPTED)

      return when(step) {
        is ImmutableToolCallStep -> {
          if (finalStateLogic(step)) {
            step
          } else {
            // isFinal is set so later loads keep the step as is. A response without an execution
            // status is replaced by an interruption error.
            step.copy(
              response = step.response.validate(),
              status = StepStatus.INTERRUPTED,
              isFinal = true,
            )
          }
        }
        is ModelResponseStepImpl -> {
          if (finalStateLogic(step)) {
            step
          } else {
            // Only the status changes here, and no response is rewritten.
            step.copy(status = StepStatus.INTERRUPTED)
          }
        }
        else -> step
      }
    }

    private fun writeSteps(directory: Path, steps: List<PersistableStep>): Int {
      val immutableCount = getFirstImmutableStepCount(steps)
      val stepsLFile = directory.resolve("steps.jsonl")
      val newStepsLFile = directory.resolve("steps.jsonl.new")

      // The first immutableCount steps go to steps.jsonl, and the remainder goes to
      // in_progress_steps.json.
      val immutableSteps = steps.subList(0, immutableCount)

      val lines = immutableSteps.toJsonl()

      // Writing to the .new file first means a failed write never touches the existing
      // steps.jsonl.
      newStepsLFile.writeText(lines)
      newStepsLFile.moveAtomicallyTo(stepsLFile)

      val tailSteps = steps.subList(immutableCount, steps.size)
      writeInProgressSteps(directory, tailSteps)

      return immutableCount
    }

    private fun writeInProgressSteps(directory: Path, steps: List<PersistableStep>) {
      val stepsTailFile = directory.resolve("in_progress_steps.json")
      val newStepsTailFile = directory.resolve("in_progress_steps.json.new")
      newStepsTailFile.writeText(json.encodeToString(ListSerializer(PersistableStep.serializer()), steps))
      newStepsTailFile.moveAtomicallyTo(stepsTailFile)
    }


    /**
     * Marks a tool call step as final according to the V1 final state logic, so that steps
     * finalized with V1 logic can be used with V2.
     */

    private fun PersistableStep.convertFromV1FinalStateToV2(): PersistableStep {
      return if (this is ImmutableToolCallStep) {
        copy(
          isFinal = FINAL_STATE_LOGIC_V1(this)
        )
      } else {
        this
      }
    }


    suspend fun persistImportedConversation(directory: Path, metadataJson: String, stepsJson: String, allTools: List<Tool<*>>, agentConfiguration: AgentConfiguration) {
      // The import does blocking file IO, so it runs on the IO dispatcher.
      withContext(Dispatchers.IO) {
        persistImportedConversationBlock(metadataJson, allTools, agentConfiguration, stepsJson, directory)
      }
    }

    private fun preprocessLegacyBlobs(element: JsonElement, blobsLocation: Path): JsonElement {
      return when (element) {
        is JsonObject -> {
          // An object that already has blobDataLocation is left alone. A matched object returns
          // early, so its children are not visited.
          if (element.containsKey("data") && element.containsKey("mimeType") && !element.containsKey("blobDataLocation")) {
            val dataElement = element["data"]
            if (dataElement is JsonArray) {
              // Each int is truncated to a byte, e.g. 255 becomes -1. A non-int element throws,
              // and the caller then skips the whole step.
              val byteArray = dataElement.map { it.jsonPrimitive.int.toByte() }.toByteArray()
              // A fresh random name on every call means importing the same data twice writes two
              // blob files.
              val id = UUID.randomUUID().toString()
              val blobFile = blobsLocation.resolve("$id.blob")

              blobsLocation.createDirectories()
              Files.write(blobFile, byteArray)

              val newMap = element.toMutableMap()
              newMap["blobDataLocation"] = JsonPrimitive(blobFile.toString())
              return JsonObject(newMap)
            }
          }
          JsonObject(element.mapValues { preprocessLegacyBlobs(it.value, blobsLocation) })
        }
        is JsonArray -> {
          JsonArray(element.map { preprocessLegacyBlobs(it, blobsLocation) })
        }
        else -> element
      }
    }
  }
}
