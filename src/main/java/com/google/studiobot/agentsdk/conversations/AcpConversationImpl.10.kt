package com.google.studiobot.agentsdk.conversations

import androidx.annotation.AnyThread
import androidx.annotation.VisibleForTesting
import com.agentclientprotocol.agent.AgentInfo
import com.agentclientprotocol.client.ClientOperationsFactory
import com.agentclientprotocol.client.ClientSession
import com.agentclientprotocol.common.SessionCreationParameters
import com.agentclientprotocol.model.AgentCapabilities
import com.agentclientprotocol.model.McpServer
import com.agentclientprotocol.model.SessionId
import com.google.aiplugin.acp.AcpHostBundle
import com.google.studiobot.agentsdk.acp.AcpAuthController
import com.google.studiobot.agentsdk.acp.AcpProcessManager
import com.google.studiobot.agentsdk.acp.AcpProcessManager.AgentConnection
import com.google.studiobot.agentsdk.acp.dialect.AcpDialect
import com.google.studiobot.agentsdk.acp.tools.McpToolServerService
import com.google.studiobot.agentsdk.agents.AgentDescriptor
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import com.google.studiobot.agentsdk.trajectory.DefaultTrajectory
import com.google.studiobot.datamodel.models.ToolFunction
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.vfs.VfsUtil
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex

