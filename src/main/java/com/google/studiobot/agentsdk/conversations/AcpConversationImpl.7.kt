package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.tools.InvocationContextImpl
import com.google.studiobot.agentsdk.trajectory.DefaultTrajectory
import com.google.studiobot.agentsdk.trajectory.Severity
import com.google.studiobot.agentsdk.trajectory.TrajectoryImpl
import com.google.studiobot.agentsdk.trajectory.UserLogStepImpl
import com.google.studiobot.agentsdk.trajectory.UserLogType
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.harness.HarnessException
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.ModelApi
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException

class AcpConversationImpl : ManagedConversation, AcpConversation, Disposable {

  private val agentEnvironment: AgentEnvironment
  private val LOG: Logger
  private val trajectory: DefaultTrajectory
  private val steeringMessages: MutableStateFlow<List<UserQueryStep>>
  private val requestHandler: UserRequestHandlerImpl
  private val conversationStateMutex: Mutex

  /**
   * Runs one user query: applies slash commands, gathers IDE context, sends the query, and then
   * processes queued steering messages one after another.
   */
  private suspend fun executeQuery(
      query: String,
      blobs: List<Blob>,
      payloads: List<UserQueryStep.UserQueryPayload>,
      model: ModelApi,
      runConfig: RunConfig,
      generationConfig: GenerationConfig,
  ) {
    // Passed to UserQueryFinished; stays null when the query and every queued steering message
    // complete normally.
    var error: Throwable? = null
    try {
      // commentsCount totals comments across all comment payloads, e.g. two payloads with 2 and 3
      // comments give 5.
      dispatch(
          ConversationEvent.UserQueryStarted(
              trajectoryId = trajectory.id,
              commentsCount =
                  payloads
                      .filterIsInstance<UserQueryStep.UserQueryPayload.MarkdownArtifactComments>()
                      .sumOf { it.comments.size },
          ))
      val context = getContext(model, runConfig, generationConfig) as InvocationContextImpl

      // A true result means the query was a slash command: context gathering and the normal
      // request are skipped, but queued steering messages are still drained.
      if (!SlashCommandsInterpreter.handle(
          query,
          trajectory as TrajectoryImpl,
          context,
          getToolCallProcessor(),
          agentEnvironment)
      ) {
        // The title comes from the first user query in the trajectory, or from this query if none
        // is recorded yet.
        maybeComputeTitle(
            trajectory.steps.filterIsInstance<UserQueryStep>().firstOrNull()?.text ?: query)
        trajectory.addSteps(updateIdeContext())

        val filesAndDirs = mutableListOf<VirtualFile>()
        // The current editor file comes first; the markdown artifact references that resolve in
        // the local file system follow, and unresolved paths are dropped.
        agentEnvironment.getCurrentEditorFile()?.let { filesAndDirs += it }
        filesAndDirs +=
            payloads
                .asSequence()
                .filterIsInstance<UserQueryStep.UserQueryPayload.Reference>()
                .filter { reference ->
                  when (reference) {
                    is UserQueryStep.UserQueryPayload.Reference.MarkdownArtifactPayload -> true
                    else -> false
                  }
                }
                .mapNotNull { ref ->
                  when (ref) {
                    is UserQueryStep.UserQueryPayload.Reference.MarkdownArtifactPayload ->
                        ref.artifact.uri
                    else -> null
                  }
                }
                .mapNotNull { LocalFileSystem.getInstance().findFileByPath(it) }
                .toList()
        // distinct() keeps a file that is both open and referenced from being added twice.
        insertAgentsMdContext(filesAndDirs.distinct())
        insertModuleContext(filesAndDirs.distinct())

        executeAcpQuery(query, blobs, payloads)
      }

      // Drain queued steering messages; leave the running state once none are left.
      while (true) {
        val nextSteer =
            conversationStateMutex.withLock {
              // The empty check and leaving the running state happen under one lock, so a steering
              // message queued at the same time is either taken here or arrives after the running
              // state has ended.
              val current = steeringMessages.value
              if (current.isEmpty()) {
                exitRunningStateLocked()
                // withLock is inline, so this returns from executeQuery; the lock is released and
                // the finally block still runs.
                return
              }
              steeringMessages.value = current.drop(1)
              current.first()
            }

        // Each steering message runs as a full nested query with its own Started/Finished events.
        executeQuery(
            nextSteer.text,
            nextSteer.blobs,
            nextSteer.payloads,
            model,
            runConfig,
            generationConfig)
      }
    } catch (e: CancellationException) {
      error = e
      requestHandler.clear()
      trajectory.addStep(
          UserLogStepImpl(
              stepId = trajectory.newStepId(),
              text = "AI response has been stopped.",
              severity = Severity.INFO,
              userQueryType = UserLogType.QUERY_CANCELLED))
      // Rethrown so the cancellation still reaches the caller.
      throw e
    } catch (e: HarnessException) {
      error = e
      LOG.warn("Conversation ended due to an internal error:", e)
      trajectory.addStep(
          UserLogStepImpl(
              stepId = trajectory.newStepId(),
              text =
                  String.format(
                      "An internal error has occurred: %s\nPlease file a bug (`Help` > `Submit a Bug Report...`), and make sure to manually include your log file (`Help` > `Collect Logs and Diagnostic Data`)",
                      e.message),
              severity = Severity.ERROR,
          ))
    } catch (e: Throwable) {
      error = e
      LOG.warn("Conversation ended due to an internal error:", e)
      // Outside production, errors propagate instead of being turned into a log step.
      if (!agentEnvironment.isProduction) {
        throw e
      }
      trajectory.addStep(
          UserLogStepImpl(
              stepId = trajectory.newStepId(),
              text =
                  "An internal error has occurred, please file a bug (`Help` > `Submit a Bug Report...`), and make sure to manually include your log file (`Help` > `Collect Logs and Diagnostic Data`)",
              severity = Severity.ERROR,
          ))
    } finally {
      dispatch(
          ConversationEvent.UserQueryFinished(
              trajectoryId = trajectory.id,
              exception = error,
          ))
    }
  }

}
