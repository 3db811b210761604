/*
 * Downloads the whole registry listing and filters it locally. The registry address can be
 * overridden with the mcp.registry.url system property. Decoding ignores unknown keys. A server is
 * kept when every whitespace-separated query word appears, ignoring case, in its name or
 * description. A blank query has no words, so every server is kept.
 */
package com.google.aiplugin.mcp.config

import com.intellij.util.io.HttpRequests
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** The MCP server registry at the address the `mcp.registry.url` setting gives. */
object McpRegistryClient {
    @Serializable
    private class Listing(val servers: List<McpRegistryEntry> = emptyList())

    private val JSON = Json { ignoreUnknownKeys = true }

    val registryUrl: String get() = System.getProperty("mcp.registry.url") ?: "https://registry.modelcontextprotocol.io/v0/servers"

    fun fetch(query: String): List<McpRegistryEntry> {
        val words = query.lowercase().split(Regex("\\s+")).filter { it.isNotBlank() }
        val text = HttpRequests.request(registryUrl).connectTimeout(10_000).readTimeout(30_000).readString()
        return JSON.decodeFromString(Listing.serializer(), text).servers
            .filter { e -> words.all { it in "${e.name} ${e.description.orEmpty()}".lowercase() } }
    }
}
