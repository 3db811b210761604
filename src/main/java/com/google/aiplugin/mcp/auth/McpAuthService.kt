package com.google.aiplugin.mcp.auth

import com.google.aiplugin.mcp.McpHostImpl
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

/** Sign-in to MCP servers that need OAuth; the sign-in itself happens when the server is first connected. */
@Service
class McpAuthService {
    /** Servers known to need OAuth, with their resource-metadata address when the server gave one. */
    val pendingOAuth = java.util.concurrent.ConcurrentHashMap<String, String>()

    /** Notes the server for OAuth when it needs it, then hands on to [onReady]. */
    fun triggerProactiveAuth(serverName: String, requiresOAuth: Boolean, url: String?, resourceMetadataUri: String?, onReady: () -> Unit) {
        if (requiresOAuth && url != null) {
            McpHostImpl.LOG.info("MCP server $serverName at $url needs OAuth; signing in at its first connection")
            pendingOAuth[serverName] = resourceMetadataUri ?: ""
        }
        onReady()
    }

    companion object {
        fun getInstance(): McpAuthService = service()
    }
}
