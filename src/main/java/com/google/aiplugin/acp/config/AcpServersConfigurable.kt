package com.google.aiplugin.acp.config

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.intellij.openapi.options.SearchableConfigurable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import javax.swing.JComponent
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The ACP agents settings page: the installed agents, the registry's marketplace and acp.json as text. Installs run in
 * the background and land in the page's state; OK/Apply writes acp.json and removes the files of uninstalled agents.
 */
class AcpServersConfigurable : SearchableConfigurable {
    enum class Tab { INSTALLED, MARKETPLACE, JSON }

    val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default
    val serverRegistry: LocalAcpServerRegistry = LocalAcpServerRegistry.getInstance()
    val installJobs: ConcurrentMap<String, Job> = ConcurrentHashMap()
    internal val scope = CoroutineScope(SupervisorJob() + defaultDispatcher)

    private var savedConfig = serverRegistry.readConfigSync()
    var currentConfig: AcpServers by mutableStateOf(savedConfig)
        private set
    var jsonText: String by mutableStateOf(savedConfig.encode())
        private set
    var isJsonValid: Boolean by mutableStateOf(true)
        private set
    var selectedTab: Tab by mutableStateOf(Tab.INSTALLED)
    var installingAgentIds: Set<String> by mutableStateOf(emptySet())
    private val pendingUninstalls = ConcurrentHashMap<String, AcpRegistryEntry>()

    override fun getId() = "com.android.studio.ml.AcpConfigurable"

    override fun getDisplayName() = "ACP Agents"

    override fun createComponent(): JComponent = createAcpServersPanel(this)

    fun isUninstallPending(agentId: String) = pendingUninstalls.containsKey(agentId)

    override fun isModified(): Boolean = currentConfig != savedConfig || jsonText != currentConfig.encode()

    /** Makes [servers] the page's config and its JSON text. */
    fun encodeAndUpdateConfig(servers: AcpServers) {
        currentConfig = servers
        jsonText = servers.encode()
        isJsonValid = true
    }

    /** Text typed on the JSON tab: taken as the config when it parses. */
    fun onJsonEdited(text: String) {
        jsonText = text
        isJsonValid = runCatching { AcpServers.decode(text) }.onSuccess { currentConfig = it }.isSuccess
    }

    /** Installs or updates [entry] in the background; a new agent is listed at once. */
    fun install(entry: AcpRegistryEntry) {
        if (installJobs.containsKey(entry.id)) return
        pendingUninstalls.remove(entry.id)
        val existing = currentConfig.agentServers[entry.id]
        if (existing == null) {
            encodeAndUpdateConfig(currentConfig.copy(agentServers = currentConfig.agentServers + (entry.id to entry.toAcpAgentConfig())))
        }
        installingAgentIds = installingAgentIds + entry.id
        val dist = entry.distribution
        val isBinary = dist?.npx == null && dist?.uvx == null && !dist?.binary.isNullOrEmpty()
        val job = scope.launch(start = CoroutineStart.LAZY) { InstallServerJob(entry, this@AcpServersConfigurable, isBinary, existing).run(this) }
        installJobs[entry.id] = job
        job.start()
    }

    /** Removes [entry] from the config; its files go at apply. */
    fun uninstall(entry: AcpRegistryEntry) {
        installJobs.remove(entry.id)?.cancel()
        pendingUninstalls[entry.id] = entry
        encodeAndUpdateConfig(currentConfig.copy(agentServers = currentConfig.agentServers - entry.id))
    }

    /** An agent's config edited on the page (env, args, sign-in method); secret env values go to the secret store. */
    fun updateAgentConfig(agentId: String, config: AcpAgentConfig) {
        val env = AcpSecretResolver.storeSecrets(agentId, config.env)
        val stored = when (config) {
            is LocalAcpAgentConfig -> config.copy(env = env)
            is RemoteAcpAgentConfig -> config.copy(env = env)
        }
        encodeAndUpdateConfig(currentConfig.copy(agentServers = currentConfig.agentServers + (agentId to stored)))
    }

    override fun apply() {
        if (!isJsonValid) throw com.intellij.openapi.options.ConfigurationException("acp.json is not valid JSON")
        serverRegistry.writeConfigSync(currentConfig)
        savedConfig = currentConfig
        jsonText = currentConfig.encode()
        val removed = pendingUninstalls.values.filter { it.id !in currentConfig.agentServers }
        pendingUninstalls.clear()
        for (entry in removed) AcpAgentInstaller.uninstallAgent(entry.id, entry.distribution)
    }

    override fun reset() {
        pendingUninstalls.clear()
        savedConfig = serverRegistry.readConfigSync()
        encodeAndUpdateConfig(savedConfig)
    }
}
