/*
 * Settings page that searches the MCP registry, lists matching entries and installs a chosen one
 * into mcp.json. Each edit to the search field cancels the previous fetch and starts a new one on
 * the IO scope, and the results replace the list contents on the EDT. An install chooses a config
 * from the runtime filters and asks the user to confirm on the EDT. It then may provision npx,
 * probes remote servers for an authorization requirement, and hands off to the auth service. The
 * auth service's callback writes the config to mcp.json. The `confirmed` map carries the config
 * from the confirmation step to that callback, keyed by entry name.
 */
package com.google.aiplugin.mcp.config

import com.google.aiplugin.agents.npx.NodeRuntimeManager
import com.google.aiplugin.mcp.McpHostImpl
import com.google.aiplugin.mcp.auth.McpAuthService
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.ui.Messages
import java.awt.BorderLayout
import java.util.concurrent.CancellationException
import javax.swing.DefaultListModel
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The MCP servers settings page: servers from the MCP registry, installed into mcp.json. */
class McpServersConfigurable() : SearchableConfigurable {
    private val edtDispatcher: CoroutineContext = Dispatchers.EDT
    /**
     * The SupervisorJob keeps a failed search or install from cancelling the other coroutines in
     * this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /** The config each confirmed install adds once its sign-in step is through. */
    private val confirmed = java.util.concurrent.ConcurrentHashMap<String, McpServerConfig>()
    private val entries = DefaultListModel<McpRegistryEntry>()
    /**
     * Starts as the names of the servers already in mcp.json, one per line, and is refreshed after
     * each install.
     */
    private val configText = JTextArea(McpServers.read().let { it.mcpServers.keys.joinToString("\n") })
    /**
     * Holds the latest registry fetch so the next keystroke can cancel it.
     */
    private var searchJob: Job? = null
    val filterNpx = JCheckBox("npx", true)
    val filterDocker = JCheckBox("docker", true)
    val filterPython = JCheckBox("python", true)

    override fun getId() = "com.android.studio.ml.McpConfigurable"

    override fun getDisplayName() = "MCP Servers"

    override fun isModified() = false

    override fun apply() = Unit

