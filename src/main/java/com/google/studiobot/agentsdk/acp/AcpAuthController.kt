package com.google.studiobot.agentsdk.acp

import com.agentclientprotocol.model.AuthMethod
import com.agentclientprotocol.protocol.JsonRpcException
import com.google.aiplugin.acp.AcpHostBundle
import com.google.aiplugin.acp.config.AcpAgentConfig
import com.google.aiplugin.acp.config.AcpSecretResolver
import com.google.aiplugin.acp.config.AcpSecretService
import com.google.aiplugin.acp.config.AcpSettingsNavigator
import com.google.aiplugin.acp.config.LocalAcpAgentConfig
import com.google.aiplugin.acp.config.LocalAcpServerRegistry
import com.google.aiplugin.acp.config.findServerConfig
import com.google.aiplugin.acp.config.getSuggestedEnvVars
import com.google.aiplugin.acp.config.isSecretEnvVar
import com.google.studiobot.agentsdk.acp.dialect.AcpDialect
import com.google.studiobot.agentsdk.acp.dialect.AcpDialects
import com.google.studiobot.agentsdk.acp.dialect.AcpFailure
import com.google.studiobot.agentsdk.agents.AgentDescriptor
import com.google.studiobot.agentsdk.conversations.extractErrorMessage
import com.google.studiobot.agentsdk.conversations.UserRequestHandlerImpl
import com.google.studiobot.agentsdk.conversations.UserRequestKey
import com.google.studiobot.agentsdk.tools.AuthMethodOption
import com.google.studiobot.agentsdk.tools.AuthMethodSelectorRequest
import com.google.studiobot.agentsdk.trajectory.DefaultTrajectory
import com.google.studiobot.agentsdk.trajectory.Severity
import com.google.studiobot.agentsdk.trajectory.UserLogStep
import com.google.studiobot.agentsdk.trajectory.UserLogStepImpl
import com.google.studiobot.agentsdk.trajectory.UserLogType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull
import org.jetbrains.annotations.VisibleForTesting

/**
 * Handles ACP agent authentication concerns: checking auth status, prompting for
 * auth method selection, managing pending auth flows, and opening settings.
 */
