/*
 * Runs one ACP agent install from a registry entry as a suspend call. The installer produces a
 * config, which is merged into the configurable's in-memory state on the UI dispatcher. If the
 * agent is already configured and no uninstall is pending, the config is also written to disk on
 * top of the existing local entry. On failure, other than cancellation or control-flow exceptions,
 * the previous config is restored in the UI and an error notification is shown. Whatever the
 * outcome, finish removes this coroutine's Job from installJobs and clears the installing state;
 * UI work uses the EDT when an application exists, otherwise the configurable's default
 * dispatcher.
 */
package com.google.aiplugin.acp.config

import com.google.aiplugin.acp.AcpHostBundle
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.ControlFlowException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * Background install coroutine for a single ACP server.
 *
 * Installs the agent and updates the on-disk config and the UI.
 */
internal class InstallServerJob(
    private val entry: AcpRegistryEntry,
    private val configurable: AcpServersConfigurable,
    private val isBinary: Boolean,
    private val existing: AcpAgentConfig?,
) {

    suspend fun run(scope: CoroutineScope) {
        try {
            installFromRegistry()
        } catch (e: Exception) {
            // Cancellation and control-flow exceptions are rethrown so the coroutine ends the
            // normal way; only real failures are rolled back and reported, and finish still runs.
            if (e is CancellationException || e is ControlFlowException) throw e
            LOG.warn("Background installation failed for agent ${entry.id}", e)

            // Restore existing configuration to show in UI.
            val uiDispatcher = if (ApplicationManager.getApplication() != null) Dispatchers.EDT else configurable.defaultDispatcher
            // NonCancellable lets the rollback complete even when the job was cancelled while the
            // failure was being handled.
            withContext(NonCancellable + uiDispatcher) {
                configurable.rollbackAgentIfAbsent(entry, existing)
            }

            notifyFailure(e)
        } finally {
            finish(scope)
        }
    }

    private suspend fun installFromRegistry() {
        val installedConfig = AcpAgentInstaller.installAgent(entry)
        val uiDispatcher = if (ApplicationManager.getApplication() != null) Dispatchers.EDT else configurable.defaultDispatcher

        withContext(uiDispatcher) {
            configurable.mergeInstalledAgent(entry, installedConfig, isBinary)
        }

        val configured = configurable.serverRegistry.isAgentConfigured(entry.id)
        // Disk is written only for an agent that is already configured and has no pending
        // uninstall, so this path never creates or revives a disk entry.
        if (configured && !configurable.isUninstallPending(entry.id)) {
            val currentDisk = configurable.serverRegistry.readConfig()
            val diskExisting = currentDisk.agentServers[entry.id]
            if (diskExisting is LocalAcpAgentConfig) {
                // Persist using disk args as base so customizations are preserved.
                val command = installedConfig.command
                val args = mergeAgentArgs(diskExisting.args, installedConfig, entry)
                // Binary installs keep no version; otherwise the installer's version wins, falling
                // back to the one already on disk.
                val version = if (isBinary) null else (installedConfig.version ?: diskExisting.version)

                val updatedDiskConfig = diskExisting.copy(
                    command = command,
                    args = args,
                    env = stripInternalEnv(installedConfig.env + diskExisting.env),
                    version = version
                )

                configurable.serverRegistry.installAgent(entry.id, updatedDiskConfig)
            }
        }
    }

    private suspend fun finish(scope: CoroutineScope) {
        val myJob = scope.coroutineContext[Job]
        if (myJob != null) {
            // The two-argument remove deletes the entry only while it still maps to this Job, so a
            // newer install started for the same id stays tracked.
            configurable.installJobs.remove(entry.id, myJob)
        }
        // Cleanup runs on the UI dispatcher even when cancelled.
        val uiDispatcher = if (ApplicationManager.getApplication() != null) Dispatchers.EDT else configurable.defaultDispatcher
        withContext(NonCancellable + uiDispatcher) {
            configurable.clearInstallingState(entry)
        }
    }

    private fun notifyFailure(e: Exception) {
        try {
            val group = NotificationGroupManager.getInstance()
                .getNotificationGroup("Acp Host")
            if (group != null) {
                val notification = group.createNotification(
                    AcpHostBundle.message("acp.registry.install.error.title", entry.name),
                    e.localizedMessage ?: e.message ?: "Installation failed",
                    NotificationType.ERROR
                )
                notification?.notify(null)
            }
        } catch (ignored: Throwable) {}
    }
}
