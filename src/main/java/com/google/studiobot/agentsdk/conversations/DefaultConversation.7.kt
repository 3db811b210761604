package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.harness.CompositeTrajectoryUpdater
import com.google.studiobot.agentsdk.tools.InvocationContextImpl
import com.google.studiobot.agentsdk.trajectory.DefaultTrajectory
import com.google.studiobot.agentsdk.trajectory.Severity
import com.google.studiobot.agentsdk.trajectory.UserLogStepImpl
import com.google.studiobot.agentsdk.trajectory.UserLogType
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.harness.HarnessException
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.ModelApi
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class DefaultConversation private constructor(
  private val agentEnvironment: AgentEnvironment,
  private val LOG: Logger,
  private val trajectory: DefaultTrajectory,
  private val moduleDynamicDiscoverer: ModuleDynamicDiscoverer,
  private val agentsMdDynamicDiscoverer: AgentsMdDynamicDiscoverer,
  private val conversationStateMutex: Mutex,
  private val delegate: ConversationDelegate,
  private val requestHandler: UserRequestHandlerImpl,
) : ManagedConversation {

  private suspend fun executeQuery(
    query: String,
    blobs: List<Blob>,
    payloads: List<UserQueryStep.UserQueryPayload>,
    model: ModelApi,
    runConfig: RunConfig,
    generationConfig: GenerationConfig,
  ) {
    var error: Throwable? = null
    try {
      // Counts comments across all MarkdownArtifactComments payloads. For example, payloads with 2
      // and 3 comments give 5.
      val numCommentsExecuted =
        payloads
          .filterIsInstance<UserQueryStep.UserQueryPayload.MarkdownArtifactComments>()
          .sumOf { it.comments.count() }
      dispatch(ConversationEvent.UserQueryStarted(trajectory.id, null, numCommentsExecuted, false))
      initializeDelegate()
      val context = getContext(model = model, runConfig = runConfig, generationConfig = generationConfig) as InvocationContextImpl

      delegate.configureWith(context, getToolCallProcessor())

      val steerMessageUpdater = createSteerMessageUpdater()
      // Combines steering messages with the AGENTS.md and module context discoverers
      val compositeTrajectoryUpdater =
        CompositeTrajectoryUpdater(listOfNotNull(steerMessageUpdater, agentsMdDynamicDiscoverer, moduleDynamicDiscoverer))
      val immediateReply =
        SlashCommandsInterpreter.handle(
          inputText = query,
          trajectory = trajectory,
          invocationContext = context,
          toolCallProcessor = getToolCallProcessor(),
          agentEnvironment = agentEnvironment,
          payloads = payloads,
        )
      // If a slash command produced an immediate reply, the title, IDE context, AGENTS.md and
      // module context, and the delegate query are all skipped. Queued steering is still processed
      // below.
      if (!immediateReply) {
        // Compute the title from the first user query step, falling back to the input text.
        val userText = trajectory.steps.filterIsInstance<UserQueryStep>().firstOrNull()?.text ?: query
        maybeComputeTitle(userText)

        trajectory.addSteps(updateIdeContext())

        // Add AGENTS.md and module context for current editor file and included references
        val filesForMdContext = mutableListOf<VirtualFile>()
        agentEnvironment.getCurrentEditorFile()?.let { filesForMdContext.add(it) }
        filesForMdContext.addAll(
          payloads
            .asSequence()
            .filterIsInstance<UserQueryStep.UserQueryPayload.Reference>()
            .filter { isIncludedReference(it) }
            .mapNotNull { referenceFileName(it) }
            .mapNotNull { referenceFile(it) }
            .toList()
        )
        // distinct() drops the editor file when it is also an included reference, so its context
        // is not inserted twice.
        insertAgentsMdContext(filesForMdContext.distinct())
        insertModuleContext(filesForMdContext.distinct())

        delegate.executeQuery(query, blobs, payloads, compositeTrajectoryUpdater)
      }

      // Process the discussion so far but if any new steering comes during that, also
      // process that steering message. Finally, exit the running state atomically.
      while (true) {
        // The emptiness check and exitRunningStateLocked run under one hold of the mutex, so no
        // other holder of it can run between them. The loop only ends once the steering queue is
        // seen empty under the lock.
        val shouldExit =
          conversationStateMutex.withLock {
            if (delegate.state.value.steeringMessages.isEmpty()) {
              exitRunningStateLocked()
              true
            } else {
              false
            }
          }
        if (shouldExit) {
          break
        }
        // The following is called without holding the lock.
        delegate.executeSteeringMessages(compositeTrajectoryUpdater)
      }
    } catch (t: Throwable) {
      when (t) {
        is CancellationException -> {
          error = t
          requestHandler.clear()
          trajectory.addStep(
            UserLogStepImpl(
              stepId = trajectory.newStepId(),
              content = "AI response has been stopped.",
              severity = Severity.INFO,
              userFocus = UserLogType.QUERY_CANCELLED,
            )
          )
          // Rethrown so coroutine cancellation still reaches the caller. The cancellation log step
          // is added first so the trajectory records the stop.
          throw t
        }
        is HarnessException -> {
          // HarnessException messages are shown to the user, unlike other errors.
          error = t
          LOG.warn("Conversation ended due to an internal error:", t)
          trajectory.addStep(
            UserLogStepImpl(
              stepId = trajectory.newStepId(),
              content =
                String.format(
                  "An internal error has occurred: %s\nPlease file a bug (`Help` > `Submit a Bug Report...`), and make sure to manually include your log file (`Help` > `Collect Logs and Diagnostic Data`)",
                  t.message,
                ),
              severity = Severity.ERROR,
            )
          )
        }
        else -> {
          error = t
          LOG.warn("Conversation ended due to an internal error:", t)
          // Only in production is an unexpected error turned into a user-visible log step.
          // Elsewhere it is rethrown, after logging, so it surfaces.
          if (agentEnvironment.isProduction()) {
            trajectory.addStep(
              UserLogStepImpl(
                stepId = trajectory.newStepId(),
                content =
                  "An internal error has occurred, please file a bug (`Help` > `Submit a Bug Report...`), and make sure to manually include your log file (`Help` > `Collect Logs and Diagnostic Data`)",
                severity = Severity.ERROR,
              )
            )
          } else {
            throw t
          }
        }
      }
    } finally {
      // This runs on every path, including the rethrown cancellation and non-production errors.
      // The error stays null when the query completes normally.
      dispatch(ConversationEvent.UserQueryFinished(trajectory.id, error))
    }
  }
}
