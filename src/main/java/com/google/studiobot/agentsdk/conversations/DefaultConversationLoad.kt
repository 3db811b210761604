/*
 * Rebuilds a saved conversation from its directory and returns it, or null when no metadata can be
 * found or the stored version cannot be loaded. The metadata, whether supplied or read from disk,
 * picks the loader for its version. A ToolCallPayloadSerializer built from every tool set and the
 * agent configuration serves both that loader and the later payload inflation. The loaded steps,
 * metadata fields and defaults are assembled into a PersistedConversationState that seeds a new
 * DefaultConversation. The trajectory id counter is then restored, and only a stored model id
 * leads to configuring the conversation and possibly computing its title.
 */
package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.agents.NON_ACP_AGENT_DESCRIPTOR
import com.google.studiobot.agentsdk.permissions.PermissionMode
import com.google.studiobot.agentsdk.tools.getAllToolSets
import com.google.studiobot.agentsdk.trajectory.ImmutableTrajectory
import com.google.studiobot.agentsdk.trajectory.ToolCallPayloadSerializer
import com.google.studiobot.agentsdk.trajectory.progressui.domain.ProgressUI
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.models.GenerationConfig
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import java.nio.file.Path
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope

/**
 * Loads a conversation.
 *
 * @param persistedMetadata The metadata to use to load the conversation. If not provided, the
 *   metadata will be read from the conversation directory.
 * @param conversationDirPath The path to the conversation directory.
 * @param agentCoroutineScope The coroutine scope handed to the conversation.
 * @param clock The clock to use.
 */
suspend fun CoroutineScope.loadConversation(
  persistedMetadata: PersistedMetadata?,
  conversationDirPath: Path,
  agentEnvironment: AgentEnvironment,
  project: Project,
  agentCoroutineScope: CoroutineScope,
  clock: Clock,
): DefaultConversation? {
  // Supplied metadata takes precedence; the directory is read only when none is given, and the
  // function returns null if that read also yields nothing.
  val persistedMetadata =
    persistedMetadata ?: DefaultConversation.readMetadata(conversationDirPath) ?: return null
  val agentConfiguration =
    AgentConfigurations.fromData(persistedMetadata.agentConfiguration)

  val allTools = getAllToolSets(agentEnvironment.toolsProviders, project)
  val payloadSerializer = ToolCallPayloadSerializer(allTools, agentConfiguration)

  // Version 1 needs the metadata as an extra input. Any other version logs an error and yields
  // null, which ends the load: for example, 0 gets the "conversion not supported" message and 3
  // gets the "newer than supported" message.
  val loadResult =
    when (persistedMetadata.version) {
      1 ->
        DefaultConversation.loadV1(conversationDirPath, persistedMetadata, payloadSerializer)
      2 -> DefaultConversation.loadV2(conversationDirPath, payloadSerializer)
      else -> {
        if (persistedMetadata.version < 2) {
          thisLogger().error(
            "Failed to load conversation ${persistedMetadata.id}: conversion from version " +
              "${persistedMetadata.version} to 2 is not supported.",
          )
        } else {
          thisLogger().error(
            "Failed to load conversation ${persistedMetadata.id}: version " +
              "${persistedMetadata.version} is newer than supported version 2.",
          )
        }
        null
      }
    } ?: return null
  // Payloads are inflated only after loading, with the same serializer and the shared json
  // instance.
  val steps =
    payloadSerializer.inflatePayloadsInDeserializedSteps(
      loadResult.steps,
      DefaultConversation.json,
    )
  val trajectory = ImmutableTrajectory(persistedMetadata.id, steps)
  val metadata =
    persistedMetadata.run {
      // A loaded conversation always starts READY with NON_ACP_AGENT_DESCRIPTOR, whatever state it
      // was saved in.
      ConversationMetadata(
        id = id,
        title = title,
        status = ConversationStatus.READY,
        timestamps =
          ConversationTimestamps(
            creationTime = creationTime,
            lastUserQueryTime = lastUserQueryTime,
            lastModificationTime = lastModificationTime,
          ),
        modelId = modelId?.toModelId(),
        permissionMode = PermissionMode.fromId(permissionMode),
        descriptor = NON_ACP_AGENT_DESCRIPTOR,
      )
    }
  // A planner state or progress UI that was not saved falls back to Idle.
  val state =
    PersistedConversationState(
      metadata = metadata,
      trajectory = trajectory,
      plannerState = persistedMetadata.plannerState ?: PlannerState.Idle,
      progressUI = persistedMetadata.progressUI ?: ProgressUI.Idle,
      savedImmutableStepCount = loadResult.savedImmutableStepCount,
      visitedFiles = persistedMetadata.visitedFiles,
      delegateName = persistedMetadata.resolveDelegateName(),
      delegateMetadata = persistedMetadata.resolveDelegateMetadata(DefaultConversation.json),
    )
  val conversation =
    DefaultConversation(
      agentConfiguration = agentConfiguration,
      project = project,
      agentEnvironment = agentEnvironment,
      scope = agentCoroutineScope,
      clock = clock,
      ephemeral = persistedMetadata.isEphemeral,
      persistedState = state,
    )
  // Runs after construction so that ids assigned from now on continue from the persisted value.
  conversation.trajectory.nextIdCounter.set(persistedMetadata.trajectoryNextId)
  // Without a stored model id, the conversation is returned unconfigured and maybeComputeTitle is
  // skipped.
  val modelIdToConfigure = persistedMetadata.modelId?.toModelId() ?: return conversation
  // Uses a default RunConfig and the default agent generation settings, not saved ones.
  conversation.configureWith(
    modelIdToConfigure,
    RunConfig(),
    GenerationConfig.defaultForAgent(),
  )
  conversation.maybeComputeTitle()
  return conversation
}
