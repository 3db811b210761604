/*
 * Downloads the agent registry JSON, decodes its agents and rewrites relative icon and archive
 * addresses against the registry's own address, keeping the list in a volatile cache.
 * fetchRegistry reuses that cache unless forced and throws on failure. fetchAgents turns any
 * failure into an Error that carries the placeholder agents, the stack trace and the address
 * tried. isUpdateAvailable ranks the registry's version against the installed one with
 * compareVersions.
 */
package com.google.aiplugin.acp.config

import com.google.aiplugin.acp.AcpHostBundle
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.util.io.HttpRequests
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** The ACP agent registry at the address the `acp.registry.url` setting gives; the list is kept until a forced refresh. */
@Service
class RemoteAcpRegistryService {
    @Volatile private var cached: List<AcpRegistryEntry>? = null

    @Serializable
    private class RegistryFile(val agents: List<AcpRegistryEntry> = emptyList())

    sealed class FetchResult {
        data class Success(val agents: List<AcpRegistryEntry>) : FetchResult()

        data class Error(val fallbackAgents: List<AcpRegistryEntry>, val message: String, val details: String?, val url: String) : FetchResult()
    }

    fun getRegistryUrl(): String = System.getProperty("acp.registry.url") ?: DEFAULT_REGISTRY_URL

    /** The registry's agents, matching [query]; throws when the registry can't be read. */
    suspend fun fetchRegistry(query: String, force: Boolean): List<AcpRegistryEntry> {
        // The cache holds the full unfiltered list, so a new query filters it again without
        // downloading.
        val agents = cached.takeIf { !force } ?: withContext(Dispatchers.IO) { download() }.also { cached = it }
        return agents.filterAndSort(query.toWords())
    }

    suspend fun fetchAgents(query: String, forceRefresh: Boolean): FetchResult =
        try {
            FetchResult.Success(fetchRegistry(query, forceRefresh))
        } catch (e: Exception) {
            // Cancellation is rethrown so a cancelled search ends instead of becoming an Error
            // result.
            if (e is java.util.concurrent.CancellationException) throw e
            FetchResult.Error(PLACEHOLDER_RECOMMENDED_AGENTS, AcpHostBundle.message("acp.registry.error.fetch"), e.stackTraceToString(), getRegistryUrl())
        }

    fun cachedEntry(agentId: String): AcpRegistryEntry? = cached?.find { it.id == agentId }

    /** Whether the registry offers a newer version than the one installed (the binary's VERSION.txt, else acp.json's). */
    fun isUpdateAvailable(entry: AcpRegistryEntry): Boolean {
        val remote = entry.version?.removePrefix("v") ?: return false
        // The installed binary's version wins over the one recorded in acp.json; with neither, no
        // update is reported.
        val installed = AcpAgentInstaller.getInstalledBinaryVersion(entry.id)
            ?: LocalAcpServerRegistry.getInstance().readConfigSync().agentServers[entry.id]?.version
            ?: return false
        // A leading v is stripped on both sides, so v1.2.0 and 1.2.0 count as equal.
        return compareVersions(remote, installed.removePrefix("v")) > 0
    }

    private fun download(): List<AcpRegistryEntry> {
        val url = getRegistryUrl()
        // Timeouts are in milliseconds: 10 s to connect and 30 s to read.
        val text = HttpRequests.request(url).connectTimeout(10_000).readTimeout(30_000).readString()
        // A malformed registry address throws here, which fetchAgents reports as an Error.
        val base = URI(url)
        // Archive and icon addresses may be given relative to the registry file.
        fun resolve(address: String) = if (address.startsWith("resource:")) address else base.resolve(address).toString()
        return JSON.decodeFromString(RegistryFile.serializer(), text).agents.map { agent ->
            agent.copy(
                icon = agent.icon?.let(::resolve),
                distribution = agent.distribution?.let { d -> d.copy(binary = d.binary?.mapValues { (_, t) -> t.copy(archive = resolve(t.archive)) }) },
            )
        }
    }

    companion object {
        const val DEFAULT_REGISTRY_URL = "https://cdn.agentclientprotocol.com/registry/v1/latest/registry.json"
        /**
         * Unknown fields in the registry file are ignored rather than failing the decode.
         */
        private val JSON = Json { ignoreUnknownKeys = true }

        val RECOMMENDED_AGENT_IDS: List<String> = listOf("antigravity-acp")

        /** Shown before the first fetch, and when the registry can't be read. */
        val PLACEHOLDER_RECOMMENDED_AGENTS: List<AcpRegistryEntry> = listOf(
            AcpRegistryEntry(
                id = "antigravity-acp",
                name = "Google Antigravity",
                description = AcpHostBundle.message("acp.registry.local.description"),
                icon = "resource:/icons/antigravity.png",
                isOfficial = true,
            ),
        )

        fun getInstance(): RemoteAcpRegistryService = service()

        /** Compares dotted versions number by number; a non-number part compares as text. */
        fun compareVersions(a: String, b: String): Int {
            // Parts split on both dots and dashes, so 1.2.0-beta gives 1, 2, 0 and beta.
            val pa = a.split('.', '-')
            val pb = b.split('.', '-')
            for (i in 0 until maxOf(pa.size, pb.size)) {
                // A missing part counts as 0, so 1.2 and 1.2.0 compare equal.
                val x = pa.getOrElse(i) { "0" }
                val y = pb.getOrElse(i) { "0" }
                // Two numeric parts compare as numbers, so 10 beats 9; otherwise the parts compare
                // as text, so beta ranks below rc.
                val c = when {
                    // A shorter version beats a longer one whose extra part is text, so 1.2 ranks
                    // above 1.2-beta; the next line is the mirror case.
                    i >= pa.size && y.toIntOrNull() == null -> 1
                    i >= pb.size && x.toIntOrNull() == null -> -1
                    else -> (x.toIntOrNull() to y.toIntOrNull()).let { (n, m) -> if (n != null && m != null) n.compareTo(m) else x.compareTo(y) }
                }
                if (c != 0) return c
            }
            return 0
        }
    }
}
