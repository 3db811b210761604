// Stand-in for the acp-jvm session parameters newer than 0.13.1 that the plug-in calls: extra workspace roots (sent in `_meta`).
package com.agentclientprotocol.common

import com.agentclientprotocol.model.McpServer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

fun SessionCreationParameters(cwd: String, mcpServers: List<McpServer>, additionalRoots: List<String>, meta: JsonElement?): SessionCreationParameters =
  SessionCreationParameters(
    cwd,
    mcpServers,
    if (additionalRoots.isEmpty()) meta
    else JsonObject(((meta as? JsonObject).orEmpty()) + ("additionalRoots" to JsonArray(additionalRoots.map(::JsonPrimitive)))),
  )
