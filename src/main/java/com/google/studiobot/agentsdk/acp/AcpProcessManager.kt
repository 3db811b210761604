/*
 * Launches, tracks and shuts down local agent processes that talk the ACP protocol over stdio,
 * keeping one connection per agent id and publishing each agent's authentication state as a flow.
 * A connect request takes the agent's config from the local registry or from the caller. It then
 * builds a command line with a layered environment, starts the process, wires stdout and stdin
 * into a protocol transport, and runs an initialize handshake under a timeout while a monitor
 * watches for early exit. Only connections that finish the handshake are stored, in a concurrent
 * map; a mutex serializes creation, and a primary id picks the default connection. Authentication,
 * logout and disconnect update both the connection's flag and the shared auth-state map, and the
 * chosen auth method is saved to or cleared from the registry.
 */
package com.google.studiobot.agentsdk.acp

import com.agentclientprotocol.agent.AgentInfo
import com.agentclientprotocol.client.Client
import com.agentclientprotocol.client.ClientInfo
import com.agentclientprotocol.client.GlobalElicitationHandler
import com.agentclientprotocol.model.AuthCapabilities
import com.agentclientprotocol.model.AuthMethod
import com.agentclientprotocol.model.AuthMethodId
import com.agentclientprotocol.model.AuthenticateResponse
import com.agentclientprotocol.model.ClientCapabilities
import com.agentclientprotocol.model.CreateElicitationRequest
import com.agentclientprotocol.model.CreateElicitationResponse
import com.agentclientprotocol.model.ElicitationAction
import com.agentclientprotocol.model.ElicitationCapabilities
import com.agentclientprotocol.model.ElicitationFormCapabilities
import com.agentclientprotocol.model.ElicitationMode
import com.agentclientprotocol.model.ElicitationUrlCapabilities
import com.agentclientprotocol.model.FileSystemCapability
import com.agentclientprotocol.model.LogoutResponse
import com.agentclientprotocol.model.PlanCapabilities
import com.agentclientprotocol.protocol.Protocol
import com.agentclientprotocol.transport.StdioTransport
import com.agentclientprotocol.transport.Transport
import com.android.tools.idea.flags.StudioFlags
import com.google.aiplugin.acp.config.AcpAgentConfig
import com.google.aiplugin.acp.config.AcpSecretResolver
import com.google.aiplugin.acp.config.AcpServers
import com.google.aiplugin.acp.config.LocalAcpAgentConfig
import com.google.aiplugin.acp.config.LocalAcpServerRegistry
import com.google.aiplugin.acp.config.findServerConfig
import com.google.aiplugin.acp.config.hasSameProcessLaunch
import com.google.aiplugin.acp.config.withAuthMethod
import com.google.aiplugin.agents.npx.NodeRuntimeManager
import com.google.studiobot.agentsdk.acp.dialect.AcpDialect
import com.google.studiobot.agentsdk.acp.dialect.AcpDialects
import com.google.studiobot.agentsdk.acp.dialect.selectAuthMethod
import com.google.studiobot.agentsdk.agents.AgentDescriptor
import com.google.studiobot.agentsdk.conversations.planning.Artifact
import com.google.studiobot.agentsdk.conversations.planning.ArtifactDirectory
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.KillableProcessHandler
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.util.io.awaitExit
import java.io.File
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.jetbrains.annotations.VisibleForTesting

/**
 * A project-level service whose injected coroutine scope sets its lifetime: cancelling the scope
 * runs disconnect through the init block.
 */
@Service(Service.Level.PROJECT)
class AcpProcessManager(private val project: Project, private val scope: CoroutineScope) : Disposable {

  private val logger = thisLogger()

  /**
   * Live connections keyed by agent id. Outside tests an entry is added only after a successful
   * handshake, and it is removed by disconnect or by AgentConnection.dispose.
   */
  private val connections = ConcurrentHashMap<String, AgentConnection>()
  /**
   * Serializes connection creation in getOrCreateConnection, so two callers for the same id do not
   * both launch a process. Reads of connections take no lock.
   */
  private val connectionMutex = Mutex()
  /**
   * Id of the default connection used when getConnection gets no id. It is cleared whenever that
   * agent is disconnected or its connection disposed.
   */
  @Volatile private var primaryAgentId: String? = null

  /**
   * Agent id to authenticated flag, for observers. Each change here goes with setting
   * isAuthenticated on the matching connection, and a full disconnect empties the map.
   */
  private val _authStates = MutableStateFlow<Map<String, Boolean>>(emptyMap())
  val authStates: StateFlow<Map<String, Boolean>> = _authStates.asStateFlow()

  /**
   * Opens a URL received in a URL elicitation. When null, [BrowserUtil.browse] is used. Swapped in
   * tests so a unit test does not open a real browser.
   */
  var urlOpener: ((String) -> Unit)? = null

