package com.google.aiplugin.mcp.config

import com.google.aiplugin.agents.npx.NodeRuntimeManager
import com.google.aiplugin.mcp.McpHostImpl
import com.google.aiplugin.mcp.auth.McpAuthService
import com.intellij.openapi.diagnostic.ControlFlowException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext

class McpServersConfigurable() {
    private suspend fun installServer(entry: McpRegistryEntry, filterNpx: Boolean, filterDocker: Boolean, filterPython: Boolean) {
        val config = entry.toMcpServerConfig(filterNpx, filterDocker, filterPython)
        // Null means no configuration variant passed the npx, docker and python filters.
        if (config == null) {
            McpHostImpl.LOG.warn("Cannot install server ${entry.name}: no valid configuration found.")
            withContext(edtDispatcher) {
                reportMissingConfig(entry)
            }
            return
        }

        var installAborted = false
        withContext(edtDispatcher) {
            // The dialog runs on the EDT, and a true result ends the install.
            installAborted = confirmInstall(config, entry)
        }
        if (installAborted) return

        if (config is LocalMcpServerConfig && NodeRuntimeManager.isNpxCommand(config.command)) {
            try {
                NodeRuntimeManager.getInstance().getOrProvisionLatestNpxPath()
            } catch (t: Exception) {
                // Cancellation and IDE control-flow exceptions must propagate so the coroutine and
                // platform can unwind. Any other provisioning failure is only logged, and the
                // install still continues.
                if (t is CancellationException || t is ControlFlowException) throw t
                McpHostImpl.LOG.warn("Failed to ensure latest Node/NPX runtime before installing MCP server ${entry.name}", t)
            }
        }

        // This is a var because the pre-flight probe can turn it on.
        var requiresOAuth = when (config) {
            is HttpSSEMcpServerConfig -> config.oauth?.enabled == true
            is StreamableHttpMcpServerConfig -> config.oauth?.enabled == true
            else -> false
        }
        val configUrl = when (config) {
            is HttpSSEMcpServerConfig -> config.url
            is StreamableHttpMcpServerConfig -> config.httpUrl
            else -> null
        }
        var resourceMetadataUri: String? = null

        // Pre-flight OAuth Check
        if (!requiresOAuth && configUrl != null) {
            // Runs only when the config does not already enable OAuth. A 401-style
            // AuthorizationException switches the flow to OAuth and keeps the server's resource
            // metadata URI for discovery.
            try {
                if (config is HttpSSEMcpServerConfig) {
                    McpHttpClient.getInstance().get(configUrl)
                } else {
                    // Streamable HTTP endpoints are probed with a JSON-RPC initialize POST, while
                    // SSE endpoints are probed with a plain GET.
                    val payload = """{"jsonrpc": "2.0", "method": "initialize", "params": {"protocolVersion": "2024-11-05", "capabilities": {}, "clientInfo": {"name": "studio", "version": "1.0"}}, "id": 1}"""
                    McpHttpClient.getInstance().post(configUrl, payload)
                }
            } catch (e: McpHttpClient.AuthorizationException) {
                requiresOAuth = true
                resourceMetadataUri = e.resourceMetadataUri
            } catch (e: Exception) {
                // Other errors are ignored during the pre-flight check.
            }
        }

        // Called whether or not OAuth is required. Stdio configs pass a null URL.
        McpAuthService.getInstance().triggerProactiveAuth(
            entry.name, requiresOAuth, configUrl, resourceMetadataUri, { proactiveAuthCallback(configUrl, entry, resourceMetadataUri) }
        )
    }
}
