package com.google.studiobot.agentsdk.trajectory

import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/** Converts tool-call payloads to JSON for persistence and back, through each tool's payload serializer. */
class ToolCallPayloadSerializer(private val tools: List<Tool<*>>, private val agentConfiguration: AgentConfiguration) {
  /** Tool calls whose payload could not be written, with the reason. */
  val serializationErrors = mutableListOf<Pair<ToolCallStep, Throwable>>()

  private fun toolFor(name: String) = tools.firstOrNull { it.name == name }

  @Suppress("UNCHECKED_CAST")
  fun preparePersistableSteps(steps: List<PersistableStep>, json: Json): List<PersistableStep> =
    steps.map { step ->
      val payload = (step as? ToolCallStep)?.payload
      val serialized =
        payload?.let { p ->
          val serializer = toolFor(step.toolName)?.payloadSerializer as KSerializer<ToolCallPayload<*>>?
          runCatching { serializer?.let { json.encodeToJsonElement(it, p) } }
            .onFailure { serializationErrors += (step as ToolCallStep) to it }
            .getOrNull()
        }
      when (step) {
        is MutableToolCallStepImpl ->
          ImmutableToolCallStep(step.id, step.toolName, step.args.toJsonMap(), step.response, step.status, isFinal = step.status.isFinalState, serializedPayload = serialized)
        is ImmutableToolCallStep -> step.copy(serializedPayload = serialized ?: step.serializedPayload)
        else -> step
      }
    }

  /** Gives each persisted tool call its payload back, where its tool can read it. */
  fun inflatePayloadsInDeserializedSteps(steps: List<PersistableStep>, json: Json): List<PersistableStep> =
    steps.map { step ->
      if (step !is ImmutableToolCallStep || step.serializedPayload == null) return@map step
      val serializer = toolFor(step.toolName)?.payloadSerializer ?: return@map step
      step.copy(payload = runCatching { json.decodeFromJsonElement(serializer, step.serializedPayload) }.getOrNull())
    }

  companion object {
    private val failedPayloadClasses = ConcurrentHashMap.newKeySet<Class<*>>()

    /** True the first time a payload class fails, so each failure is reported once. */
    fun recordFailedPayloadClass(cls: Class<*>): Boolean = failedPayloadClasses.add(cls)
  }
}

/** Tool arguments as JSON: strings, numbers, booleans, lists and maps of them. */
fun Map<String, Any?>.toJsonMap(): Map<String, JsonElement> = mapValues { (_, v) -> v.toJsonElement() }

private fun Any?.toJsonElement(): JsonElement =
  when (this) {
    null -> JsonNull
    is JsonElement -> this
    is Number -> JsonPrimitive(this)
    is Boolean -> JsonPrimitive(this)
    is Map<*, *> -> JsonObject(entries.associate { it.key.toString() to it.value.toJsonElement() })
    is Iterable<*> -> JsonArray(map { it.toJsonElement() })
    else -> JsonPrimitive(toString())
  }