  /**
   * Answers agent-initiated elicitations that are not tied to a session. Only URL mode is acted
   * on, by opening the URL in a browser. Any other mode, an invalid URL or a failure to open
   * answers Cancel.
   */
  private val globalElicitationHandler =
    object : GlobalElicitationHandler {
      override suspend fun createElicitation(
        request: CreateElicitationRequest
      ): CreateElicitationResponse {
        val mode = request.mode
        if (mode is ElicitationMode.Url) {
          val url = mode.url
          if (!isValidBrowserUrl(url)) {
            logger.warn(
              "Rejected ACP URL elicitation with invalid or unsafe scheme: $url"
            )
            return CreateElicitationResponse(
              action = ElicitationAction.Cancel
            )
          }
          logger.info("Received ACP URL elicitation: $url")
          return try {
            // Uses the platform browser when no test opener has been set.
            val opener = urlOpener ?: { urlToOpen: String -> BrowserUtil.browse(urlToOpen) }
            opener(url)
            CreateElicitationResponse(action = ElicitationAction.Accept())
          } catch (e: CancellationException) {
            throw e
          } catch (e: Exception) {
            logger.warn("Failed to open browser URL for elicitation: $url", e)
            CreateElicitationResponse(
              action = ElicitationAction.Cancel
            )
          }
        }
        logger.warn("Unsupported global elicitation mode received: $mode")
        return CreateElicitationResponse(action = ElicitationAction.Cancel)
      }
    }

  /**
   * Suspends until the service scope is cancelled, then the finally block disposes every
   * connection and kills its process.
   */
  init {
    scope.launch {
      try {
        awaitCancellation()
      } finally {
        disconnect()
      }
    }
  }

  // Views of the primary connection
  val primaryConnection: AgentConnection?
    get() = getConnection()

  /**
   * Both read-only views follow whichever connection getConnection() picks as the default at the
   * moment of access.
   */
  var connectedAgentVersion: String?
    get() = primaryConnection?.agentVersion
    private set(value) {}

  var connectedAgentInfo: AgentInfo?
    get() = primaryConnection?.agentInfo
    private set(value) {}

  /**
   * True if any stored connection still has a live process. A connection with no process handler
   * counts as alive.
   */
  fun isConnected(): Boolean = connections.values.any { it.isAlive() }

  /**
   * Gets agent authentication status. If no agentId is provided, checks status of the primary
   * connected agent.
   */
  fun isAuthenticated(agentId: String? = null): Boolean {
    // An unknown or dead agent reports false. The lookup also evicts a dead connection as a side
    // effect.
    return getConnection(agentId)?.isAuthenticated ?: false
  }

  /**
   * Marks an agent as authenticated or not.
   */
  fun markAuthenticated(agentId: String, isAuthenticated: Boolean = true) {
    // The flow entry is written even when no connection exists, so observers can hold a state for
    // an agent that is not connected.
    getConnection(agentId)?.isAuthenticated = isAuthenticated
    _authStates.update { it + (agentId to isAuthenticated) }
  }

  /**
   * With no id, the lookup prefers the "android-studio-agent-v2" connection, then the primary id,
   * then any stored connection. A found connection whose process has exited is disposed, which
   * removes it and may clear the primary id, and null is returned, so callers never get a dead
   * connection.
   */
  fun getConnection(agentId: String? = null): AgentConnection? {
    val direct = if (agentId != null) {
      connections[agentId]
    } else {
      connections["android-studio-agent-v2"]
        ?: primaryAgentId?.let { connections[it] }
        ?: connections.values.firstOrNull()
    }
    if (direct != null && !direct.isAlive()) {
      direct.dispose()
      return null
    }
    return direct
  }

  fun findFirstAgentDescriptor(): AgentDescriptor? {
    // Returns null whenever the ACP client flag is off.
    if (!StudioFlags.STUDIOBOT_ACP_CLIENT_ENABLED.get()) return null
    val conn = getConnection()
    // A live connection to any other agent wins. Otherwise the registry is read synchronously, and
    // a read failure yields null rather than an exception.
    if (conn != null && conn.agentId != "android-studio-agent-v2") {
      return createAgentDescriptor(conn.agentId)
    }
    val servers = runCatching { LocalAcpServerRegistry.getInstance().readConfigSync() }.getOrNull() ?: return null
    val entry = findFirstAgentEntry(servers) ?: return null
    return createAgentDescriptor(entry.key)
  }

  /**
   * The fast path without the lock reuses an existing connection unless the caller passes a custom
   * config that differs from the one it was launched with. A connection with no recorded config is
   * always reused. Example: existing config A with customConfig B goes on to relaunch, while
   * customConfig null reuses A.
   */
  suspend fun getOrCreateConnection(
    agentId: String,
    env: Map<String, String> = emptyMap(),
    customConfig: AcpAgentConfig? = null,
    trajectoryId: String? = null,
  ): AgentConnection {
    val existing = getConnection(agentId)
    if (existing != null && (customConfig == null || existing.config == null || existing.config == customConfig)) {
      return existing
    }

    // Resolved before taking the lock. Throws IllegalStateException if the id is not in the
    // registry.
    val agentConfig = getAgentConfig(agentId, customConfig)

    // Checks again under the mutex, because another caller may have launched this agent while this
    // one waited; that connection is then returned. A new launch runs as cancellable background
    // progress on the IO dispatcher.
    return connectionMutex.withLock {
      val connection = getConnection(agentId)
      if (connection != null && (connection.config == null || connection.config == agentConfig)) {
        connection
      } else {
        withBackgroundProgress(project, "Starting ACP Agent ($agentId)...", cancellable = true) {
          withContext(Dispatchers.IO) {
            launchAgentConnection(agentId, agentConfig, env, trajectoryId)
          }
        }
      }
    }
  }

