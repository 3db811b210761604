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
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.thisLogger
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

class AcpConversationImpl : ManagedConversation, AcpConversation, Disposable {
  private lateinit var project: Project
  internal lateinit var agentEnvironment: AgentEnvironment
    private set
  lateinit var trajectory: DefaultTrajectory
    private set
  private lateinit var clock: Clock
  private lateinit var scope: CoroutineScope
  private lateinit var isTitleComputing: AtomicBoolean
  @Volatile private var titleComputationJob: Job? = null
  private lateinit var requestHandler: UserRequestHandlerImpl
  private lateinit var documentTracker: AgentDocumentTrackerImpl
  private lateinit var fileInteractionHandler: FileInteractionHandlerImpl
  private lateinit var blobFactory: BlobFactory
  private lateinit var planner: Planner
  private var modelId: ModelId? = null
  var runConfig: RunConfig? = null
    private set
  @Volatile var generationConfig: GenerationConfig? = null
    private set

  // State flows
  private val title = MutableStateFlow<String?>(null)
  private val hasCustomTitle = MutableStateFlow(false)
  private val _permissionMode = MutableStateFlow<PermissionMode?>(null)

  /**
   * Starts computing the title of the conversation in the background, unless a title is already set
   * and a user query exists, or a computation is already running.
   */
  private fun maybeComputeTitle(query: String = "") {
    if (isEphemeral()) {
      return
    }

    // A custom title is never overwritten, and title computation can be turned off for the whole
    // environment.
    if (agentEnvironment.disableTitleComputation || hasCustomTitle.value) {
      return
    }

    // If we have a query and the title is not yet set (null), or if we have no queries yet.
    val hasUserQuery =
      trajectory.getSteps().any { step -> step is UserQueryStep }

    // Once a user query exists, a title that is already set is kept. Before any query, a title may
    // still be recomputed.
    if (hasUserQuery && title.value != null) {
      return
    }

    // Only one title computation runs at a time. The flag is reset in the finally block, so a
    // blank query or a failure never leaves it stuck at true.
    if (!isTitleComputing.compareAndSet(false, true)) {
      return
    }

    titleComputationJob =
      scope.launch {
        try {
          val firstUserQuery =
            trajectory.getSteps().filterIsInstance<UserQueryStep>().firstOrNull()

          // The first recorded user query takes precedence over the argument, so later calls still
          // summarise the opening request.
          val titleToCompute = firstUserQuery?.text ?: query
          if (titleToCompute.isBlank()) {
            return@launch
          }

          // Use a fast model for title computation
          val fastModelId =
            agentEnvironment.modelSetSettings.getModelId(ModelSlot.Fast) ?: modelId
          val fastModel =
            fastModelId?.let { ModelApiProvider.findModel(it, agentEnvironment.modelApiProviders) }

          if (fastModel != null) {
            // Fresh default configs keep this conversation's run and generation settings out of
            // the title query.
            val modelHandler = SimpleModelHandler(fastModel, RunConfig(), GenerationConfig())
            var newTitle =
              modelHandler.queryModel(
                titleToCompute,
                "You are an agent tasked with summarizing a user query. You need to summarize it so that it can show up in an agent tool as a short sentence of 5 to 10 words maximum. Distill the essence of the query and create such a sentence.\nThere is no need to include information about the current project as the usage scope of the summary is tied to the project itself.\n\nYou are a **ONE-SHOT** agent. Your one and only response **MUST** be the sentence. The query to summarize is:\n"
              )
            // A null reply leaves the previous title in place.
            if (newTitle != null) {
              title.update { newTitle }
            }
          } else {
            // Fallback to a simple truncated title if no fast model is available
            title.update {
              val normalizedTitle = titleToCompute.trim()
              val maxLength = 30
              // A 40-character query becomes its first 30 characters, trimmed, plus "...", giving
              // at most 33 characters.
              val computedTitle = if (normalizedTitle.length > maxLength)
                  normalizedTitle.take(maxLength).trim() + "..."
              else normalizedTitle

              computedTitle.ifBlank {
                val formatter =
                  DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault())
                "New Chat - " + formatter.format(Instant.ofEpochMilli(clock.now().toEpochMilliseconds()))
              }
            }
          }
        } catch (e: CancellationException) {
          // Cancellation is rethrown so the job ends as cancelled and is not logged as a failure
          // below.
          throw e
        } catch (t: Throwable) {
          // Other failures are logged and swallowed, and the current title is left unchanged.
          thisLogger().warn("Failed to compute title for conversation", t)
        } finally {
          isTitleComputing.set(false)
          titleComputationJob = null
        }
      }
  }

  private fun getContext(
    model: ModelApi,
    runConfig: RunConfig?,
    generationConfig: GenerationConfig?,
  ): InvocationContext {
    val preGrantedPermissions = getAgentConfiguration().asData().getPreGrantedPermissions()
    val baseSettings = PermissionSettings.getPermissionSettings(project)
    // Pre-granted permissions from the agent configuration are layered on the project settings,
    // passing an empty second list.
    val updatedSettings = if (preGrantedPermissions != null) {
      baseSettings.withPermissions(preGrantedPermissions, emptyList())
    } else {
      baseSettings
    }

    // The permission mode is read on each call. The conversation's own mode is used when set,
    // otherwise the global setting.
    return InvocationContextImpl.create(
      project,
      // The trajectory id serves as both identifiers.
      trajectory.getId(),
      trajectory.getId(),
      model,
      scope,
      updatedSettings,
      { _permissionMode.value ?: PermissionModeSettings.getInstance().modeFlow.value },
      planner,
      runConfig = runConfig,
      generationConfig = generationConfig,
      documentTracker = documentTracker,
      agentInterface = this::handleInvocationEvent,
      fileInteractionHandler = fileInteractionHandler,
      agentEnvironment = agentEnvironment,
      userRequestHandler = requestHandler,
      trajectory = trajectory,
      blobFactory = blobFactory,
      clock = clock,
    )
  }

  fun computeStorageLocation(): Path {
    // Ensures the id is a UUID before it is used as a path segment.
    UUID.fromString(getId())
    val baseDir =
      getConversationStorage(project, agentEnvironment.conversationStoragePathProvider)

    // Only a value that parsed as a UUID is resolved, so the result stays a direct child of
    // baseDir.
    return baseDir.resolve(getId())
  }

}
