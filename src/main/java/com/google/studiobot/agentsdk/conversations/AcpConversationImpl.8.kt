package com.google.studiobot.agentsdk.conversations

import com.agentclientprotocol.client.ClientSession
import com.google.studiobot.agentsdk.acp.AcpProcessManager
import com.google.studiobot.agentsdk.acp.AcpSessionHandler
import com.google.studiobot.agentsdk.acp.dialect.AcpDialect
import com.google.studiobot.agentsdk.acp.dialect.SystemPromptDelivery
import com.google.studiobot.agentsdk.acp.stepsAfterLastTurnEnd
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import com.google.studiobot.agentsdk.trajectory.DefaultTrajectory
import com.google.studiobot.agentsdk.trajectory.Severity
import com.google.studiobot.agentsdk.trajectory.UserLogStepImpl
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.agentsdk.trajectory.UserQueryStepImpl
import com.google.studiobot.datamodel.data.Blob
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.CancellationException

public class AcpConversationImpl(
  private val agentId: String,
  private val dialect: AcpDialect,
) : ManagedConversation, AcpConversation, Disposable {

  private val LOG = Logger.getInstance(AcpConversationImpl::class.java)

  private val trajectory = DefaultTrajectory()

  @Volatile private var activeSession: ClientSession? = null

  @Volatile private var sessionHandler: AcpSessionHandler? = null

  private var currentSessionId: String? = null

  @Volatile private var pendingPromptSections: Map<PromptSectionType, String> = emptyMap()

  private suspend fun executeAcpQuery(
    query: String,
    queryBlobs: List<Blob>,
    attachmentSteps: List<UserQueryStep.UserQueryPayload>,
  ) {
    val allUserSteps = stepsAfterLastTurnEnd(trajectory).filterIsInstance<UserQueryStep>()

    val lastUserStep = allUserSteps.lastOrNull()
    // A query whose text matches the last user step of the current turn is not added again, so a
    // retried query does not duplicate the step.
    val added = lastUserStep == null || lastUserStep.text != query

    if (added) {
      val stepId = trajectory.newStepId()
      val userStep =
        UserQueryStepImpl(
          id = stepId,
          text = query,
          blobs = queryBlobs,
          cachedWorkspaces = attachmentSteps,
        )
      trajectory.addStep(userStep)
    }

    val conn =
      try {
        setupConnection()
      } catch (e: Throwable) {
        // Cancellation is rethrown so coroutine cancellation propagates instead of being logged as
        // a connection error.
        if (e is CancellationException) throw e
        LOG.warn("Failed to setup connection for ACP agent '$agentId'", e)
        val errorMessage = formatAcpError(e)
        trajectory.addStep(
          UserLogStepImpl(id = trajectory.newStepId(), text = errorMessage, severity = Severity.ERROR)
        )
        return
      }

    // A null session ends the query without adding an error step.
    val session =
      try {
        ensureSession(conn, allowInteractiveAuth = true)
      } catch (e: Throwable) {
        if (e is CancellationException) throw e
        LOG.warn("Failed to create or resume ACP session for agent '$agentId'", e)
        val errorMessage = formatAcpError(e)
        trajectory.addStep(
          UserLogStepImpl(id = trajectory.newStepId(), text = errorMessage, severity = Severity.ERROR)
        )
        return
      } ?: return

    // Read again after the user step may have been added, so the formatted input includes it.
    val turn = stepsAfterLastTurnEnd(trajectory)
    val mappedQuery = getFormattedUserInputWithContext(turn, pendingPromptSections)
    val handler = sessionHandler ?: createSessionHandler(conn).also { sessionHandler = it }

    try {
      handler.executePrompt(
        session = session,
        query = mappedQuery,
        queryBlobs = queryBlobs,
        images = emptyList(),
        trajectory = trajectory,
      )
      // Pending sections were delivered successfully, so clear them.
      pendingPromptSections = emptyMap()
    } catch (e: Throwable) {
      if (e is CancellationException) throw e
      // On failure pendingPromptSections is left as it is, so the next prompt sends the sections
      // again.
      maybeHandleAuthError(e, true)
    }
  }

  private suspend fun ensureSession(
    conn: AcpProcessManager.AgentConnection,
    allowInteractiveAuth: Boolean = false,
  ): ClientSession? {
    val existingSession = activeSession
    // The cached session is reused only while the connection is alive and authenticated. Otherwise
    // the prompt sections are rebuilt and a new session is created or resumed.
    if (existingSession != null && conn.isAuthenticated && conn.isAlive) {
      return existingSession
    }

    val promptSections = buildSystemPromptSections()
    val sessionSystemPrompt: Map<PromptSectionType, String>
    // With SESSION_META_APPEND the sections go out once with the new session. Otherwise they are
    // held in pendingPromptSections and sent with the next prompt.
    if (conn.dialect.systemPromptDelivery == SystemPromptDelivery.SESSION_META_APPEND) {
      sessionSystemPrompt = promptSections
      pendingPromptSections = emptyMap()
    } else {
      sessionSystemPrompt = emptyMap()
      pendingPromptSections = promptSections
    }

    val dialectToUse = conn.dialect
    val agentInfoToUse = conn.agentInfo

    val sessionParams =
      createSessionParameters(
        dialect = dialectToUse,
        agentInfo = agentInfoToUse,
        promptSections = sessionSystemPrompt,
        functionTools =
          getToolCallProcessor().toolList.toPromptFunctions()
      )

    activeSession =
      createOrResumeSessionWithAuth(conn, sessionParams, allowInteractiveAuth)
    if (activeSession != null) {
      currentSessionId = activeSession!!.sessionId.value
      // An existing handler is kept, so it is shared across sessions.
      sessionHandler = sessionHandler ?: createSessionHandler(conn)
    }

    return activeSession
  }
}