  suspend fun connectAgent(
    agentId: String,
    env: Map<String, String> = emptyMap(),
    customConfig: AcpAgentConfig? = null,
    trajectoryId: String? = null,
  ): AgentConnection = getOrCreateConnection(agentId, env, customConfig, trajectoryId)

  private suspend fun getAgentConfig(agentId: String, customConfig: AcpAgentConfig?): AcpAgentConfig {
    if (customConfig != null) return customConfig
    val servers = LocalAcpServerRegistry.getInstance().readConfig()
    return servers.agentServers[agentId] ?: throw IllegalStateException("Agent $agentId not found in acp.json")
  }

  private suspend fun launchAgentConnection(
    agentId: String,
    config: AcpAgentConfig,
    extraEnv: Map<String, String>,
    trajectoryId: String? = null,
  ): AgentConnection {
    // Only local, command-based configs can be launched; any other kind fails here before a
    // process starts.
    val localConfig =
      config as? LocalAcpAgentConfig ?: error("Non-local ACP agent configuration is not supported: $config")
    val dialect = AcpDialects.resolve(agentId)
    // Synchronized because the stderr reader coroutine appends to it while failLaunch and the exit
    // monitor read it.
    val recentStderr = Collections.synchronizedList(mutableListOf<String>())
    val processHandler = startAcpProcess(agentId, localConfig, extraEnv, dialect, recentStderr)
    val transport = createTransport(agentId, processHandler.process)
    // The protocol runs in the service scope, so it outlives this call; on failure failLaunch
    // closes it.
    val proto = Protocol(scope, transport)
    proto.start()

    val acpClient = Client(proto, globalElicitationHandler)

    // The handshake races a 30-second timeout and a process-exit monitor. Any throwable,
    // cancellation included, goes to failLaunch, which kills the process and always throws.
    val agentInfo =
      try {
        HandshakeWithTimeout(processHandler, recentStderr, agentId, this, acpClient, trajectoryId).invoke()
      } catch (e: Throwable) {
        failLaunch(e, agentId, processHandler, proto, recentStderr)
      }

    logger.info(
      "Connected to ACP agent $agentId: ${agentInfo.implementation?.name} ${agentInfo.implementation?.version}"
    )

    val conn = AgentConnection(agentId, processHandler, proto, acpClient, agentInfo, config, dialect = dialect)
    // A connection launched for another config is replaced; its process is ended, not left running.
    connections.put(agentId, conn)?.dispose()
    // The handshake succeeded, so the collected stderr is no longer needed.
    recentStderr.clear()
    // Runs after the replaced connection's dispose, which clears primaryAgentId if it held this
    // same id; the null check then restores it. The first agent to connect becomes primary, and
    // "android-studio-agent-v2" always takes over as primary.
    if (primaryAgentId == null || agentId == "android-studio-agent-v2") primaryAgentId = agentId
    // Publishes false for the new connection, since it is created with isAuthenticated left at its
    // default.
    _authStates.update { it + (agentId to conn.isAuthenticated) }
    return conn
  }

