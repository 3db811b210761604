package com.google.studiobot.agentsdk.conversations

import androidx.annotation.VisibleForTesting
import com.google.studiobot.agentsdk.agents.AgentDescriptor
import com.google.studiobot.agentsdk.agents.asData
import com.google.studiobot.agentsdk.io.AgentDocumentTrackerImpl
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.models.ModelProfileId
import com.google.studiobot.agentsdk.permissions.PermissionMode
import com.google.studiobot.agentsdk.tools.FileInteractionHandlerImpl
import com.google.studiobot.agentsdk.tools.UserRequest
import com.google.studiobot.agentsdk.tools.getAllToolSets
import com.google.studiobot.agentsdk.trajectory.CompactionStepImpl
import com.google.studiobot.agentsdk.trajectory.DefaultTrajectory
import com.google.studiobot.agentsdk.trajectory.EnvironmentStepImpl
import com.google.studiobot.agentsdk.trajectory.IdeContextStepImpl
import com.google.studiobot.agentsdk.trajectory.ImmutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.ImmutableTrajectory
import com.google.studiobot.agentsdk.trajectory.KnowledgeStep
import com.google.studiobot.agentsdk.trajectory.MemoryStepImpl
import com.google.studiobot.agentsdk.trajectory.NotifyUserStepImpl
import com.google.studiobot.agentsdk.trajectory.PersistableStep
import com.google.studiobot.agentsdk.trajectory.SelectablePersistenceStep
import com.google.studiobot.agentsdk.trajectory.Severity
import com.google.studiobot.agentsdk.trajectory.Step
import com.google.studiobot.agentsdk.trajectory.SubagentStepImpl
import com.google.studiobot.agentsdk.trajectory.SummaryStepImpl
import com.google.studiobot.agentsdk.trajectory.TextThoughtStepImpl
import com.google.studiobot.agentsdk.trajectory.ToolCallPayloadSerializer
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.agentsdk.trajectory.TrajectoryAction
import com.google.studiobot.agentsdk.trajectory.UserLogStepImpl
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.agentsdk.trajectory.UserQueryStepImpl
import com.google.studiobot.agentsdk.trajectory.progressui.domain.ProgressUI
import com.google.studiobot.agentsdk.utils.isInternalOrUnitTestMode
import com.google.studiobot.datamodel.data.Blob
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.modules.subclass

