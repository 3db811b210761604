package com.google.studiobot.agentsdk.conversations

import androidx.annotation.VisibleForTesting
import com.google.studiobot.agentsdk.agents.NON_ACP_AGENT_DESCRIPTOR
import com.google.studiobot.agentsdk.agents.asData
import com.google.studiobot.agentsdk.io.AgentDocumentTrackerImpl
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.permissions.PermissionMode
import com.google.studiobot.agentsdk.tools.FileInteractionHandlerImpl
import com.google.studiobot.agentsdk.tools.UserRequest
import com.google.studiobot.agentsdk.trajectory.DefaultTrajectory
import com.google.studiobot.agentsdk.trajectory.IdeContextStepImpl
import com.google.studiobot.agentsdk.trajectory.ImmutableTrajectory
import com.google.studiobot.agentsdk.trajectory.PersistableStep
import com.google.studiobot.agentsdk.trajectory.SelectablePersistenceStep
import com.google.studiobot.agentsdk.trajectory.Severity
import com.google.studiobot.agentsdk.trajectory.Step
import com.google.studiobot.agentsdk.trajectory.ToolCallPayloadSerializer
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.agentsdk.trajectory.TrajectoryAction
import com.google.studiobot.agentsdk.trajectory.UserLogStepImpl
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.agentsdk.trajectory.progressui.domain.ProgressUI
import com.google.studiobot.agentsdk.utils.isInternalOrUnitTestMode
import com.google.studiobot.datamodel.data.Blob
import com.intellij.openapi.project.Project
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

