package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.agents.asData
import com.google.studiobot.agentsdk.io.AgentDocumentTrackerImpl
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.models.ModelSlot
import com.google.studiobot.agentsdk.models.SimpleModelHandler
import com.google.studiobot.agentsdk.permissions.PermissionMode
import com.google.studiobot.agentsdk.permissions.PermissionModeSettings
import com.google.studiobot.agentsdk.permissions.PermissionSettings
import com.google.studiobot.agentsdk.planning.Planner
import com.google.studiobot.agentsdk.tools.FileInteractionHandlerImpl
import com.google.studiobot.agentsdk.tools.InvocationContext
import com.google.studiobot.agentsdk.tools.InvocationContextImpl
import com.google.studiobot.agentsdk.trajectory.DefaultTrajectory
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.data.BlobFactory
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.ModelApi
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.nio.file.Path
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class DefaultConversation(
    private val project: Project,
    private val conversationId: String,
    initialModelId: ModelId,
    internal val agentEnvironment: AgentEnvironment,
    private val scope: CoroutineScope,
    blobFactory: BlobFactory,
    titleFlow: MutableStateFlow<String?>? = null,
    hasCustomTitleFlow: MutableStateFlow<Boolean>? = null,
    trajectory: DefaultTrajectory? = null,
    isEphemeral: Boolean = false,
    runConfig: RunConfig? = null,
    generationConfig: GenerationConfig? = null,
    private val clock: Clock = Clock.System,
) : ManagedConversation {

    private val isTitleComputing = AtomicBoolean(false)
    @Volatile private var titleComputationJob: Job? = null

    val trajectory: DefaultTrajectory = trajectory ?: DefaultTrajectory(conversationId, project, clock)
    private val documentTracker = AgentDocumentTrackerImpl(conversationId, clock)
    private val fileInteractionHandler = FileInteractionHandlerImpl(conversationId)
    private val blobFactory: BlobFactory = blobFactory
    private val planner = Planner(conversationId)
    private val title: MutableStateFlow<String?> = titleFlow ?: MutableStateFlow(null)
    private val hasCustomTitle: MutableStateFlow<Boolean> = hasCustomTitleFlow ?: MutableStateFlow(false)
    private val requestHandler = UserRequestHandlerImpl(conversationId, project) { getAgentConfiguration() }

    private var modelId: ModelId? = initialModelId
    private var runConfig: RunConfig? = runConfig
    @Volatile private var generationConfig: GenerationConfig? = generationConfig
    private val _permissionMode = MutableStateFlow<PermissionMode?>(null)


    private fun maybeComputeTitle(query: String = "") {
        if (isEphemeral || agentEnvironment.disableTitleComputation)
            return

        if (this.hasCustomTitle.value) return

        val hasUserQuery = trajectory.steps.any { it is UserQueryStep }
        // Before the first user query is recorded, a title may be recomputed from the query
        // argument. After that, an existing title is kept.
        if (hasUserQuery && title.value != null) return

        // Only one title computation runs at a time; a call made while one is in flight returns
        // without queuing another.
        if (!isTitleComputing.compareAndSet(false, true)) return

        titleComputationJob = scope.launch {
            try {
                // The first recorded user query takes precedence over the argument, so the title
                // follows the conversation's opening request.
                val userQuery = trajectory.steps.filterIsInstance<UserQueryStep>().firstOrNull()?.text ?: query
                if (userQuery.isBlank()) return@launch

                // The Fast slot model is preferred, with the conversation's own model as a
                // fallback. If neither resolves, the local fallback below is used.
                val fastModelId = agentEnvironment.modelSetSettings.getModelId(ModelSlot.Fast)
                    ?: modelId
                val modelApi = fastModelId?.let {
                    ModelApiProvider.findModel(
                        it,
                        agentEnvironment.modelApiProviders
                    )
                }

                if (modelApi != null) {
                    // Default configs are used so the conversation's run and generation settings
                    // do not affect the one-shot summary.
                    val simpleModelHandler = SimpleModelHandler(
                        model = modelApi,
                        runConfig = RunConfig(),
                        generationConfig = GenerationConfig()
                    )

                    val systemInstructions = """
                    You are an agent tasked with summarizing a user query. You need to summarize it so that it can show up in an agent tool as a short sentence of 5 to 10 words maximum. Distill the essence of the query and create such a sentence.
                    There is no need to include information about the current project as the usage scope of the summary is tied to the project itself.
                    
                    You are a **ONE-SHOT** agent. Your one and only response **MUST** be the sentence. The query to summarize is:
                    
                """.trimIndent()
                    val result = simpleModelHandler.queryModel(userQuery, systemInstructions)
                    // A null reply leaves the current title unchanged and does not fall back to
                    // the shortened query.
                    if (result != null) {
                        title.update { result }
                    }
                } else {
                    // Without a model, use the shortened query itself, or a timestamped default.
                    val fallbackTitle = userQuery.trim { it <= ' ' }.let {
                        // Long queries are cut to 30 characters, trimmed again, and suffixed with
                        // "...". A 40-character query gives at most 33 characters.
                        if (it.length > 30) it.take(30).trim { c -> c <= ' ' } + "..." else it
                    }.ifBlank {
                        // This is reached when the query contains only characters at or below
                        // space that isBlank does not treat as whitespace. The title is "New Chat
                        // - " plus a local-zone timestamp.
                        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                            .withZone(ZoneId.systemDefault())
                            .format(Instant.ofEpochMilli(clock.now().toEpochMilliseconds()))
                            .let { "New Chat - $it" }
                    }
                    title.update { fallbackTitle }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                Logger.getInstance(CoroutineScope::class.java).warn("Failed to compute title for conversation", t)
            } finally {
                // The flag and job are reset on every exit, including failure and cancellation, so
                // a later call can start a new computation.
                isTitleComputing.set(false)
                titleComputationJob = null
            }
        }
    }


    private fun getContext(
        modelApi: ModelApi,
        runConfig: RunConfig?,
        generationConfig: GenerationConfig?,
    ): InvocationContext {
        val preGrantedPermissions = getAgentConfiguration().asData().preGrantedPermissions
        val baseSettings = PermissionSettings.getPermissionSettings(project)
        // Pre-granted permissions from the agent configuration are layered over the project
        // settings; when there are none, the project settings are used as is.
        val permissionSettings = preGrantedPermissions?.let { baseSettings.withPermissions(it, emptyList()) } ?: baseSettings
        return InvocationContextImpl.create(
            project = project,
            conversationId = trajectory.id,
            invocationId = trajectory.id,
            model = modelApi,
            sessionScope = scope,
            permissionSettings = permissionSettings,
            permissionMode = { _permissionMode.value ?: PermissionModeSettings.getInstance().modeFlow.value },
            planner = planner,
            runConfig = runConfig,
            generationConfig = generationConfig,
            documentTracker = documentTracker,
            archetypeContextFn = this::contextFunction,
            fileInteractionHandler = fileInteractionHandler,
            agentEnvironment = agentEnvironment,
            requestHandler = requestHandler,
            trajectory = trajectory,
            blobFactory = blobFactory,
            clock = clock,
        )
    }

    fun computeStorageLocation(): Path {
        // Fails if the id is not a UUID, so it is safe to use as a directory name.
        UUID.fromString(getId())
        val storageBase = getConversationStorage(project, agentEnvironment.conversationStoragePathProvider)
        // Each conversation gets its own directory named by its id under the shared storage base.
        val conversationDirectory = storageBase.resolve(getId())
        return conversationDirectory
    }
}