internal class AcpConversationImpl private constructor(
    private val project : Project,
    override val trajectory: DefaultTrajectory,
    override val documentTracker: AgentDocumentTrackerImpl,
    private val persistedState: PersistedConversationState,
    private val agentEnvironment: AgentEnvironment,
    plantState: PlannerState,
    /** The ID of the recipe used to create the agent environment. */
    override val recipeId: AgentTemplateId?,
    progressUI: ProgressUI,
    lastActiveTime: Long,
    creationTime: Long,
    title: String?,
    modelId: ModelId?,
    permissionMode: PermissionMode?,
    hasCustomTitle: Boolean,
    private val agentId: String,
    private val agentDescriptor: AgentDescriptor,
    private var currentSessionId: String? = null,
    override val checkpointManager: CheckpointManager,
    override val isEphemeral: Boolean,
) : ManagedConversation, AcpConversation, Disposable {
    /**
     * The conversation starts with no pending user requests, so the initial status is computed
     * from INPUT_READY alone. A missing title falls back to "New Chat" and a missing permission
     * mode falls back to READ_ONLY.
     */
    private var _state: MutableStateFlow<ConversationState> = MutableStateFlow(
        buildState(
            metadata = buildMetadataState(
                title = title ?: "New Chat",
                // Always start from INPUT_READY rather than a restored planning state.
                internalStatus = InternalConversationStatus.INPUT_READY,
                lastUserQueryTime = lastActiveTime,
                trajectoryState = trajectory.trajectoryState.value,
                userRequests = emptyMap(),
                modelId = modelId,
                hasCustomTitle = hasCustomTitle,
                permissionMode = permissionMode ?: PermissionMode.READ_ONLY
            ),
            trajectory = trajectory.immutableTrajectory(),
            plannerState = plantState,
            progressUI = progressUI,
            userRequests = emptyMap(),
        )
    )

    /**
     * Consumers get a read-only view; only this class emits new states.
     */
    override val state: StateFlow<ConversationState> = _state

    private val steeringMessages = MutableStateFlow<List<UserQueryStep>>(emptyList())

    private val fileInteractionHandler: FileInteractionHandlerImpl =
        FileInteractionHandlerImpl(documentTracker, project)

    private val conversationStateMutex = Mutex()

    /**
     * buildMetadataState reads this property for the creation timestamp of every metadata it
     * builds.
     */
    private val creationTime = creationTime

    private fun buildMetadataState(
        title: String,
        internalStatus: InternalConversationStatus,
        lastUserQueryTime: Long,
        trajectoryState: TrajectoryAction,
        userRequests: Map<UserRequestKey, UserRequest<*>>,
        modelId: ModelId?,
        hasCustomTitle: Boolean,
        permissionMode: PermissionMode,
    ): ConversationMetadata =
        ConversationMetadata(
            id = id,
            title = title,
            status = computeConversationStatus(internalStatus, userRequests),
            timestamps = ConversationTimestamps(
                creationTime = creationTime,
                lastUserQueryTime = lastUserQueryTime,
                lastModificationTime = trajectoryState.time
            ),
            modelId = modelId,
            hasCustomTitle = hasCustomTitle,
            permissionMode = permissionMode,
            agentDescriptor = agentDescriptor
        )

    @VisibleForTesting
    internal fun preparePersistableStepsForExport(trajectory: Trajectory): List<PersistableStep> {
        // The payload serializer is rebuilt from every tool set of the environment and the current
        // agent configuration on each export.
        val toolSets = getAllToolSets(agentEnvironment.toolsProviders, project)
        val serializer = ToolCallPayloadSerializer(toolSets, getAgentConfiguration())
        return preparePersistableSteps(trajectory, serializer)
    }

    /** Preprocesses steps for storage to ensure they are safe for serialization. */
    internal fun preparePersistableSteps(
        trajectory: Trajectory,
        serializer: ToolCallPayloadSerializer
    ): List<PersistableStep> {
        // Filter the steps we want to persist
        val stepsToPersist = trajectory.steps
            .filterIsInstance<PersistableStep>()
            .filter { step ->
                !(step is SelectablePersistenceStep && !step.includedInPersistence)
            }

        // Prepare the steps for storage. This is where the serializer will be used.
        return serializer.preparePersistableSteps(stepsToPersist, json)
    }

    /**
     * Handles serialization errors for tool call payloads.
     * In internal/test modes, adds an error log step to the trajectory for each failed
     * payload class that ToolCallPayloadSerializer.recordFailedPayloadClass accepts.
     */
    private fun handleSerializationErrors(
        serializer: ToolCallPayloadSerializer
    ) {
        // Outside internal or unit test mode, serialization errors never become trajectory steps.
        if (!isInternalOrUnitTestMode()) return

        val errors = serializer.serializationErrors
        for ((step, error) in errors) {
            // Steps without a payload are skipped because there is no class to report.
            val payloadClass = step.payload?.let { it::class.java } ?: continue

            // A log step is added only when recordFailedPayloadClass returns true for the class.
            if (ToolCallPayloadSerializer.recordFailedPayloadClass(payloadClass)) {
                val msg =
                    "[Internal-Only] Serialization failed for tool call payload of type ${
                        payloadClass.name
                    } for tool '${step.toolName}'. " +
                            "Error: ${error.message ?: error.toString()}"
                trajectory.addStep(
                    UserLogStepImpl(
                        id = trajectory.newStepId(),
                        text = msg,
                        severity = Severity.ERROR
                    )
                )
            }
        }
    }

    override fun prepareMetadata(state: ConversationState): PersistedMetadata {
        // The trajectory's next id counter is stored alongside the step data.
        val metadata = PersistedMetadata(
            id = state.trajectory.id,
            agentConfigurationData = getAgentConfiguration().asData(),
            title = state.metadata.title,
            nextId = trajectory.nextIdCounter.get(),
            creationTime = state.metadata.timestamps.creationTime,
            lastUserQueryTime = state.metadata.timestamps.lastUserQueryTime,
            lastModificationTime = state.metadata.timestamps.lastModificationTime,
            modelId = state.metadata.modelId?.toPersistedModelId(),
            visitedFiles = fileInteractionHandler.visitedFiles,
            hasCustomTitle = state.metadata.hasCustomTitle,
            agentMetadata = PersistedAgentMetadata(
                id = agentId,
                displayName = agentDescriptor.displayName.ifBlank { agentId },
                description = agentDescriptor.description ?: persistedState.agentMetadata?.description,
                sessionId = currentSessionId,
            ),
            permissionMode = state.metadata.permissionMode?.id,
            planState = state.plannerState,
            isEphemeral = isEphemeral,
            progressUI = state.progressUI,
        )
        return metadata
    }

    /**
     * Builds a new ConversationState.
     */
    @VisibleForTesting
    internal fun buildState(
        metadata: ConversationMetadata,
        trajectory: ImmutableTrajectory,
        plannerState: PlannerState,
        progressUI: ProgressUI,
        userRequests: Map<UserRequestKey, UserRequest<*>>,
        steerMessages: List<UserQueryStep> = emptyList(),
        models: List<ModelProfileId.AcpModel> = emptyList(),
    ): ConversationState = ConversationState(
        metadata,
        trajectory,
        plannerState,
        progressUI,
        steerMessages,
        userRequests,
        models
    )

    override suspend fun getExportMetadataAndSteps(): Pair<String, String> {
        checkNotDeleted()
        // A single snapshot of state is read, so the metadata and steps describe the same state.
        // nextId and visitedFiles in the metadata are read live from the trajectory and the file
        // handler instead.
        val state = state.value
        val metadata = prepareMetadata(state)
        val serializableSteps = preparePersistableStepsForExport(state.trajectory)

        // Both parts use the shared json configuration, so polymorphic steps carry their
        // registered subclass serializers.
        val serializedMetadata = json.encodeToString(PersistedMetadata.serializer(), metadata)
        val serializedSteps =
            json.encodeToString(ListSerializer(PersistableStep.serializer()), serializableSteps)

        return serializedMetadata to serializedSteps
    }

    private fun queueMessageLocked(text: String, blobs: List<Blob> = emptyList(), payloads: List<UserQueryStep.UserQueryPayload> = emptyList()) {
        // The caller must already hold conversationStateMutex; this function never acquires it.
        check(conversationStateMutex.isLocked) { "Must hold conversationStateMutex" }
        // This is a compare-and-set retry loop. Each attempt draws a fresh step id, so a retry
        // leaves gaps in the id sequence.
        while (true) {
            val currentSteeringList = steeringMessages.value
            val newSteeringList = currentSteeringList + UserQueryStepImpl(
                trajectory.newStepId(),
                text,
                blobs = blobs,
                payloads = payloads
            )
            // The swap succeeds only if the list still equals the one read above. Otherwise
            // another writer changed it, and the message is appended again to the newer list.
            if (steeringMessages.compareAndSet(currentSteeringList, newSteeringList)) {
                break
            }
        }
    }

    private suspend fun updateIdeContext(): List<Step> {
        val connector = IdeContextConnector.getInstance(project) ?: return emptyList()

        val currentSteps = trajectory.steps
        // The newest IdeContextStepImpl is the cursor for incremental history. Without one,
        // history id -1, transient index 0 and no active files are used, so any active file on the
        // first call counts as a focus change.
        val lastIdeStep = currentSteps.findLast { it is IdeContextStepImpl } as? IdeContextStepImpl
        val lastHistoryId = lastIdeStep?.lastHistoryId ?: -1L
        val lastTransientIndex = lastIdeStep?.lastTransientIndex ?: 0L
        val lastActiveFiles = lastIdeStep?.activeFilePaths ?: emptyList()
        val agentFiles = documentTracker.allChecksums.keys

        val response = connector.getHistory(lastHistoryId, lastTransientIndex, agentFiles)
        val newActiveFilePaths = response.activeFiles.map { it.path }
        val focusChanged = newActiveFilePaths != lastActiveFiles

        // A step is produced when events, focus or either cursor changed. Only cursor movement
        // with no events and the same focus yields blank text and no step. Then the stored cursor
        // does not advance: with lastHistoryId 5 and latestChangeSetId 7, the next call asks again
        // from 5.
        if (response.historyEvents.isNotEmpty() ||
            focusChanged ||
            response.latestChangeSetId != lastHistoryId ||
            response.latestTransientIndex != lastTransientIndex) {

            val textBuilder = StringBuilder()
            if (focusChanged) {
                // For example, this produces "Active document: a.kt, b.kt" followed by a newline.
                textBuilder.append("Active document: ${newActiveFilePaths.joinToString(", ")}\n")
            }
            if (response.historyEvents.isNotEmpty()) {
                // historyEvents is appended through its toString form.
                textBuilder.append(response.historyEvents)
            }

            val text = textBuilder.toString()
            if (text.isNotBlank()) {
                return listOf(
                    IdeContextStepImpl(
                        trajectory.newStepId(),
                        text,
                        response.latestChangeSetId,
                        response.latestTransientIndex,
                        newActiveFilePaths
                    )
                )
            }
        }
        return emptyList()
    }

    companion object {
        /**
         * encodeDefaults writes fields even when they hold their default values. Every Step
         * implementation that can be persisted must be registered here; a step of an unregistered
         * subclass fails to encode when serialized as Step.
         */
        private val json = Json {
            encodeDefaults = true
            serializersModule = SerializersModule {
                polymorphic(Step::class) {
                    subclass(UserQueryStepImpl::class, UserQueryStepImpl.serializer())
                    subclass(TextThoughtStepImpl::class, TextThoughtStepImpl.serializer())
                    subclass(EnvironmentStepImpl::class, EnvironmentStepImpl.serializer())
                    subclass(ImmutableToolCallStep::class, ImmutableToolCallStep.serializer())
                    subclass(NotifyUserStepImpl::class, NotifyUserStepImpl.serializer())
                    subclass(SummaryStepImpl::class, SummaryStepImpl.serializer())
                    subclass(IdeContextStepImpl::class, IdeContextStepImpl.serializer())
                    subclass(KnowledgeStep::class, KnowledgeStep.serializer())
                    subclass(SubagentStepImpl::class, SubagentStepImpl.serializer())
                    subclass(UserLogStepImpl::class, UserLogStepImpl.serializer())
                    subclass(CompactionStepImpl::class, CompactionStepImpl.serializer())
                    subclass(MemoryStepImpl::class, MemoryStepImpl.serializer())
                }
            }
        }

        /**
         * Factory method to create a AcpConversationImpl instance that suspends until initialization is
         * complete.
         */
        suspend fun create(
            project: Project,
            agentEnvironment: AgentEnvironment,
            trajectory: DefaultTrajectory,
            documentTracker: AgentDocumentTrackerImpl,
            persistedState: PersistedConversationState,
            planingState: PlannerState,
            recipeId: AgentTemplateId?,
            progressUI: ProgressUI,
            checkpointManager: CheckpointManager,
            serviceCoroutineScope: CoroutineScope,
            lastActiveTime: Long,
            creationTime: Long,
            title: String?,
            modelId: ModelId?,
            permissionMode: PermissionMode?,
            hasCustomTitle: Boolean,
            agentId: String,
            agentDescriptor: AgentDescriptor? = null,
            initialSessionId: String? = null,
            isEphemeral: Boolean,
            startingState: AcpProcessStartingState? = null,
        ): ManagedConversation? {
            // Without an explicit descriptor, one is rebuilt from persisted agent metadata, and
            // the display name defaults to the agent id.
            val resolvedAgentDescriptor = agentDescriptor ?: AgentDescriptor(
                id = agentId,
                displayName = persistedState.agentMetadata?.displayName ?: agentId,
                description = persistedState.agentMetadata?.description,
                systemPrompt = persistedState.agentMetadata?.systemPrompt,
            )

            val conversation = AcpConversationImpl(
                agentEnvironment = agentEnvironment,
                project = project,
                trajectory = trajectory,
                documentTracker = documentTracker,
                persistedState = persistedState,
                plantState = planingState,
                recipeId = recipeId,
                progressUI = progressUI,
                checkpointManager = checkpointManager,
                lastActiveTime = lastActiveTime,
                creationTime = creationTime,
                title = title,
                modelId = modelId,
                permissionMode = permissionMode,
                hasCustomTitle = hasCustomTitle,
                agentId = agentId,
                agentDescriptor = resolvedAgentDescriptor,
                currentSessionId = initialSessionId,
                isEphemeral = isEphemeral,
            )

            // Start and await initialization using the CoroutineScope
            conversation.start(serviceCoroutineScope, persistedState, startingState)
            // create returns only after initialization has finished, so callers never receive a
            // half-started conversation.
            conversation.awaitInitialization()
            // If the conversation was deleted during initialization, null is returned instead of
            // the instance.
            if (conversation.isDeleted) return null
            return conversation
        }
    }
}