class AcpConversationImpl @AnyThread internal constructor(
  private val project: Project,
  override val agentDescriptor: AgentDescriptor,
  override val trajectory: DefaultTrajectory,
  private val isSubAgent: Boolean = false,
  private val isBackgroundAgent: Boolean = false,
  override val isAutonomous: Boolean = false,
  private val armingService: ArmingService? = null,
) : ManagedConversation, AcpConversation, Disposable {
  internal val LOG: Logger = Logger.getInstance(AcpConversationImpl::class.java)
  /**
   * SupervisorJob keeps one failing child coroutine from cancelling the others in this scope.
   */
  private val coroutineScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
  internal val mcpToolServerManager: McpToolServerService get() = project.service<McpToolServerService>()
  private val conversationMutex = Mutex()
  /**
   * For example, protocol id "acp" and descriptor id "x" give "jetbrains-studio-acp-x".
   */
  override val agentId: String = "jetbrains-studio-${agentDescriptor.backend.protocol.id}-${agentDescriptor.id}"
  private val processManager = service<AcpProcessManager>()
  private val authController = AcpAuthController(project, agentId, agentDescriptor.displayName, agentDescriptor::isKnownToAuthenticateViaLogin, coroutineScope)
  private val authMutex = Mutex()

  override fun isAuthRequired(): Boolean = authController.isAuthRequired

  override suspend fun login(jcefBrowser: JCefBrowser?, jcefLoginClient: JCefBrowser.JCefLoginClient?, allowBrowserFallback: Boolean): Result<Unit> {
    // Login runs over an agent connection, so the client is established first.
    val conn = establishClient()
    return authController.login(processManager, conn, jcefBrowser, jcefLoginClient, allowBrowserFallback)
  }

  override fun cancelLogin() = authController.cancelLogin()

  override suspend fun submitAuthMethod(value: String) = authController.submitAuthMethod(value)

  /**
   * Late collectors get up to the last 100 messages. When the buffer is full the oldest entries
   * are dropped, so emitters never suspend.
   */
  private val _messages = MutableSharedFlow<AcpMessage>(replay = 100, extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)
  override val messagesFlow: Flow<AcpMessage> = _messages.asSharedFlow()

  override var dispatchParameters: DispatchParameters? = null

  @Volatile
  internal var mcpAuthToken: String? = null
  @Volatile
  private var sessionCreationParams: SessionCreationParameters? = null

  internal fun authToken(): String? = mcpAuthToken

  @Volatile
  internal var activeSession: ClientSession? = null
  private var cachedDialect: AcpDialect? = null

  /** Formats ACP errors into user-friendly messages. Delegates auth error detection to [AcpAuthController]. */
  private fun formatAcpError(e: Throwable): String {
    // Auth errors are checked first so they get the auth-specific message, not the connection or
    // generic one.
    if (authController.isAuthRequiredError(e)) return authController.formatAuthError(e)
    val agentName = agentDescriptor.displayName.ifBlank { agentId }
    // The whole cause chain is searched, so a connection failure wrapped in other exceptions is
    // still reported as a connection error.
    val isConnectionError = generateSequence<Throwable>(e) { it.cause }.any { ex ->
      val m = ex.message ?: ""
      m.contains("Connection refused", ignoreCase = true) || m.contains("failed to connect", ignoreCase = true)
    }
    if (isConnectionError) return AcpHostBundle.message("acp.connection.failed.message", agentName)
    return extractErrorMessage(e).takeIf { it.isNotBlank() }
      ?.let { AcpHostBundle.message("acp.error.prefix", agentName, it) }
      ?: AcpHostBundle.message("acp.error.generic.message", agentName)
  }

  @VisibleForTesting
  internal suspend fun createSessionParameters(dialect: AcpDialect, agentInfo: AgentInfo?, systemPrompt: Map<PromptSectionType, String>, toolFunctions: List<ToolFunction>): SessionCreationParameters {
    val (cwd, additionalRoots) = resolveWorkspacePaths()
    val mcpServers = buildMcpServers(agentInfo?.capabilities, toolFunctions)
    val params = SessionCreationParameters(cwd, mcpServers, additionalRoots, dialect.sessionMeta(systemPrompt))
    sessionCreationParams = params
    return params
  }

  @VisibleForTesting
  internal suspend fun establishSession(conn: AgentConnection, params: SessionCreationParameters, sessionId: String? = null): ClientSession {
    // Fast path: try to resume an existing ACP session if one was requested and the agent supports it.
    if (sessionId != null && conn.agentInfo?.capabilities?.loadSession == true) {
      try {
        val session = conn.client.loadSession(SessionId(sessionId), params, ClientOperationsFactory { _, _ -> getClientOperations() })
        // A session that was loaded or created counts as proof that the agent accepted this
        // connection's credentials.
        processManager.markAuthenticated(conn.agentId, true)
        this@AcpConversationImpl.activeSession = session
        return session
      } catch (e: CancellationException) {
        throw e
      } catch (e: Throwable) {
        LOG.warn("Failed to resume ACP session $sessionId on agent ${conn.agentId}, falling back to new session", e)
        // Fall through to create a fresh session.
      }
    }

    val session = conn.client.newSession(params, ClientOperationsFactory { _, _ -> getClientOperations() })
    processManager.markAuthenticated(conn.agentId, true)
    activeSession = session
    return session
  }

  private fun resolveWorkspacePaths(): Pair<String, List<String>> {
    // Canonical paths are used so that symlinks are resolved.
    val primaryRoot = ProjectUtil.guessProjectDir(project)?.canonicalPath ?: project.basePath
    val roots = ProjectRootManager.getInstance(project).contentRoots
    val rootPaths = roots.mapNotNull { it.canonicalPath }

    // With no guessed project dir and no base path, the common ancestor of the content roots is
    // used. If that is missing too, session creation fails.
    val effectivePrimary = primaryRoot ?: run {
      val ancestor = VfsUtil.getCommonAncestor(ProjectRootManager.getInstance(project).contentRoots.toList())?.canonicalPath
      ancestor ?: error("Cannot initialize ACP session: Project has no valid base directory.")
    }

    // Nested content roots are dropped because they already lie under the primary path. The
    // trailing "/" keeps sibling folders: with primary "/w/app", "/w/app/lib" is dropped but
    // "/w/app2" is kept.
    val additionalRoots = rootPaths.filter { it != effectivePrimary && !it.startsWith("$effectivePrimary/") }
    return effectivePrimary to additionalRoots
  }

  private suspend fun buildMcpServers(capabilities: AgentCapabilities?, toolFunctions: List<ToolFunction> = emptyList()): List<McpServer> {
    // Each call makes a new random token and replaces the previous one, so only the most recently
    // built MCP server config matches mcpAuthToken.
    val token = UUID.randomUUID().toString()
    mcpAuthToken = token
    return listOf(mcpToolServerManager.mcpServerConfig(trajectory.id, capabilities, token, toolFunctions)) + getExternalMcpServers()
  }
}
