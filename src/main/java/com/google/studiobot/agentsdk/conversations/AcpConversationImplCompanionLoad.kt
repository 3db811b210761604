/*
 * Rebuilds a conversation from disk. Metadata is either passed in or read from the directory, a
 * payload serializer is built from every tool set plus the agent configuration, and a
 * version-specific loader reads the steps. The steps' tool-call payloads are then inflated into an
 * immutable trajectory, which is combined with metadata-derived state to construct a READY
 * conversation. Afterwards the trajectory ID counter is restored, and, when a model id was
 * persisted, the conversation is configured with default settings and asked for a title. Missing
 * metadata, an unsupported version, or absent agent metadata all yield null.
 */
package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.permissions.PermissionMode
import com.google.studiobot.agentsdk.tools.getAllToolSets
import com.google.studiobot.agentsdk.trajectory.ImmutableTrajectory
import com.google.studiobot.agentsdk.trajectory.ToolCallPayloadSerializer
import com.google.studiobot.agentsdk.trajectory.progressui.domain.ProgressUI
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.models.GenerationConfig
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.nio.file.Path
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope

/**
 * Loads a conversation from its persisted metadata (read from [directory] when not passed in) and
 * its persisted steps. Supports persistence versions 1 and 2.
 */
internal suspend fun CoroutineScope.loadAcpConversation(
  persistedMetadata: PersistedMetadata?,
  directory: Path,
  environment: AgentEnvironment,
  project: Project,
  scope: CoroutineScope,
  clock: Clock,
): AcpConversationImpl? {
  // Passed-in metadata takes priority; a null from the directory read ends the whole load with
  // null.
  val metadata = persistedMetadata ?: AcpConversationImpl.readMetadata(directory) ?: return null

  val agentConfiguration =
    AgentConfigurations.fromData(metadata.agentConfiguration)
  val allTools = getAllToolSets(environment.toolsProviders, project)
  // Both step loaders take this serializer, so it has to exist before any version is dispatched.
  val payloadSerializer = ToolCallPayloadSerializer(allTools, agentConfiguration)

  // Load steps; null when the version is not supported.
  val loadResult =
    when (metadata.version) {
      // Only the version 1 loader is given the metadata; version 2 reads from the directory alone.
      1 -> AcpConversationImpl.loadV1(directory, metadata, payloadSerializer)
      2 -> AcpConversationImpl.loadV2(directory, payloadSerializer)
      else -> {
        // Versions below 2 other than 1 (for example 0) get a conversion error, while 3 and above
        // get a too-new error. Both branches yield null.
        if (metadata.version < 2) {
          Logger.getInstance(CoroutineScope::class.java)
            .error(
              "Failed to load conversation ${metadata.id}: conversion from version " +
                "${metadata.version} to 2 is not supported."
            )
        } else {
          Logger.getInstance(CoroutineScope::class.java)
            .error(
              "Failed to load conversation ${metadata.id}: version ${metadata.version} " +
                "is newer than supported version 2."
            )
        }
        // This null, or a null result from either loader, hits the elvis below and makes the
        // function return null.
        null
      }
    } ?: return null

  // Deserialize the payloads in our original conversation steps.
  val trajectoryItems =
    payloadSerializer.inflatePayloadsInDeserializedSteps(loadResult.steps, AcpConversationImpl.json)
  val trajectory = ImmutableTrajectory(metadata.id, trajectoryItems)

  // Status is always READY here, whatever was persisted. Missing planner state and progress UI
  // fall back to Idle, and missing agentMetadata aborts with null even after the steps loaded.
  val conversation =
    AcpConversationImpl(
      agentConfiguration = agentConfiguration,
      project = project,
      agentEnvironment = environment,
      scope = scope,
      clock = clock,
      ephemeral = metadata.isEphemeral,
      persistedState =
        PersistedConversationState(
          metadata =
            ConversationMetadata(
              id = metadata.id,
              title = metadata.title,
              status = ConversationStatus.READY,
              timestamps =
                ConversationTimestamps(
                  creationTime = metadata.creationTime,
                  lastUserQueryTime = metadata.lastUserQueryTime,
                  lastModificationTime = metadata.lastModificationTime,
                ),
              modelId = metadata.modelId?.toModelId(),
              permissionMode = PermissionMode.fromId(metadata.permissionMode),
              descriptor = metadata.agentMetadata?.toDescriptor() ?: return null,
            ),
          trajectory = trajectory,
          plannerState = metadata.plannerState ?: PlannerState.Idle,
          progressUI = metadata.progressUI ?: ProgressUI.Idle,
          savedImmutableStepCount = loadResult.savedImmutableStepCount,
          visitedFiles = metadata.visitedFiles,
          delegateName = metadata.resolveDelegateName(),
          delegateMetadata = metadata.resolveDelegateMetadata(AcpConversationImpl.json),
          agentMetadata = metadata.agentMetadata,
        ),
    )

  // Restore the trajectory ID counter after reload.
  conversation.trajectory.nextIdCounter.set(metadata.trajectoryNextId)

  // Without a persisted model id, the conversation is returned unconfigured and no title
  // computation is attempted.
  val modelId = metadata.modelId?.toModelId() ?: return conversation

  // Basic restoration configuration with default run and generation settings.
  conversation.configureWith(
    modelId,
    RunConfig(),
    GenerationConfig.defaultForAgent(),
  )
  // This runs only on the path where configureWith has already applied the model.
  conversation.maybeComputeTitle()
  return conversation
}