  /**
   * Returns Nothing because it always throws. It builds a message from the exit code, a timeout
   * and the captured stderr, removes a corrupted npx cache directory that stderr points at,
   * force-kills the process tree, and closes the streams and the protocol before rethrowing.
   */
  private fun failLaunch(
    e: Throwable,
    agentId: String,
    processHandler: KillableProcessHandler,
    proto: Protocol,
    recentStderr: List<String>,
  ): Nothing {
    // Joined under the list's own lock, as iterating a synchronizedList requires.
    val stderrOutput = synchronized(recentStderr) { recentStderr.joinToString("\n") }

    // Parse and clean corrupted NPX cache directory if error log references a specific package.json
    val npxPathRegex = Regex("open '([^']*/\\.npm/_npx/([a-zA-Z0-9_-]+)/package\\.json)'")
    // Example: stderr containing "open '/x/.npm/_npx/ab12/package.json'" gives the path group
    // "/x/.npm/_npx/ab12/package.json" and the cache id "ab12".
    val matchResult = npxPathRegex.find(stderrOutput)
    if (matchResult != null) {
      val pathString = matchResult.groupValues[1]
      val cacheId = matchResult.groupValues[2]
      val packageJsonFile = File(pathString).toPath().normalize().toFile()
      val cacheDirToClean = packageJsonFile.parentFile
      // The names are checked again after normalization, so the only directory removed is one
      // named by the cache id, directly inside "_npx", directly inside ".npm", and it must exist.
      if (cacheDirToClean != null && cacheDirToClean.exists() && cacheDirToClean.name == cacheId) {
        val parentFolder = cacheDirToClean.parentFile
        if (parentFolder != null && parentFolder.name == "_npx") {
          val grandParent = parentFolder.parentFile
          if (grandParent != null && grandParent.name == ".npm") {
            logger.warn("Cleaning up corrupted npx cache directory: ${cacheDirToClean.absolutePath}")
            cacheDirToClean.deleteRecursively()
          }
        }
      }
    }

    // The exit code is read only from a dead process, because exitValue throws on a live one.
    // runCatching turns any failure into null.
    val exitCode =
      if (!processHandler.process.isAlive) {
        kotlin
          .runCatching { processHandler.process.exitValue() }
          .getOrNull()
      } else {
        null
      }
    val detailMsg = buildString {
      append("Failed to establish ACP connection with agent '$agentId'")
      if (exitCode != null) {
        append(" (process exited with code $exitCode)")
      }
      // A timeout takes precedence over the exception message. Example: a timeout with exit code 1
      // gives "...'(process exited with code 1): handshake timed out after 30s".
      if (e is TimeoutCancellationException) {
        append(": handshake timed out after $HANDSHAKE_TIMEOUT")
      } else if (e.message != null) {
        append(": ${e.message}")
      }
      if (stderrOutput.isNotBlank()) {
        append("\nProcess stderr:\n$stderrOutput")
      }
    }
    logger.warn(detailMsg, e)

    // Descendants are killed first so that child processes do not outlive the parent. Each stream
    // close is wrapped so one failure does not skip the rest, and destroyProcess runs regardless.
    try {
      val process = processHandler.process
      if (process.isAlive) {
        process
          .toHandle()
          .descendants()
          .forEach { it.destroyForcibly() }
        process.destroyForcibly()
      }
      kotlin
        .runCatching { process.inputStream.close() }
      kotlin
        .runCatching { process.outputStream.close() }
      kotlin
        .runCatching { process.errorStream.close() }
    } catch (ignored: Exception) {} finally {
      processHandler.destroyProcess()
    }
    try {
      proto.close()
    } catch (ignored: Exception) {}

    // Plain cancellation propagates unchanged so the caller's coroutine cancels normally. A
    // timeout, which is also a CancellationException, and every other failure are wrapped with the
    // detailed message.
    if (e is CancellationException && e !is TimeoutCancellationException) throw e
    throw IllegalStateException(detailMsg, e)
  }

  /**
   * Builds the [GeneralCommandLine] for an ACP agent process without starting it: resolves the
   * command through the isolated Node runtime, sets its working directory and environment.
   */
  @VisibleForTesting
  fun buildCommandLine(
    agentId: String,
    config: LocalAcpAgentConfig,
    extraEnv: Map<String, String>,
    dialect: AcpDialect,
  ): GeneralCommandLine {
    // A null or blank command fails with IllegalStateException before any environment work.
    val command = config.command
    if (command.isNullOrBlank()) {
      error("No command configured for ACP agent $agentId")
    }

    // 1. Initialize environment with isolated PATH/Node.
    val isolatedEnv = NodeRuntimeManager.getInstance().getIsolatedEnvironment()
    // Each later putAll overwrites earlier keys, so extraEnv beats config env, which beats the
    // isolated runtime env. The dialect's map is applied last and is computed from the merged
    // result.
    val resolvedEnv = isolatedEnv.toMutableMap()

    // 2. Resolve and override with config environment variables.
    val configEnv = AcpSecretResolver.resolveEnv(agentId, config.env)
    resolvedEnv.putAll(configEnv)

    // 3. Override with runtime-specific environment variables (e.g. extraEnv from caller).
    resolvedEnv.putAll(extraEnv)

    // 4. Apply dialect-required launch env defaults.
    resolvedEnv.putAll(dialect.launchEnv(resolvedEnv))

    // The runtime manager may rewrite the command and args. The list that is logged and run is the
    // resolved one, not config.command.
    val resolvedCommandList = NodeRuntimeManager.getInstance().resolveNpxCommand(command, config.args)
    logger.info("Launching ACP process ($agentId): ${resolvedCommandList.joinToString(" ")}")

    // Set executable permission on script if it exists and is a file
    try {
      val file = File(command)
      // Only a command that names an existing file is touched, so a bare name like "npx" is
      // skipped. Failures are logged at debug level and ignored.
      if (file.exists() && file.isFile) file.setExecutable(true, true)
    } catch (e: Exception) {
      logger.debug("Failed to set executable permissions for $command", e)
    }

    // The working directory stays at the default when cwd is null.
    return GeneralCommandLine(resolvedCommandList).withEnvironment(resolvedEnv).apply {
      config.cwd?.let { withWorkDirectory(it) }
    }
  }