internal class AcpAuthController(
  private val project: Project,
  private val agentDescriptor: AgentDescriptor,
  private val scope: CoroutineScope,
  private val trajectory: DefaultTrajectory,
  private val requestHandler: UserRequestHandlerImpl,
) {
  private val LOG: Logger = Logger.getInstance(AcpAuthController::class.java)
  private val processManager: AcpProcessManager = AcpProcessManager.getInstance(project)
  /**
   * agentId is a computed getter over agentDescriptor, so reading it here during construction is
   * valid even though it is declared below.
   */
  private val dialect: AcpDialect = AcpDialects.resolve(agentId)

  val agentId: String
    get() = agentDescriptor.id

  private var pendingAuth: Deferred<*>? = null

  companion object {
    /** Short timeout for quick checks of whether authentication has already completed. */
    @VisibleForTesting var quickCheckTimeoutMs = 100L
  }

  /**
   * Waits for a pending authentication to finish and returns the resulting status. Returns the
   * given status unchanged if it is not in progress or no authentication is pending.
   */
  suspend fun awaitPendingAuthIfInProgress(authStatus: AuthStatus?): AuthStatus? {
    if (authStatus !is AuthStatus.InProgress) return authStatus

    val pending = pendingAuth ?: return authStatus

    return try {
      // Any normal completion maps to Success whatever value was returned; only a thrown error
      // becomes Failed.
      pending.await()
      AuthStatus.Success
    } catch (e: CancellationException) {
      // Rethrown so cancellation of the caller propagates instead of turning into a Failed status.
      throw e
    } catch (e: Throwable) {
      AuthStatus.Failed(e, formatAuthError(e))
    }
  }

  /**
   * Handles authentication by prompting user to select auth method if multiple are available.
   * Automatically initiates authentication if only one method is provided.
   *
   * @param methodId The auth method ID from the fallback auth method selector (optional).
   * @param allowInteractive Whether to prompt user to select method if multiple available.
   */
  suspend fun handleAuth(methodId: String? = null, allowInteractive: Boolean = true): AuthStatus {

    val conn =
      processManager.getConnection(agentId)
        ?: return AuthStatus.Failed(IllegalStateException("No connection for agent '$agentId'"), "")

    // If already authenticated and not forced with a specific method, skip auth
    if (methodId == null && conn.isAuthenticated) return AuthStatus.Success

    // If auth is already in progress, check how it's going
    val pending = pendingAuth
    // Only a still-active flow is reused; a completed one is ignored and a new flow starts.
    if (pending?.isActive == true) {
      return handlePendingAuth(pending, conn)
    }

    val agentInfo =
      conn.agentInfo
        ?: return AuthStatus.Failed(IllegalStateException("No agentInfo for agent '$agentId'"), "")

    val authHandler = processManager.createAuthHandler(conn.agentId)
    val authMethods = authHandler.getAuthMethods(agentInfo)

    // An agent that offers no auth methods is treated as already authenticated.
    if (authMethods.isEmpty()) return AuthStatus.Success

    val method: AuthMethod =
      if (methodId != null) {
        // Specific method requested from fallback selector
        getAuthMethod(authMethods, methodId) ?: return noAuthMethodFailure()
      } else {
        // Configured or single method
        getAuthMethod(authMethods, null)
          ?:
          // Multiple methods - let user choose
          if (allowInteractive && authMethods.size > 1) {
            // A blank or unresolvable selection from the prompt yields null and is reported as
            // Cancelled.
            promptUserForAuthMethod(authMethods) ?: return AuthStatus.Cancelled
          } else {
            // Reached when the request is non-interactive, or when a single offered method was not
            // kept by the dialect.
            return noAuthMethodFailure()
          }
      }

    // If selected auth method requires API key secret, check if configured
    if (dialect.needsSecret(method)) {
      // InProgress rather than Failed, because the user has been sent to settings to add the key
      // and a later attempt can succeed.
      if (!checkApiKeySecretConfigured(method)) return AuthStatus.InProgress
    }

    return initiateAuthentication(method)
  }

  private fun noAuthMethodFailure(): AuthStatus.Failed {
    // Falls back to the agent id when the display name is blank.
    val label = agentDescriptor.displayName.ifBlank { agentId }
    return AuthStatus.Failed(
      IllegalStateException("No auth method available"),
      AcpHostBundle.message("acp.auth.required.message", label),
    )
  }

  /**
   * Selects an auth method in priority order:
   * 1. User-specified methodId from fallback auth method selector
   * 2. User's configured preference from settings UI (authMethod field)
   * 3. Single-method auto-select (if only one method offered, take it)
   * 4. Return null -> caller prompts user interactively
   */
  private suspend fun getAuthMethod(
    authMethods: List<AuthMethod>,
    methodId: String?,
  ): AuthMethod? {
    if (methodId != null) {
      // An explicit id never falls back to the configured or single method; an unknown id yields
      // null.
      val resolved = dialect.resolveAuthMethod(methodId, authMethods)
      if (resolved == null) {
        LOG.warn("Auth method '$methodId' is not supported by agent '$agentId'")
      }
      return resolved
    }

    val configAuthMethodId =
      try {
        // A config read failure is treated as no configured preference; cancellation still
        // propagates.
        findServerConfig(LocalAcpServerRegistry.getInstance().readConfig(), agentId)?.authMethod
      } catch (e: CancellationException) {
        throw e
      } catch (_: Exception) {
        null
      }

    // A configured id that does not resolve falls back to auto-selecting when exactly one method
    // is offered.
    return configAuthMethodId?.let { dialect.resolveAuthMethod(it, authMethods) }
      ?: run { if (authMethods.size == 1) dialect.authMethods(authMethods).firstOrNull() else null }
  }

  /** Handles when auth is already in progress - quick check with fallback to in-progress status. */
  private suspend fun handlePendingAuth(
    pending: Deferred<*>,
    conn: AcpProcessManager.AgentConnection,
  ): AuthStatus {
    try {
      // Timeout returns null without throwing; an error thrown by the pending flow surfaces
      // through await.
      withTimeoutOrNull(quickCheckTimeoutMs.milliseconds) { pending.await() }
    } catch (e: CancellationException) {
      throw e
    } catch (e: Throwable) {
      return AuthStatus.Failed(e, formatAuthError(e))
    }

    // Still in progress - return status
    if (pending.isActive) {
      return AuthStatus.InProgress
    }

    // Check if auth failed or succeeded
    if (conn.isAuthenticated) return AuthStatus.Success

    return AuthStatus.Failed(IllegalStateException("Authentication failed"), "")
  }

  /** Checks if an API key secret is configured for the agent. */
  @VisibleForTesting
  internal suspend fun checkApiKeySecretConfigured(authMethod: AuthMethod): Boolean {
    val authMethodName = authMethod.name.ifBlank { authMethod.id.value }

    val conn = processManager.getConnection(agentId)
    // The live connection's local config is preferred; otherwise the registry is read, and any
    // read error means no config.
    val agentConfig: AcpAgentConfig? =
      (conn?.config as? LocalAcpAgentConfig)
        ?: try {
          findServerConfig(LocalAcpServerRegistry.getInstance().readConfig(), agentId)
        } catch (_: Exception) {
          null
        }

    // Check the agent's suggested secret env vars
    val suggestedVars = getSuggestedEnvVars(agentId).filter { it.isSecretEnvVar() }
    // A plain env value counts only when non-blank and not a vault reference; a vault reference
    // counts only if the secret service holds that secret.
    val hasSuggestedSecret =
      suggestedVars.any { envVar ->
        val envValue = agentConfig?.env?.get(envVar)
        (!envValue.isNullOrBlank() && !AcpSecretResolver.isVaultRef(envValue)) ||
          AcpSecretService.getInstance().hasSecret(agentId, envVar)
      }

    // Also check any other secret env vars configured for this agent
    val hasAnySecret =
      agentConfig?.env?.any { (key, value) ->
        key.isSecretEnvVar() &&
          ((!value.isNullOrBlank() && !AcpSecretResolver.isVaultRef(value)) ||
            AcpSecretService.getInstance().hasSecret(agentId, key))
      } ?: false

    val hasApiKeySecret = hasSuggestedSecret || hasAnySecret

    // For agents with suggested env vars and no API key configured -> just go to settings
    if (suggestedVars.isNotEmpty() && !hasApiKeySecret) {
      showAcpSettings(agentId)
      // Unlike the browser notice, this one is added at most once per trajectory, wherever the
      // earlier notice sits.
      val hasExistingNotice =
        trajectory.steps.any {
          it is UserLogStep && it.userLogType == UserLogType.AUTHENTICATION_PENDING
        }
      if (!hasExistingNotice) {
        val s = trajectory.newStepId()
        trajectory.addStep(
          UserLogStepImpl(
            s,
            AcpHostBundle.message("acp.auth.configure.apikey.message", authMethodName),
            Severity.INFO,
            userLogType = UserLogType.AUTHENTICATION_PENDING,
          )
        )
      }
      return false
    }

    return true
  }

  /**
   * Initiates the authentication process and handles completion/in-progress status.
   *
   * @param authMethod The auth method to use for authentication.
   * @return AuthStatus.Success if authentication succeeded, AuthStatus.InProgress if authentication
   *   is pending, AuthStatus.Failed if authentication failed.
   */
  @VisibleForTesting
  internal suspend fun initiateAuthentication(authMethod: AuthMethod): AuthStatus {
    val authMethodName = authMethod.name.ifBlank { authMethod.id.value }

    // authenticate runs in the controller's scope, not the caller's, so the short timed wait below
    // cancels only the wait and leaves the flow running.
    val authDeferred = scope.async { authenticate(authMethod) }
    // Stored before the quick wait so a concurrent handleAuth finds the active flow and does not
    // start a second one.
    pendingAuth = authDeferred

    val result =
      try {
        withTimeoutOrNull(quickCheckTimeoutMs.milliseconds) { authDeferred.await() }
      } catch (e: CancellationException) {
        throw e
      } catch (e: Throwable) {
        return AuthStatus.Failed(e, formatAuthError(e))
      }

    // withTimeoutOrNull yields null on timeout, so only an explicit true result counts as success
    // here.
    if (result == true) return AuthStatus.Success

    // Auth still in progress - show notice only if last step isn't already the auth notice
    if (authDeferred.isActive) {
      // Only the last step is compared, so a fresh notice is added if other steps followed an
      // earlier one.
      val lastStep = trajectory.steps.lastOrNull()
      val isLastStepAuthNotice =
        lastStep is UserLogStep && lastStep.userLogType == UserLogType.AUTHENTICATION_PENDING
      if (!isLastStepAuthNotice) {
        val s = trajectory.newStepId()
        trajectory.addStep(
          UserLogStepImpl(
            s,
            AcpHostBundle.message("acp.auth.authenticating.browser", authMethodName),
            Severity.INFO,
            userLogType = UserLogType.AUTHENTICATION_PENDING,
          )
        )
      }
      return AuthStatus.InProgress
    } else {
      // The flow finished inside the window without returning true, so the connection's flag
      // decides the outcome.
      val conn = processManager.getConnection(agentId)
      return if (conn?.isAuthenticated == true) {
        AuthStatus.Success
      } else {
        AuthStatus.Failed(IllegalStateException("Authentication failed"), "")
      }
    }
  }

  /**
   * Shows the auth method selector for user to choose when multiple methods available.
   *
   * @return The selected auth method, or null if cancelled.
   */
  private suspend fun promptUserForAuthMethod(authMethods: List<AuthMethod>): AuthMethod? {
    val sortedAuthMethods = dialect.authMethods(authMethods)
    val authOptions =
      sortedAuthMethods.map { method ->
        val methodName = method.name.ifBlank { method.id.value }
        AuthMethodOption(method.id.value, methodName, method.description)
      }
    val authMethodInfo =
      AuthMethodSelectorRequest(
        agentId = agentId,
        agentName =
          processManager
            .getConnection(agentId)
            ?.agentInfo
            ?.implementation
            ?.name ?: agentId,
        options = authOptions,
      )

    val result = requestHandler.addNewRequest(UserRequestKey(trajectory.id, agentId), authMethodInfo)
    val selectedId: String = result.await()

    if (selectedId.isBlank()) return null

    return dialect.resolveAuthMethod(selectedId, authMethods)
  }

  /** Signs in to the agent with [method] through the process manager; true once it has. */
  private suspend fun authenticate(method: AuthMethod): Boolean {
    processManager.authenticateAgent(agentId, method.id.value)
    return true
  }

  /**
   * Cancels the running flow and clears the reference so the next handleAuth starts fresh.
   */
  fun cancelPendingAuth() {
    pendingAuth?.cancel()
    pendingAuth = null
  }

  /**
   * Checks if the error is an auth-required error and initiates authentication if possible. Returns
   * AuthStatus if the error was auth-related and handled, null if not auth-related.
   *
   * @param e The error to check.
   * @param allowInteractive Whether to prompt user to select auth method if multiple available.
   */
  suspend fun maybeHandleAuthError(e: Throwable, allowInteractive: Boolean = true): AuthStatus? {
    if (!isAuthRequiredError(e)) return null

    // Mark as unauthenticated so handleAuth doesn't skip authentication
    processManager.getConnection(agentId)?.agentId?.let { processManager.markAuthenticated(it, false) }

    return handleAuth(allowInteractive = allowInteractive)
  }

  private fun classifyFailure(e: Throwable): AcpFailure {
    val resolved = dialect.classify(e)
    // The dialect's own auth verdict takes precedence over the heuristic below.
    if (resolved is AcpFailure.AuthRequired) return resolved

    val conn = processManager.getConnection(agentId)
    val agentInfo = conn?.agentInfo
    val hasAdvertisedAuth =
      conn != null && agentInfo != null && processManager.createAuthHandler(agentId).isAuthAdvertised(agentInfo)
    val isUnauthenticated = conn == null || !conn.isAuthenticated
    // JSON-RPC 2.0 reserves -32603 for internal errors and -32000 to -32099 for server errors;
    // these are read as auth failures only when the agent advertises auth and is not
    // authenticated.
    val isJsonRpcFailure =
      e is JsonRpcException ||
        e.message?.contains("-32000") == true ||
        e.message?.contains("-32603") == true
    if (hasAdvertisedAuth && isUnauthenticated && isJsonRpcFailure) {
      val agentMessage =
        extractErrorMessage(e).takeIf {
          // Generic internal-error text is dropped so the bundled auth message is shown instead.
          it.isNotBlank() && !it.contains("Internal error", ignoreCase = true)
        }
      return AcpFailure.AuthRequired(agentMessage)
    }
    return resolved
  }

  fun isAuthRequiredError(e: Throwable): Boolean = classifyFailure(e) is AcpFailure.AuthRequired

  fun formatAuthError(e: Throwable): String {
    val label = agentDescriptor.displayName.ifBlank { agentId }
    return when (val failure = classifyFailure(e)) {
      is AcpFailure.AuthRequired ->
        failure.agentMessage ?: AcpHostBundle.message("acp.auth.required.message", label)
      AcpFailure.Connection -> AcpHostBundle.message("acp.connection.failed.message", label)
      is AcpFailure.Unknown ->
        failure.message?.let { AcpHostBundle.message("acp.error.prefix", label, it) }
          ?: AcpHostBundle.message("acp.error.generic.message", label)
    }
  }

  fun showAcpSettings(agentId: String) {
    val app = ApplicationManager.getApplication()
    // No dialog is opened in unit tests or headless runs; with no application nothing happens.
    if (app != null && app.isUnitTestMode) return
    if (app != null && app.isHeadlessEnvironment) return
    // Deferred to the UI thread so callers on background threads never block on the dialog.
    app?.invokeLater {
      try {
        val navigator = AcpSettingsNavigator.getInstance()
        if (navigator != null) {
          navigator.show(project, agentId, true)
        } else {
          // Used only when no navigator is available; opens the configurable by its id.
          ShowSettingsUtil.getInstance().showSettingsDialog(project, "com.android.studio.ml.AcpConfigurable")
        }
      } catch (t: Throwable) {
        // Don't let UI failures propagate to the caller.
        LOG.warn("Failed to open ACP settings", t)
      }
    }
  }
}
