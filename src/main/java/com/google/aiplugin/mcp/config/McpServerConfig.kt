/*
 * Models the MCP config file as a map from server names to one of three server kinds; the kind is
 * chosen by which keys each JSON object has. The file is read from and written to mcp.json in the
 * IDE's config folder. Registry entries are turned into these configs according to which launchers
 * the caller allows.
 */
package com.google.aiplugin.mcp.config

import com.intellij.openapi.application.PathManager
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject

/** One server of the MCP config file: a local process, an SSE endpoint (`url`) or a streamable HTTP one (`httpUrl`). */
@Serializable(with = McpServerConfigSerializer::class)
sealed class McpServerConfig

@Serializable
data class McpOAuthConfig(val enabled: Boolean = false, val resourceMetadataUri: String? = null)

@Serializable
data class LocalMcpServerConfig(val command: String, val args: List<String> = emptyList(), val env: Map<String, String> = emptyMap()) : McpServerConfig()

@Serializable
data class HttpSSEMcpServerConfig(val url: String, val oauth: McpOAuthConfig? = null) : McpServerConfig()

@Serializable
data class StreamableHttpMcpServerConfig(val httpUrl: String, val oauth: McpOAuthConfig? = null) : McpServerConfig()

object McpServerConfigSerializer : JsonContentPolymorphicSerializer<McpServerConfig>(McpServerConfig::class) {
    /**
     * httpUrl wins over url, so an object with both becomes a streamable HTTP server; an object
     * with neither is decoded as local, which requires command.
     */
    override fun selectDeserializer(element: JsonElement): KSerializer<out McpServerConfig> = when {
        "httpUrl" in element.jsonObject -> StreamableHttpMcpServerConfig.serializer()
        "url" in element.jsonObject -> HttpSSEMcpServerConfig.serializer()
        else -> LocalMcpServerConfig.serializer()
    }
}

/** The MCP config file, `mcp.json` in the IDE's config folder. */
@Serializable
data class McpServers(val mcpServers: Map<String, McpServerConfig> = emptyMap()) {
    companion object {
        /**
         * Unknown keys inside a server entry are ignored on reading, and the output is
         * pretty-printed so the file stays readable.
         */
        private val JSON = Json { ignoreUnknownKeys = true; prettyPrint = true }
        val file: Path get() = PathManager.getConfigDir().resolve("mcp.json")

        /**
         * A missing file gives an empty config; malformed text makes decoding throw.
         */
        fun read(): McpServers = if (Files.exists(file)) JSON.decodeFromString(serializer(), Files.readString(file)) else McpServers()

        fun write(servers: McpServers) {
            // The config folder is created first so the very first save works; the write replaces
            // the whole file.
            Files.createDirectories(file.parent)
            Files.writeString(file, JSON.encodeToString(serializer(), servers))
        }
    }
}

/** A server listed by the MCP registry, with its packages and remote endpoints. */
@Serializable
data class McpRegistryEntry(
    val name: String,
    val description: String? = null,
    val version: String? = null,
    val packages: List<McpPackage> = emptyList(),
    val remotes: List<McpRemote> = emptyList(),
) {
    @Serializable
    data class McpPackage(val registryType: String, val identifier: String, val version: String? = null, val environmentVariables: List<McpEnvVar> = emptyList())

    @Serializable
    data class McpEnvVar(val name: String)

    @Serializable
    data class McpRemote(val type: String, val url: String)

    /** The first variant the filters allow (npm through npx, OCI through docker, PyPI through uvx), else a remote endpoint. */
    fun toMcpServerConfig(allowNpx: Boolean, allowDocker: Boolean, allowPython: Boolean): McpServerConfig? {
        /**
         * Packages are tried in list order and the first allowed one wins; remotes are used only
         * when no package is allowed.
         */
        for (p in packages) {
            // Each declared variable is listed with an empty value.
            val env = p.environmentVariables.associate { it.name to "" }
            when {
                p.registryType == "npm" && allowNpx -> return LocalMcpServerConfig("npx", listOf("-y", p.identifier + (p.version?.let { "@$it" } ?: "")), env)
                p.registryType == "oci" && allowDocker ->
                    return LocalMcpServerConfig("docker", listOf("run", "-i", "--rm") + env.keys.flatMap { listOf("-e", it) } + (p.identifier + (p.version?.let { ":$it" } ?: "")), env)
                // For example, package "srv" at version "1.2" gives uvx srv==1.2.
                p.registryType == "pypi" && allowPython -> return LocalMcpServerConfig("uvx", listOf(p.identifier + (p.version?.let { "==$it" } ?: "")), env)
            }
        }
        /**
         * Remotes of any other type are skipped; no OAuth settings are filled in.
         */
        for (r in remotes) {
            when (r.type) {
                "streamable-http" -> return StreamableHttpMcpServerConfig(r.url)
                "sse" -> return HttpSSEMcpServerConfig(r.url)
            }
        }
        /**
         * Returned when no package is allowed and no remote has a known type.
         */
        return null
    }
}