    override fun createComponent(): JComponent {
        val list = JList(entries).apply {
            // A new label is built for each cell and is opaque only when selected, so the blue
            // background shows only on the selected row.
            cellRenderer = javax.swing.ListCellRenderer<McpRegistryEntry> { _, e, _, selected, _ ->
                javax.swing.JLabel("<html><b>${e.name}</b> ${e.version.orEmpty()}<br>${e.description.orEmpty()}</html>").apply {
                    isOpaque = selected
                    background = java.awt.Color(0xCCDDFF)
                }
            }
        }
        val search = JTextField()
        // Insert, remove and attribute changes all re-run the search with the whole field text.
        search.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) = search(search.text)
            override fun removeUpdate(e: DocumentEvent) = search(search.text)
            override fun changedUpdate(e: DocumentEvent) = search(search.text)
        })
        // Does nothing when no row is selected.
        val install = JButton("Install").apply { addActionListener { list.selectedValue?.let { install(it) } } }
        val top = JPanel(BorderLayout()).apply {
            add(search, BorderLayout.CENTER)
            add(JPanel().apply { add(filterNpx); add(filterDocker); add(filterPython); add(install) }, BorderLayout.EAST)
        }
        configText.isEditable = false
        // An empty query fills the list as soon as the page is built.
        search("")
        return JPanel(BorderLayout()).apply {
            add(top, BorderLayout.NORTH)
            add(JSplitPane(JSplitPane.VERTICAL_SPLIT, JScrollPane(list), JScrollPane(configText)).apply { resizeWeight = 0.6 }, BorderLayout.CENTER)
        }
    }

    private fun search(query: String) {
        // Cancelling first means a cancelled fetch fails at withContext, so an older query cannot
        // overwrite newer results.
        searchJob?.cancel()
        searchJob = scope.launch {
            // A failed fetch is logged and becomes an empty list, which clears the shown entries.
            val found = runCatching { McpRegistryClient.fetch(query) }.onFailure { McpHostImpl.LOG.warn("MCP registry fetch failed", it) }.getOrDefault(emptyList())
            withContext(edtDispatcher) { entries.clear(); found.forEach(entries::addElement) }
        }
    }

    /** Installs [entry] in the background, with the page's filters. */
    fun install(entry: McpRegistryEntry): Job =
        scope.launch { installServer(entry, filterNpx.isSelected, filterDocker.isSelected, filterPython.isSelected) }

    private fun reportMissingConfig(entry: McpRegistryEntry) =
        Messages.showErrorDialog("${entry.name} offers no configuration for the enabled runtimes.", "Cannot Install MCP Server")

    /** Asks the user; true when the install is called off. */
    private fun confirmInstall(config: McpServerConfig, entry: McpRegistryEntry): Boolean {
        // Text shown in the dialog: the command and its arguments joined by spaces for local
        // servers, or the URL for remote ones.
        val what = when (config) {
            is LocalMcpServerConfig -> (listOf(config.command) + config.args).joinToString(" ")
            is HttpSSEMcpServerConfig -> config.url
            is StreamableHttpMcpServerConfig -> config.httpUrl
        }
        // Any answer other than Yes, including closing the dialog, aborts the install and leaves
        // nothing in `confirmed`.
        if (Messages.showYesNoDialog("Install ${entry.name}?\n$what", "Install MCP Server", null) != Messages.YES) return true
        confirmed[entry.name] = config
        return false
    }

    /** Adds the confirmed server to mcp.json, OAuth on when the server asked for it. */
    private fun proactiveAuthCallback(url: String?, entry: McpRegistryEntry, resourceMetadataUri: String?) {
        // Removing the entry means a repeated callback for the same name writes nothing.
        val config = confirmed.remove(entry.name) ?: return
        val oauth = McpOAuthConfig(enabled = true, resourceMetadataUri = resourceMetadataUri)
        // OAuth is switched on only when there is a URL and the auth service holds a pending OAuth
        // record for this name. Local configs are always stored unchanged.
        val stored = when {
            url == null || McpAuthService.getInstance().pendingOAuth[entry.name] == null -> config
            config is HttpSSEMcpServerConfig -> config.copy(oauth = oauth)
            config is StreamableHttpMcpServerConfig -> config.copy(oauth = oauth)
            else -> config
        }
        val servers = McpServers.read()
        // Map addition replaces any existing server with the same name.
        McpServers.write(servers.copy(mcpServers = servers.mcpServers + (entry.name to stored)))
        // invokeLater moves the text update onto the Swing event thread, whatever thread the
        // callback runs on.
        javax.swing.SwingUtilities.invokeLater { configText.text = McpServers.read().mcpServers.keys.joinToString("\n") }
    }

    private suspend fun installServer(entry: McpRegistryEntry, filterNpx: Boolean, filterDocker: Boolean, filterPython: Boolean) {
        val config = entry.toMcpServerConfig(filterNpx, filterDocker, filterPython)
        if (config == null) {
            McpHostImpl.LOG.warn("Cannot install server ${entry.name}: no valid configuration found.")
            withContext(edtDispatcher) {
                reportMissingConfig(entry)
            }
            return
        }

        // This is a var because it is assigned inside the withContext lambda that runs on the EDT.
        var installAborted = false
        withContext(edtDispatcher) {
            installAborted = confirmInstall(config, entry)
        }
        if (installAborted) return

        // A provisioning failure is only logged and the install goes on. Cancellation and
        // control-flow exceptions are rethrown so they still propagate.
        if (config is LocalMcpServerConfig && NodeRuntimeManager.isNpxCommand(config.command)) {
            try {
                NodeRuntimeManager.getInstance().getOrProvisionLatestNpxPath()
            } catch (t: Exception) {
                if (t is CancellationException || t is ControlFlowException) throw t
                McpHostImpl.LOG.warn("Failed to ensure latest Node/NPX runtime before installing MCP server ${entry.name}", t)
            }
        }

        // The starting value comes from the config's own oauth flag, and the probe below may raise
        // it.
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
            try {
                if (config is HttpSSEMcpServerConfig) {
                    // SSE endpoints are probed with a GET. Streamable HTTP endpoints get a
                    // JSON-RPC initialize POST instead.
                    McpHttpClient.getInstance().get(configUrl)
                } else {
                    val payload = """{"jsonrpc": "2.0", "method": "initialize", "params": {"protocolVersion": "2024-11-05", "capabilities": {}, "clientInfo": {"name": "studio", "version": "1.0"}}, "id": 1}"""
                    McpHttpClient.getInstance().post(configUrl, payload)
                }
            } catch (e: McpHttpClient.AuthorizationException) {
                // An authorization failure marks OAuth as required and keeps the server's resource
                // metadata URI for the OAuth config.
                requiresOAuth = true
                resourceMetadataUri = e.resourceMetadataUri
            } catch (e: Exception) {
                // Other errors are ignored during the pre-flight check.
            }
        }

        // The callback captures the URL and metadata URI found here. mcp.json is written only when
        // the auth service invokes it.
        McpAuthService.getInstance().triggerProactiveAuth(
            entry.name, requiresOAuth, configUrl, resourceMetadataUri, { proactiveAuthCallback(configUrl, entry, resourceMetadataUri) }
        )
    }
}
