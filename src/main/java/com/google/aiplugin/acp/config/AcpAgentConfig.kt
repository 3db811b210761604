/*
 * Models acp.json, a map of agent ids to agent configs. A config is decoded as remote when its
 * object has a "url" key and as local otherwise. Helpers change a config's sign-in method, compare
 * launch settings and look an agent up by id.
 */
package com.google.aiplugin.acp.config

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject

/** One agent of the agents file (acp.json): a local process, or a remote agent at a URL. */
@Serializable(with = AcpAgentConfigSerializer::class)
sealed class AcpAgentConfig {
    abstract val env: Map<String, String>
    abstract val version: String?
    abstract val authMethod: String?
    abstract val enabled: Boolean
}

/**
 * Every field has a default, so {} decodes as a local agent with no command.
 */
@Serializable
data class LocalAcpAgentConfig(
    val command: String? = null,
    val args: List<String> = emptyList(),
    override val env: Map<String, String> = emptyMap(),
    override val version: String? = null,
    val cwd: String? = null,
    @SerialName("auth_method") override val authMethod: String? = null,
    override val enabled: Boolean = true,
) : AcpAgentConfig()

/**
 * url has no default, so it is the one field a remote agent must have.
 */
@Serializable
data class RemoteAcpAgentConfig(
    val url: String,
    override val env: Map<String, String> = emptyMap(),
    override val version: String? = null,
    @SerialName("auth_method") override val authMethod: String? = null,
    override val enabled: Boolean = true,
) : AcpAgentConfig()

/**
 * The subclass is picked from the JSON content, not from a type field. For example, {"url": "…"}
 * is remote and {"command": "npx"} is local.
 */
object AcpAgentConfigSerializer : JsonContentPolymorphicSerializer<AcpAgentConfig>(AcpAgentConfig::class) {
    override fun selectDeserializer(element: JsonElement): KSerializer<out AcpAgentConfig> =
        if ("url" in element.jsonObject) RemoteAcpAgentConfig.serializer() else LocalAcpAgentConfig.serializer()
}

/**
 * When "agent_servers" is missing, the map is empty.
 */
@Serializable
data class AcpServers(@SerialName("agent_servers") val agentServers: Map<String, AcpAgentConfig> = emptyMap()) {
    fun encode(): String = ACP_JSON.encodeToString(serializer(), this)

    companion object {
        // Blank text decodes to no agents. Text that is not valid JSON throws.
        fun decode(text: String): AcpServers = if (text.isBlank()) AcpServers() else ACP_JSON.decodeFromString(serializer(), text)
    }
}

/**
 * encodeDefaults = false leaves unset fields out of the file, such as empty args or enabled =
 * true. ignoreUnknownKeys lets entries with extra keys decode.
 */
internal val ACP_JSON = Json { ignoreUnknownKeys = true; prettyPrint = true; encodeDefaults = false }

/**
 * Copies keep every other field. The when covers both subclasses of the sealed class.
 */
fun AcpAgentConfig.withAuthMethod(authMethod: String?): AcpAgentConfig = when (this) {
    is LocalAcpAgentConfig -> copy(authMethod = authMethod)
    is RemoteAcpAgentConfig -> copy(authMethod = authMethod)
}

/** Whether both configs start the same process (or reach the same URL): what is chosen at sign-in does not count. */
fun AcpAgentConfig.hasSameProcessLaunch(other: AcpAgentConfig): Boolean = when (this) {
    is LocalAcpAgentConfig -> other is LocalAcpAgentConfig && command == other.command && args == other.args && env == other.env && cwd == other.cwd
    is RemoteAcpAgentConfig -> other is RemoteAcpAgentConfig && url == other.url && env == other.env
}

/**
 * Null when no agent has that id.
 */
fun findServerConfig(servers: AcpServers, agentId: String): AcpAgentConfig? = servers.agentServers[agentId]