// Default, concrete conversation implementation.
internal class DefaultConversation(
  /**
   * The [Project] this [ManagedConversation] is associated with.
   */
  internal val project: Project,
  override val agentConfiguration: AgentConfiguration,
  agentEnvironment: AgentEnvironment,
  override val delegateForPersistence: ConversationDelegate,
  coroutineContext: CoroutineContext,
  override val mustSaveOnFirstFlush: Boolean = true,
) : ManagedConversation {
  private val agentEnvironment: AgentEnvironment = agentEnvironment
  private var delegateName: String? = null

  private val trajectory: DefaultTrajectory
  private val documentTracker: AgentDocumentTrackerImpl
  private val fileInteractionHandler: FileInteractionHandlerImpl
  private val conversationStateMutex: Mutex
  private val delegate: ConversationDelegate
  private val creationTime: Long

  /**
   * Persisted metadata and steps are written and read with this config. Changing
   * classDiscriminator or the alternative names stops earlier saved data from decoding. With
   * encodeDefaults off, fields equal to their defaults are left out of the output.
   */
  companion object {
    // Shared JSON configuration for metadata and persistable steps.
    private val json: Json =
      Json {
        isLenient = true
        ignoreUnknownKeys = true
        useAlternativeNames = true
        explicitNulls = true
        encodeDefaults = false
        classDiscriminator = "#class"
        prettyPrint = false
      }
  }

  // Building and Saving Conversations
  // ==================================

  private fun buildMetadataState(
    title: String,
    internalStatus: InternalConversationStatus,
    lastUserQueryTime: Long,
    trajectoryState: TrajectoryAction,
    userRequests: Map<UserRequestKey, UserRequest<*>>,
    modelId: ModelId?,
    hasCustomTitle: Boolean,
    permissionMode: PermissionMode?,
  ): ConversationMetadata =
    ConversationMetadata(
      id = id,
      title = title,
      status = computeConversationStatus(internalStatus, userRequests),
      timestamps =
        ConversationTimestamps(
          creationTime = creationTime,
          lastUserQueryTime = lastUserQueryTime,
          lastModificationTime = trajectoryState.time,
        ),
      modelId = modelId,
      hasCustomTitle = hasCustomTitle,
      permissionMode = permissionMode,
      declaredAgentDescriptor = NON_ACP_AGENT_DESCRIPTOR,
    )

  /**
   * Gets a list of all persistable steps from the trajectory, serializing tool call payloads with
   * all available tool sets.
   */
  @VisibleForTesting
  internal fun preparePersistableStepsForExport(trajectory: Trajectory): List<PersistableStep> {
    // Export serializes payloads against every tool set the environment provides for this project.
    val allTools =
      com.google.studiobot.agentsdk.tools.getAllToolSets(agentEnvironment.toolsProviders, project)
    val payloadSerializer = ToolCallPayloadSerializer(allTools, agentConfiguration)
    return preparePersistableSteps(trajectory, payloadSerializer)
  }

  internal fun preparePersistableSteps(
    trajectory: Trajectory,
    payloadSerializer: ToolCallPayloadSerializer,
  ): List<PersistableStep> =
    trajectory.steps
      .filterIsInstance<PersistableStep>()
      .filter { step ->
        // Filter steps that are selectable and excluded from persistence
        !(step is SelectablePersistenceStep && !step.includedInPersistence)
      }
      .let { payloadSerializer.preparePersistableSteps(it, json) }

  private fun handleSerializationErrors(serializer: ToolCallPayloadSerializer) {
    // Outside internal or unit-test mode, serialization failures are never surfaced as log steps.
    if (!isInternalOrUnitTestMode()) return
    serializer.serializationErrors.forEach { (step, throwable) ->
      val payload = step.payload ?: return@forEach
      // A step is logged only when recordFailedPayloadClass returns true for the payload class.
      if (!ToolCallPayloadSerializer.recordFailedPayloadClass(payload::class.java)) return@forEach
      val payloadClassName = payload::class.java.name
      val toolName = step.toolName
      val errorMsg = throwable.message ?: throwable.toString()
      val message =
        "[Internal-Only] Serialization failed for tool call payload of type " +
          "$payloadClassName for tool '$toolName'. Error: $errorMsg"
      trajectory.addStep(
        UserLogStepImpl(
          trajectory.newStepId(),
          message = message,
          severity = Severity.ERROR,
        )
      )
    }
  }

  override fun prepareMetadata(state: ConversationState): PersistedMetadata {
    // Serialize the delegate's serializable metadata to a JSON string.
    val serializer = ConversationDelegateProvider.getMetadataSerializerForName(delegateName)
    val conversationId = state.trajectory.id
    val agentConfigAsData = agentConfiguration.asData()

    return PersistedMetadata(
      id = conversationId,
      title = state.metadata.title,
      agentConfiguration = agentConfigAsData,
      nextIdCounter = trajectory.nextIdCounter.get(),
      creationTime = state.metadata.timestamps.creationTime,
      lastUserQueryTime = state.metadata.timestamps.lastUserQueryTime,
      lastModificationTime = state.metadata.timestamps.lastModificationTime,
      modelId = state.metadata.modelId?.toPersistedModelId(),
      visitedFilePaths = fileInteractionHandler.getVisitedFiles(),
      hasCustomTitle = state.metadata.hasCustomTitle,
      delegateMetadata =
        DelegateMetadataSerializer.serialize(
          delegateMetadata = (delegate.state.value as DelegateState).delegateMetadata,
          serializer = serializer,
          json = json,
        ),
      permissionMode = state.metadata.permissionMode?.id,
      plannerState = state.plannerState,
      isEphemeral = isEphemeral,
      progressUI = state.progressUI,
    )
  }

  @VisibleForTesting
  internal fun buildState(
    metadata: ConversationMetadata,
    trajectory: ImmutableTrajectory,
    plannerState: PlannerState,
    progressUI: ProgressUI,
    userRequests: Map<UserRequestKey, UserRequest<*>>,
    steerMessages: List<UserQueryStep> = emptyList(),
  ): ConversationState {
    // Pending model requests always start empty; they are never carried over from an earlier
    // state.
    return ConversationState(
      metadata = metadata,
      trajectory = trajectory,
      plannerState = plannerState,
      progressUI = progressUI,
      pendingSteerMessages = steerMessages,
      pendingUserRequests = userRequests,
      pendingModelRequests = emptyList(),
    )
  }

  /**
   * Exposes the private `saveConversation` for testing.
   */
  @VisibleForTesting
  internal suspend fun saveConversationForTest(state: ConversationState) {
    saveConversation(state)
  }

  suspend override fun getExportMetadataAndSteps(): Pair<String, String> {
    // Fails before any serialization if the conversation was deleted.
    checkNotDeleted()
    val state = this.state.value
    val metadata = prepareMetadata(state)

    val persistableSteps = preparePersistableStepsForExport(state.trajectory)

    // The first value is the metadata JSON and the second is the JSON array of steps.
    return json.encodeToString(PersistedMetadata.serializer(), metadata) to
      json.encodeToString(ListSerializer(PersistableStep.serializer()), persistableSteps)
  }

  private fun queueMessageLocked(
    text: String,
    blobs: List<Blob> = emptyList(),
    payloads: List<UserQueryStep.UserQueryPayload> = emptyList(),
  ) {
    // This only checks that someone holds the mutex, not that the caller does. If it is unlocked,
    // IllegalStateException is thrown before anything is enqueued.
    check(conversationStateMutex.isLocked) { "Must hold conversationStateMutex" }
    delegate.enqueueSteeringMessage(text = text, blobs = blobs, payloads = payloads)
  }

  private suspend fun updateIdeContext(): List<Step> {
    val connector = IdeContextConnector.getInstance(project) ?: return emptyList()

    // Only the newest IDE context step counts. Its ids and active files are the baseline for the
    // delta requested below.
    val lastIdeContextStep = trajectory.steps.filterIsInstance<IdeContextStepImpl>().lastOrNull()
    // With no earlier context step, history starts from -1 and transient index 0, so the first
    // call asks for everything.
    val lastHistoryId = lastIdeContextStep?.lastHistoryId ?: -1L
    val lastTransientIndex = lastIdeContextStep?.lastTransientIndex ?: 0L
    val currentFilePaths = lastIdeContextStep?.activeFilePaths ?: emptyList()

    val documentsList = documentTracker.allChecksums.keys
    val historyResponse =
      connector.getHistory(
        lastHistoryId = lastHistoryId,
        lastTransientIndex = lastTransientIndex,
        files = documentsList,
      )
    val newFilePaths = historyResponse.activeFiles.map { it.path }
    // List equality depends on order, so the same files reported in a different order count as a
    // change.
    val activeFileChanged = newFilePaths != currentFilePaths

    // This can pass when only the ids moved and nothing new happened. The blank-text check below
    // then adds no step, and the stored ids stay where they were.
    if (
      historyResponse.historyEvents.isNotEmpty() ||
        activeFileChanged ||
        historyResponse.latestChangeSetId != lastHistoryId ||
        historyResponse.latestTransientIndex != lastTransientIndex
    ) {
      val sb =
        StringBuilder().apply {
          if (activeFileChanged) {
            append("Active document: ${newFilePaths.joinToString(", ")}").append('\n')
          }
          if (historyResponse.historyEvents.isNotEmpty()) {
            append(historyResponse.historyEvents)
          }
        }

      val text = sb.toString()
      // The returned step is not added to the trajectory here; the caller decides. At most one
      // step is returned.
      if (text.isNotBlank()) {
        val newStep =
          IdeContextStepImpl(
            id = trajectory.newStepId(),
            text = text,
            lastHistoryId = historyResponse.latestChangeSetId,
            lastTransientIndex = historyResponse.latestTransientIndex,
            activeFilePaths = newFilePaths,
          )

        return listOf(newStep)
      }
    }

    return emptyList()
  }
}
