/*
 * Turns tools into function declarations for the model. Each declaration's text joins the tool's
 * available description parts. Its argument schema is built recursively from the kotlinx
 * serialization descriptor of the tool's argument type: each descriptor kind maps to a JSON schema
 * type, and every other kind becomes an object with one property per element.
 */
package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.datamodel.models.ToolFunction
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.descriptors.elementDescriptors
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** The tools as function declarations for the model: name, description and a JSON schema of the arguments. */
fun List<Tool<*>>.toPromptFunctions(): List<ToolFunction> =
  map { tool ->
    val description = tool.toolDescription
    // `listOfNotNull` drops missing parts, and the filter drops empty ones. For example, summary
    // "Reads a file", an empty description and the rest null give just "Reads a file".
    val texts = listOfNotNull(description?.summary, description?.description, description?.templateInstructionDoc, description?.parameterDocs)
    ToolFunction(tool.name, texts.filter(String::isNotEmpty).joinToString("\n"), tool.argsSerializer.descriptor.toSchema())
  }

private fun SerialDescriptor.toSchema(): JsonObject =
  buildJsonObject {
    when (kind) {
      PrimitiveKind.STRING -> put("type", "string")
      SerialKind.ENUM -> {
        put("type", "string")
        // Enum values are listed by their serial names.
        put("enum", buildJsonArray { for (i in 0 until elementsCount) add(JsonPrimitive(getElementName(i))) })
      }
      PrimitiveKind.BOOLEAN -> put("type", "boolean")
      PrimitiveKind.INT, PrimitiveKind.LONG, PrimitiveKind.SHORT, PrimitiveKind.BYTE -> put("type", "integer")
      PrimitiveKind.FLOAT, PrimitiveKind.DOUBLE -> put("type", "number")
      StructureKind.LIST -> {
        put("type", "array")
        // A list descriptor's single element describes the items.
        put("items", elementDescriptors.first().toSchema())
      }
      else -> {
        put("type", "object")
        putJsonObject("properties") { for (i in 0 until elementsCount) put(getElementName(i), getElementDescriptor(i).toSchema()) }
        // `isElementOptional` is true for properties that have a default value. For example,
        // `Args(val path: String, val limit: Int = 10)` gives required `["path"]`.
        put("required", buildJsonArray { for (i in 0 until elementsCount) if (!isElementOptional(i)) add(JsonPrimitive(getElementName(i))) })
      }
    }
  }
