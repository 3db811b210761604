package com.google.aiplugin.mcp

import com.intellij.openapi.diagnostic.logger

/** The MCP host; here only its log, which the MCP settings page writes to. */
class McpHostImpl {
    companion object {
        val LOG = logger<McpHostImpl>()
    }
}