  /** Builds [buildCommandLine] and starts the ACP process, collecting its stderr. */
  private fun startAcpProcess(
    agentId: String,
    config: LocalAcpAgentConfig,
    extraEnv: Map<String, String>,
    dialect: AcpDialect,
    stderrCollector: MutableList<String>? = null,
  ): KillableProcessHandler {
    val cmd = buildCommandLine(agentId, config, extraEnv, dialect)
    return KillableProcessHandler(cmd).also { handler ->
      scope.launch(Dispatchers.IO) {
        runCatching {
          // Stderr is read on the IO dispatcher for the whole life of the process. A line is kept
          // only while no stored connection owns this handler, which in practice means during the
          // handshake. Read errors end the loop without surfacing.
          handler.process.errorStream.bufferedReader().forEachLine { line ->
            // Lines are retained only until the connection for this process is registered.
            if (connections.values.none { it.processHandler === handler }) stderrCollector?.add(line)
          }
        }
      }
    }
  }

  /**
   * Each stdout line becomes one inbound message. Outbound messages are written to stdin with a
   * trailing newline and flushed at once so the agent sees each one without delay. Both directions
   * are logged at info level.
   */
  private fun createTransport(agentId: String, process: Process): Transport {
    val inboundAgentStdoutFlow: Flow<String> =
      flow {
          // useLines closes the reader when the stream ends.
          process.inputStream.bufferedReader().useLines { lines ->
            for (line in lines) {
              logger.info("[ACP Agent ($agentId) -> IDE] $line")
              emit(line)
            }
          }
        }
        .flowOn(Dispatchers.IO)

    val outboundStudioStdinWriter: suspend (String) -> Unit = { jsonLine ->
      logger.info("[IDE -> ACP Agent ($agentId)] $jsonLine")
      withContext(Dispatchers.IO) {
        process.outputStream.write((jsonLine + "\n").toByteArray())
        process.outputStream.flush()
      }
    }

    return StdioTransport(
      scope,
      Dispatchers.IO,
      inboundAgentStdoutFlow,
      outboundStudioStdinWriter,
      "StudioAcpStdio_$agentId",
    )
  }

  /**
   * Advertises file read/write, terminal, auth, and both form and URL elicitation, plus plan
   * capabilities when the flag allows. Returns the agent's initialize result; during a launch it
   * runs inside HandshakeWithTimeout.
   */
  internal suspend fun performHandshake(client: Client, trajectoryId: String? = null): AgentInfo {
    val fileSystemCapability =
      FileSystemCapability(readTextFile = true, writeTextFile = true)

    val planCapabilities = maybeBuildPlanCapabilities(trajectoryId)

    val clientInfo =
      ClientInfo(
        capabilities =
          ClientCapabilities(
            fs = fileSystemCapability,
            terminal = true,
            plan = planCapabilities,
            auth = AuthCapabilities(),
            elicitation =
              ElicitationCapabilities(
                form = ElicitationFormCapabilities(),
                url = ElicitationUrlCapabilities(),
              ),
          )
      )
    return client.initialize(clientInfo)
  }

  /**
   * Returns null when the flag is off. Without a trajectory id no artifact directory is created,
   * and the instructions leave out the path clause.
   */
  private suspend fun maybeBuildPlanCapabilities(trajectoryId: String?): PlanCapabilities? {
    if (!StudioFlags.STUDIOBOT_ACP_PLAN_CAPABILITIES_ENABLED.get()) return null
    val artifactDir =
      trajectoryId?.let {
        ArtifactDirectory.getOrCreateArtifactDirectory(project, it)
      }
    // Example: the path "/p/art" gives "...artifact directory at '/p/art' and follow..."; with no
    // directory the text reads "...artifact directory and follow...".
    val dirPath = artifactDir?.path?.let { " at '$it'" } ?: ""
    return PlanCapabilities(
      meta =
        buildJsonObject {
          put(
            "instructions",
            "You MUST store all session-related artifacts in the active session's designated artifact " +
              "directory$dirPath and follow the standard '.artifact.md' naming patterns (such as " +
              "'${Artifact.IMPLEMENTATION_PLAN.fileName}', '${Artifact.TASK_LIST.fileName}', and " +
              "'${Artifact.WALKTHROUGH.fileName}').",
          )
        }
    )
  }

  /**
   * Connects to the agent if not already connected (lazily discovers auth methods), and returns the
   * authentication methods it advertises during initialization. Returns an empty list if connection
   * or method discovery fails.
   */
  suspend fun getAuthMethods(
    agentId: String,
    customConfig: AcpAgentConfig? = null,
  ): List<AuthMethod> {
    // Reuses the existing connection's initialize info when relaunching would start the same
    // process; otherwise it connects, possibly relaunching, and reads the methods from the new
    // info. The handler is chosen by the agent's protocol version.
    val existing = getConnection(agentId)
    val existingInfo = existing?.agentInfo
    if (
      existing != null &&
        existingInfo != null &&
        (existing.config == null || customConfig == null || existing.config.hasSameProcessLaunch(customConfig))
    ) {
      return AcpAuthHandler.createHandler(existingInfo.protocolVersion).getAuthMethods(existingInfo)
    }
    return try {
      val conn = connectAgent(agentId, customConfig = customConfig)
      AcpAuthHandler.createHandler(conn.agentInfo?.protocolVersion).getAuthMethods(conn.agentInfo)
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      logger.warn("Failed to discover auth methods for agent $agentId", e)
      emptyList()
    }
  }

