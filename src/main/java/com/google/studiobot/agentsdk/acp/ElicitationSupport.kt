/*
 * Converts an ACP elicitation form into the IDE's field list, and converts the user's answers back
 * into a JSON object; the two functions are independent, one used to build the form and one used
 * to reply.
 */
package com.google.studiobot.agentsdk.acp

import com.agentclientprotocol.model.ElicitationSchema
import com.google.studiobot.agentsdk.tools.ElicitationField
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/** The form's fields, in the order the schema lists its properties. */
fun ElicitationSchema.toDomainFields(): List<ElicitationField> =
  properties.map { (name, spec) ->
    fun text(key: String) = ((spec as? JsonObject)?.get(key) as? JsonPrimitive)?.contentOrNull
    // Missing or non-object specs fall back field by field: the title to the property name, the
    // type to "string", the description to null; e.g. {"type":"integer"} under "age" gives title
    // "age", type "integer".
    ElicitationField(name, text("title") ?: name, text("type") ?: "string", name in required, text("description"))
  }

/** The user's answers as the JSON object the agent reads. */
fun Map<String, Any?>.toElicitationContentValues(): JsonElement =
  buildJsonObject {
    forEach { (key, value) ->
      when (value) {
        // A null answer is kept as an explicit JSON null rather than dropped; any value that is
        // not a Boolean or Number is sent as its toString text.
        null -> put(key, JsonNull)
        is Boolean -> put(key, value)
        is Number -> put(key, value)
        else -> put(key, value.toString())
      }
    }
  }
