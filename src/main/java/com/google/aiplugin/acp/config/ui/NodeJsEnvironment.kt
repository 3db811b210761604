package com.google.aiplugin.acp.config.ui

import com.google.aiplugin.agents.npx.NodeRuntimeManager
import com.google.aiplugin.acp.config.RemoteAcpRegistryService
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.util.messages.Topic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Changes of the managed Node.js runtime, published on [AcpRuntimeEnvironmentMonitor.TOPIC]. */
interface AcpRuntimeEnvironmentListener {
    fun managedNodeUninstalled() = Unit

    fun managedNodeInstalled() = Unit

    fun runtimeUpdateIndexFetchFailed() = Unit

    fun nodeRuntimeUpdateCheckFinished(updateVersion: String?) = Unit
}

/** Looks for a newer Node.js release than the managed one, once when first asked and again on [recheckNow]. */
@Service
class AcpRuntimeEnvironmentMonitor(internal val scope: CoroutineScope) {
    @Volatile var availableUpdate: String? = null
        private set
    private var check: Job? = null
    @Volatile private var lastFailure = 0L

    init { recheckNow() }

    @Synchronized
    fun recheckNow() {
        if (check?.isActive == true) return
        check = scope.launch {
            // A failed index fetch is retried no sooner than RETRY_MS after the last failure.
            delay(lastFailure + RETRY_MS - System.currentTimeMillis())
            val publisher = ApplicationManager.getApplication().messageBus.syncPublisher(TOPIC)
            try {
                val manager = NodeRuntimeManager.getInstance()
                val latest = manager.fetchLatestVersion()
                val managed = manager.managedVersion()
                availableUpdate = latest.takeIf { managed != null && RemoteAcpRegistryService.compareVersions(it.removePrefix("v"), managed.removePrefix("v")) > 0 }
                publisher.nodeRuntimeUpdateCheckFinished(availableUpdate)
            } catch (e: Exception) {
                if (e is java.util.concurrent.CancellationException) throw e
                logger<AcpRuntimeEnvironmentMonitor>().warn("Node.js release index fetch failed: ${e.message}")
                lastFailure = System.currentTimeMillis()
                publisher.runtimeUpdateIndexFetchFailed()
            }
        }
    }

    companion object {
        private const val RETRY_MS = 30_000L
        val TOPIC: Topic<AcpRuntimeEnvironmentListener> = Topic.create("ACP runtime environment", AcpRuntimeEnvironmentListener::class.java)

        fun getInstance(): AcpRuntimeEnvironmentMonitor = service()
    }
}

/** The managed Node.js runtime as the settings page sees it. */
object NodeJsEnvironment {
    val isManaged: Boolean get() = NodeRuntimeManager.getInstance().managedVersion() != null

    fun availableUpdate(): String? = AcpRuntimeEnvironmentMonitor.getInstance().availableUpdate

    /** Installs the latest runtime in the background when none is managed (or always, with [force]); [onDone] gets the outcome. */
    fun ensureManagedNode(force: Boolean = false, onDone: (Boolean) -> Unit) {
        val monitor = AcpRuntimeEnvironmentMonitor.getInstance()
        monitor.scope.launch {
            val ok = runCatching {
                if (force || !isManaged) {
                    val manager = NodeRuntimeManager.getInstance()
                    manager.install(manager.fetchLatestVersion())
                    ApplicationManager.getApplication().messageBus.syncPublisher(AcpRuntimeEnvironmentMonitor.TOPIC).managedNodeInstalled()
                    monitor.recheckNow()
                }
            }.onFailure { logger<NodeJsEnvironment>().warn("Node.js install failed", it) }.isSuccess
            onDone(ok)
        }
    }
}