  suspend fun authenticateAgent(
    agentId: String,
    methodId: String? = null,
    customConfig: AcpAgentConfig? = null
  ): AuthenticateResponse {
    val existing = getConnection(agentId)
    // Uses the same reuse rule as getAuthMethods; otherwise connectAgent may launch a new process.
    val conn = if (existing != null && (existing.config == null || customConfig == null || existing.config.hasSameProcessLaunch(customConfig))) {
      existing
    } else {
      connectAgent(agentId, customConfig = customConfig)
    }
    val authHandler = AcpAuthHandler.createHandler(conn.agentInfo?.protocolVersion)
    val agentMethods = authHandler.getAuthMethods(conn.agentInfo)

    // The caller's config wins over the registry entry; a registry read failure just leaves the
    // value null.
    val configuredAuthMethod =
      customConfig?.authMethod
        ?: runCatching {
          LocalAcpServerRegistry.getInstance().readConfig().agentServers[conn.agentId]?.authMethod
        }.getOrNull()
    // If the agent advertises no methods, the requested or configured id is used unchecked. A
    // requested id must resolve through the dialect against the advertised list, or the call
    // fails. Otherwise the dialect selects, guided by the configured method. Example: advertised
    // [a, b] with a methodId "c" that the dialect cannot map throws, listing [a, b].
    val effectiveMethodId =
      when {
        agentMethods.isEmpty() -> {
          methodId ?: configuredAuthMethod
        }

        methodId != null -> {
          conn.dialect.resolveAuthMethod(methodId, agentMethods)?.id?.value
            ?: error(
              "Requested auth method '$methodId' is not supported by agent ${conn.agentId}. Available methods: ${agentMethods.map { it.id.value }}"
            )
        }

        else -> {
          selectAuthMethod(conn.dialect, configuredAuthMethod, agentMethods)?.id?.value
        }
      }
    // Null arises when nothing was requested or configured and no advertised method was selected.
    if (effectiveMethodId == null) {
      error("Agent ${conn.agentId} does not support or declare any authentication methods.")
    }

    logger.info("Authenticating ACP agent ${conn.agentId} (v${conn.agentInfo?.protocolVersion}) with auth method: $effectiveMethodId")

    // On any login failure the agent is marked unauthenticated on the connection and in the flow
    // before the error is rethrown.
    val response = try {
      authHandler.login(conn.client, AuthMethodId(effectiveMethodId))
    } catch (e: Throwable) {
      conn.isAuthenticated = false
      _authStates.update { it + (conn.agentId to false) }
      throw e
    }
    conn.isAuthenticated = true
    _authStates.update { it + (conn.agentId to true) }

    // Persist chosen auth method for this agent ID
    try {
      val serverRegistry = LocalAcpServerRegistry.getInstance()
      val servers = serverRegistry.readConfig()
      // Falls back to the connection's own config and then to an empty local config, so the write
      // can create a registry entry for an agent launched from a custom config. The write happens
      // only when the stored method differs.
      val currentConfig = servers.agentServers[conn.agentId] ?: conn.config ?: LocalAcpAgentConfig()
      if (currentConfig.authMethod != effectiveMethodId) {
        serverRegistry.writeConfigSync(
          servers.copy(
            agentServers =
              servers.agentServers +
                  (conn.agentId to currentConfig.withAuthMethod(effectiveMethodId))
          )
        )
      }
    } catch (e: Throwable) {
      // Persisting the auth method is best-effort; failing here must not mask a successful login.
      logger.warn("Failed to persist authenticated auth method for ${conn.agentId}", e)
    }

    logger.info("Authentication completed for ${conn.agentId}: $response")
    return response
  }

  suspend fun logoutAgent(agentId: String? = null, customConfig: AcpAgentConfig? = null): LogoutResponse? {
    val effectiveAgentId = agentId ?: primaryAgentId
    // The lookup uses the raw agentId, so a null id goes through getConnection's fallback chain.
    // The method returns null without acting when the custom config would launch a different
    // process than the current connection.
    val conn = getConnection(agentId)
    if (customConfig != null && conn?.config != null && !conn.config.hasSameProcessLaunch(customConfig)) {
      return null
    }
    if (effectiveAgentId != null) {
      try {
        val serverRegistry = LocalAcpServerRegistry.getInstance()
        val servers = serverRegistry.readConfig()
        // Clears the saved method for both the effective id and the explicit id, without
        // duplicates. The registry is rewritten only if an entry changed, and failures are only
        // logged.
        val agentIdsToClear = listOfNotNull(effectiveAgentId, agentId).distinct()
        var updatedAgentServers = servers.agentServers
        for (id in agentIdsToClear) {
          val entry = updatedAgentServers[id]
          if (entry != null && entry.authMethod != null) {
            updatedAgentServers = updatedAgentServers + (id to entry.withAuthMethod(null))
          }
        }
        if (updatedAgentServers != servers.agentServers) {
          serverRegistry.writeConfigSync(servers.copy(agentServers = updatedAgentServers))
        }
      } catch (e: Exception) {
        logger.warn("Failed to clear persisted auth method during logout for $effectiveAgentId", e)
      }
    }
    // Without a live connection the state is still reset and the dialect logout still runs, but no
    // protocol logout happens and the result is null.
    if (conn == null) {
      if (effectiveAgentId != null) {
        _authStates.update { it + (effectiveAgentId to false) }
      }
      runDialectLogout(effectiveAgentId, customConfig)
      return null
    }
    val authHandler = AcpAuthHandler.createHandler(conn.agentInfo?.protocolVersion)

    logger.info("Logging out ACP agent ${conn.agentId} (v${conn.agentInfo?.protocolVersion})")
    conn.isAuthenticated = false
    _authStates.update { it + (conn.agentId to false) }

    // Whether the protocol logout succeeds or throws, the connection is disconnected and the
    // dialect logout runs; a failure is rethrown afterwards.
    val response = try {
      authHandler.logout(conn.client)
    } catch (e: Throwable) {
      disconnect(conn.agentId)
      runDialectLogout(effectiveAgentId, customConfig)
      throw e
    }
    disconnect(conn.agentId)
    runDialectLogout(effectiveAgentId, customConfig)
    logger.info("Logout completed for ${conn.agentId}: $response")
    return response
  }

