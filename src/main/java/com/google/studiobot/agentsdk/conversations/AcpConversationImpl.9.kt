package com.google.studiobot.agentsdk.conversations

import com.agentclientprotocol.client.ClientOperationsFactory
import com.agentclientprotocol.client.ClientSession
import com.agentclientprotocol.common.ClientSessionOperations
import com.agentclientprotocol.common.SessionCreationParameters
import com.agentclientprotocol.model.AcpCreatedSessionResponse
import com.agentclientprotocol.model.SessionId
import com.google.studiobot.agentsdk.acp.AcpAuthController
import com.google.studiobot.agentsdk.acp.AcpProcessManager
import com.google.studiobot.agentsdk.acp.AuthStatus
import com.google.studiobot.agentsdk.trajectory.DefaultTrajectory
import com.google.studiobot.agentsdk.trajectory.Severity
import com.google.studiobot.agentsdk.trajectory.UserLogStepImpl
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.CancellationException

class AcpConversationImpl(
  private val processManager: AcpProcessManager,
  private val agentId: String,
  private val trajectory: DefaultTrajectory,
  private val authController: AcpAuthController,
) : ManagedConversation, AcpConversation, Disposable {
  private val LOG = Logger.getInstance(AcpConversationImpl::class.java)

  private var currentSessionId: String? = null

  /**
   * If currentSessionId is non-null and the agent advertises session/load, attempt to resume it.
   * Otherwise a new session is created. On an auth error the new session is retried once after
   * authentication succeeds; returns null if authentication did not succeed, and rethrows errors
   * that were not handled as auth errors.
   */
  private suspend fun createOrResumeSessionWithAuth(
    conn: AcpProcessManager.AgentConnection,
    params: SessionCreationParameters,
    allowInteractiveAuth: Boolean = false,
  ): ClientSession? {
    // Resuming is tried only when an id is remembered. Otherwise this falls through to creating a
    // new session.
    currentSessionId?.let { id ->
      val agentInfo = conn.agentInfo
      // A missing agentInfo or a null capability counts as no session/load support.
      val supportsLoad = agentInfo?.capabilities?.loadSession == true
      if (supportsLoad) {
        return loadSession(id, conn, params, allowInteractiveAuth)
      }
    }

    return try {
      val client = conn.client
      val clientOperationsFactory =
        object : ClientOperationsFactory {
          override suspend fun createClientOperations(
            sessionId: SessionId,
            response: AcpCreatedSessionResponse,
          ): ClientSessionOperations {
            // Every session gets the same operations, whatever its sessionId or response.
            return getClientOperations()
          }
        }

      val session = client.newSession(params, clientOperationsFactory)
      // Newly created session, authentication has succeeded
      processManager.markAuthenticated(conn.agentId, isAuthenticated = true)
      session
    } catch (e: CancellationException) {
      throw e
    } catch (e: Throwable) {
      val authStatus =
        maybeHandleAuthError(e, isMidQuery = false, allowInteractiveAuth = allowInteractiveAuth)
      if (authStatus is AuthStatus.Success) {
        val client = conn.client
        val clientOperationsFactory =
          object : ClientOperationsFactory {
            override suspend fun createClientOperations(
              sessionId: SessionId,
              response: AcpCreatedSessionResponse,
            ): ClientSessionOperations {
              return getClientOperations()
            }
          }

        // Only one retry is made, and any exception from this second attempt propagates to the
        // caller.
        val session = client.newSession(params, clientOperationsFactory)
        processManager.markAuthenticated(conn.agentId, isAuthenticated = true)
        return session
      }
      // Errors that were not handled as auth errors propagate to the caller
      if (authStatus == null) {
        throw e
      }
      return null
    }
  }

  private suspend fun loadSession(
    sessionId: String,
    conn: AcpProcessManager.AgentConnection,
    params: SessionCreationParameters,
    allowInteractiveAuth: Boolean = false,
  ): ClientSession? {
    // First attempt to load session
    try {
      val client = conn.client
      val clientSessionOperations =
        object : ClientOperationsFactory {
          override suspend fun createClientOperations(
            sessionId: SessionId,
            response: AcpCreatedSessionResponse,
          ): ClientSessionOperations {
            return getClientOperations()
          }
        }
      val session = client.loadSession(SessionId(sessionId), params, clientSessionOperations)
      processManager.markAuthenticated(conn.agentId, isAuthenticated = true)
      return session
    } catch (e: CancellationException) {
      throw e
    } catch (e: Throwable) {
      val authStatus =
        maybeHandleAuthError(e, isMidQuery = false, allowInteractiveAuth = allowInteractiveAuth)
      // Both a non-auth error and failed or cancelled auth return null, but only the non-auth
      // error is logged here.
      if (authStatus !is AuthStatus.Success) {
        if (authStatus == null) {
          LOG.warn(
            "Failed to resume ACP session $sessionId on agent ${conn.agentId}, falling back to new session",
            e,
          )
        }
        return null
      }
      // session failed to load, but authentication was successful, so re-attempt
    }

    // Reached only after auth succeeded. A failure here is not sent through auth handling again,
    // so there are at most two load attempts.
    try {
      val client = conn.client
      val clientSessionOperations =
        object : ClientOperationsFactory {
          override suspend fun createClientOperations(
            sessionId: SessionId,
            response: AcpCreatedSessionResponse,
          ): ClientSessionOperations {
            return getClientOperations()
          }
        }
      val session = client.loadSession(SessionId(sessionId), params, clientSessionOperations)
      processManager.markAuthenticated(conn.agentId, isAuthenticated = true)
      return session
    } catch (e: CancellationException) {
      throw e
    } catch (e: Throwable) {
      LOG.warn(
        "Failed to resume ACP session $sessionId on agent ${conn.agentId} after re-auth, falling back to new session",
        e,
      )
      return null
    }
  }

  private suspend fun maybeHandleAuthError(
    e: Throwable,
    isMidQuery: Boolean,
    allowInteractiveAuth: Boolean,
  ): AuthStatus? {
    val authStatus = authController.maybeHandleAuthError(e, allowInteractive = allowInteractiveAuth)
    // During a query, errors are written to the trajectory. Cancelled auth adds no step.
    if (isMidQuery) {
      when (authStatus) {
        is AuthStatus.Cancelled -> {}
        is AuthStatus.Failed -> {
          val formatted = authStatus.formattedMessage
          // A blank formatted message falls back to formatting the underlying auth error.
          val errorMessage = if (formatted.isBlank()) formatAcpError(authStatus.error) else formatted
          trajectory.addStep(
            UserLogStepImpl(
              stepId = trajectory.newStepId(),
              message = errorMessage,
              severity = Severity.ERROR,
            )
          )
        }
        is AuthStatus.Success,
        is AuthStatus.InProgress -> {
          val formatted = formatAcpError(e)
          trajectory.addStep(
            UserLogStepImpl(
              stepId = trajectory.newStepId(),
              message = formatted,
              severity = Severity.ERROR,
            )
          )
        }
        null -> {
          LOG.warn("Error executing query on ACP agent '$agentId'", e)
          val formatted = formatAcpError(e)
          trajectory.addStep(
            UserLogStepImpl(
              stepId = trajectory.newStepId(),
              message = formatted,
              severity = Severity.ERROR,
            )
          )
        }
      }
    } else {
      // Outside a query, a pending auth flow is awaited, so InProgress resolves to its final
      // status before the retry decision is made.
      when (val completedAuthStatus = authController.awaitPendingAuthIfInProgress(authStatus)) {
        is AuthStatus.Cancelled -> {}
        is AuthStatus.Failed -> {
          val formatted = completedAuthStatus.formattedMessage
          val errorMessage =
            if (formatted.isBlank()) formatAcpError(completedAuthStatus.error) else formatted
          trajectory.addStep(
            UserLogStepImpl(
              stepId = trajectory.newStepId(),
              message = errorMessage,
              severity = Severity.ERROR,
            )
          )
        }
        else -> {}
      }
      // Return the awaited status, not the first one, so callers see Success only after auth has
      // actually finished.
      return completedAuthStatus
    }
    return authStatus
  }
}
