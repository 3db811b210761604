/*
 * Keeps the agent list in acp.json under agentRootDir, where a missing file reads as an empty
 * AcpServers and each write goes through a temporary file that is moved over the old one. The
 * blocking methods lock on the service instance, and the suspend ones run those same methods on
 * the IO dispatcher.
 */
package com.google.aiplugin.acp.config

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The agents file, acp.json, in the agents' root folder (`acp.agents.dir`, else `acp` in the IDE's config folder). */
@Service
class LocalAcpServerRegistry {
    /**
     * Recomputed on each access, so a changed acp.agents.dir property applies to the next read or
     * write.
     */
    val configFile: Path get() = agentRootDir.resolve("acp.json")

    @Synchronized
    fun readConfigSync(): AcpServers = if (Files.exists(configFile)) AcpServers.decode(Files.readString(configFile)) else AcpServers()

    /** Writes through a temporary file, so a reader never sees half a file. */
    @Synchronized
    fun writeConfigSync(servers: AcpServers) {
        Files.createDirectories(agentRootDir)
        // The temporary file sits in the same folder, so the atomic move below stays on one file
        // system.
        val temp = Files.createTempFile(agentRootDir, "acp", ".json")
        Files.writeString(temp, servers.encode())
        Files.move(temp, configFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    suspend fun readConfig(): AcpServers = withContext(Dispatchers.IO) { readConfigSync() }

    suspend fun writeConfig(servers: AcpServers) = withContext(Dispatchers.IO) { writeConfigSync(servers) }

    fun isAgentConfigured(agentId: String): Boolean = agentId in readConfigSync().agentServers

    suspend fun installAgent(agentId: String, config: LocalAcpAgentConfig) = withContext(Dispatchers.IO) {
        // The read and the write share one lock, so two installs cannot both read the old list and
        // drop each other's entry.
        synchronized(this@LocalAcpServerRegistry) {
            val servers = readConfigSync()
            writeConfigSync(servers.copy(agentServers = servers.agentServers + (agentId to config)))
        }
    }

    companion object {
        val agentRootDir: Path
            get() = System.getProperty("acp.agents.dir")?.let { Path.of(it) } ?: PathManager.getConfigDir().resolve("acp")

        fun getInstance(): LocalAcpServerRegistry = service()
    }
}