  /**
   * Runs the dialect-level logout for [agentId] on the IO dispatcher, using the environment
   * configured for it in the registry. Invoked on every logout path, including when no connection
   * exists.
   */
  private suspend fun runDialectLogout(agentId: String?, customConfig: AcpAgentConfig? = null) {
    agentId ?: return
    // A registry read failure falls back to an empty map. The custom config's env is added on top
    // and wins on matching keys.
    val registryEnv =
      runCatching { findServerConfig(LocalAcpServerRegistry.getInstance().readConfig(), agentId)?.env }.getOrNull()
        ?: emptyMap()
    withContext(Dispatchers.IO) {
      try {
        val env = registryEnv + (customConfig?.env ?: emptyMap())
        AcpDialects.resolve(agentId).logout(env)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        logger.warn("Dialect logout failed for $agentId", e)
      }
    }
  }

  fun createAuthHandler(agentId: String? = null): AcpAuthHandler {
    val conn = getConnection(agentId)
    // With no connection, the handler is chosen for a null protocol version.
    return AcpAuthHandler.createHandler(conn?.agentInfo?.protocolVersion)
  }

  /** Same as [disconnect]. */
  fun closeConnection(agentId: String? = null) = disconnect(agentId)

  /**
   * Disconnects the specified agent or all if no ID provided, and kills any backing processes.
   */
  fun disconnect(agentId: String? = null) {
    // For one id, removes and disposes its connection and publishes false even if none existed.
    // With no id, disposes every connection, clears the map and the primary id, and empties the
    // state map.
    if (agentId != null) {
      val removed = connections.remove(agentId)
      removed?.isAuthenticated = false
      removed?.dispose()
      if (primaryAgentId == agentId) {
        primaryAgentId = null
      }
      _authStates.update { it + (agentId to false) }
    } else {
      for (conn in connections.values) {
        conn.isAuthenticated = false
        conn.dispose()
      }
      connections.clear()
      primaryAgentId = null
      _authStates.update { emptyMap() }
    }
  }

  /**
   * Registers a connection with no process, so it counts as alive, and makes it primary. By
   * default existing entries are cleared only when the id is "test-agent".
   */
  fun setClientForTesting(client: Client, protocol: Protocol? = null, agentInfo: AgentInfo? = null, agentId: String = "test-agent", clearExisting: Boolean = agentId == "test-agent", config: AcpAgentConfig? = null, dialect: AcpDialect = AcpDialects.resolve(agentId)) {
    if (clearExisting) {
      connections.clear()
      primaryAgentId = null
      _authStates.update { emptyMap() }
    }
    val conn = AgentConnection(agentId, null, protocol, client, agentInfo, config, dialect = dialect)
    connections[agentId] = conn
    primaryAgentId = agentId
    _authStates.update { it + (agentId to conn.isAuthenticated) }
  }

  fun clearClientsForTesting() {
    connections.clear()
    primaryAgentId = null
    _authStates.update { emptyMap() }
  }

  override fun dispose() {
    disconnect()
  }

  /**
   * One launched agent, holding its process handler, protocol, client and initialize info. A null
   * process handler is treated as alive.
   */
  inner class AgentConnection(
    val agentId: String,
    val processHandler: KillableProcessHandler?,
    val protocol: Protocol?,
    val client: Client,
    val agentInfo: AgentInfo?,
    val config: AcpAgentConfig? = null,
    @Volatile var isAuthenticated: Boolean = false,
    val dialect: AcpDialect,
  ) : Disposable {

    val agentVersion: String?
      get() = agentInfo?.implementation?.version

    fun isAlive(): Boolean = processHandler?.process?.isAlive ?: true

    /**
     * Removes itself only if the map still maps its id to this instance, so disposing a replaced
     * connection leaves the replacement registered. It then kills the process tree, closes the
     * streams, destroys the handler and closes the protocol; each step is guarded so a failure is
     * logged and the rest still run.
     */
    override fun dispose() {
      connections.remove(agentId, this)
      if (primaryAgentId == agentId) {
        primaryAgentId = null
      }
      processHandler?.let { handler ->
        try {
          val process = handler.process
          if (process.isAlive) {
            process
              .toHandle()
              .descendants()
              .forEach { it.destroyForcibly() }
            process.destroyForcibly()
          }
          // Close the process streams explicitly
          process.inputStream.close()
          process.outputStream.close()
          process.errorStream.close()
        } catch (t: Throwable) {
          logger.warn("Failed to cleanly terminate process for agent $agentId", t)
        }
        try {
          handler.destroyProcess()
        } catch (t: Throwable) {
          logger.warn("Failed to destroy process handler for agent $agentId", t)
        }
      }
      try {
        protocol?.close()
      } catch (t: Throwable) {
        logger.warn("Failed to close protocol for agent $agentId", t)
      }
    }
  }

  companion object {
    /**
     * Limit for the initialize handshake, enforced in HandshakeWithTimeout and quoted in
     * failLaunch's message.
     */
    val HANDSHAKE_TIMEOUT: Duration = 30.toDuration(DurationUnit.SECONDS)

    fun getInstance(project: Project): AcpProcessManager =
      project.service<AcpProcessManager>()

    /**
     * Picks the server to surface when the registry has no active connection: the first *enabled*
     * local server with a command, falling back to the first enabled server of any kind. `null`
     * only when nothing is enabled — never picks an arbitrary disabled entry.
     */
    fun findFirstAgentEntry(servers: AcpServers): Map.Entry<String, AcpAgentConfig>? {
      // The first pass takes an enabled local entry with a non-blank command; the second takes any
      // enabled entry. Both skip "android-studio-agent-v2" and follow the map's iteration order.
      // Example: {x: disabled local, y: enabled non-local, z: enabled local with a command} gives
      // z; without z it gives y.
      return servers.agentServers.entries.firstOrNull { (id, entry) ->
          id != "android-studio-agent-v2" &&
            entry.enabled &&
            entry is LocalAcpAgentConfig &&
            !entry.command.isNullOrBlank()
        } ?: servers.agentServers.entries.firstOrNull { (id, entry) ->
          id != "android-studio-agent-v2" && entry.enabled
        }
    }

    /** Builds the StudioBot-facing descriptor for a registry agent id. */
    fun createAgentDescriptor(agentId: String): AgentDescriptor {
      // Uses the id itself as the display name.
      return AgentDescriptor(
        id = agentId,
        displayName = agentId,
        details = null,
        isRemote = false,
      )
    }
  }
}

/**
 * Runs the initialize handshake under HANDSHAKE_TIMEOUT alongside a process-exit monitor in a
 * shared coroutineScope, so whichever fails first cancels the other.
 */
private class HandshakeWithTimeout(
    private val processHandler: KillableProcessHandler,
    private val recentStderr: List<String>,
    private val agentId: String,
    private val manager: AcpProcessManager,
    private val acpClient: Client,
    private val trajectoryId: String?,
) {

  /**
   * If the monitor throws because the process died, the scope fails and the handshake is cancelled
   * with that error. On completion the monitor is cancelled in finally so coroutineScope can
   * return.
   */
  suspend operator fun invoke() = coroutineScope {
    // Fails the scope if the agent process dies while the handshake is still running.
    val processMonitor =
        launch(Dispatchers.IO) { ProcessExitMonitor(processHandler, recentStderr, agentId).invoke() }
    return@coroutineScope try {
      withTimeout(AcpProcessManager.HANDSHAKE_TIMEOUT) {
        HandshakeRunner(manager, acpClient, trajectoryId).invoke()
      }
    } finally {
      processMonitor.cancel()
    }
  }
}

private class HandshakeRunner(
    private val manager: AcpProcessManager,
    private val client: Client,
    private val trajectoryId: String?,
) {
  suspend operator fun invoke() = manager.performHandshake(client, trajectoryId)
}

private class ProcessExitMonitor(
  private val processHandler: KillableProcessHandler,
  private val recentStderr: List<String>,
  private val agentId: String,
) {
  /**
   * Suspends until the process exits; HandshakeWithTimeout cancels it once the handshake finishes.
   */
  suspend operator fun invoke(): Unit {
    processHandler.process.awaitExit()
    if (!processHandler.process.isAlive) {
      // Any exit during the handshake becomes an error, even code 0. -1 is reported when the exit
      // value cannot be read.
      val exitCode = runCatching { processHandler.process.exitValue() }.getOrDefault(-1)
      val stderrOutput = synchronized(recentStderr) { recentStderr.joinToString("\n") }
      throw IllegalStateException(
        "Agent process '$agentId' exited prematurely with exit code $exitCode\n$stderrOutput"
      )
    }
  }
}

/** Whether [url] is an http(s) address with a host, safe to hand to the browser. */
internal fun isValidBrowserUrl(url: String): Boolean {
  val uri = runCatching { java.net.URI(url) }.getOrNull() ?: return false
  return uri.scheme?.lowercase() in setOf("http", "https") && !uri.host.isNullOrBlank()
}
