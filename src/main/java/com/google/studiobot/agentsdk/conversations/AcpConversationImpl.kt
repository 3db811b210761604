/*
 * Runs one agent conversation over the Agent Client Protocol. User queries, IDE context and agent
 * output are recorded as steps of a DefaultTrajectory, while AcpProcessManager supplies the agent
 * connection and an AcpSessionHandler drives the session. submitUserQuery either queues a query as
 * a steering message, when a query is already running, or launches executeQuery. executeQuery
 * gathers context, then executeAcpQuery obtains a connection, creates or resumes a session
 * (retrying once after authentication) and sends the prompt, and any queued steering messages run
 * one after another afterwards. Several MutableStateFlows are combined into the metadata and state
 * StateFlows, which auto-save and explicit saves write as steps.jsonl, in_progress_steps.json and
 * metadata.json. configureWith must precede submitUserQuery, and after shutdown or delete new
 * requests fail with IllegalStateException.
 */
package com.google.studiobot.agentsdk.conversations

import androidx.annotation.VisibleForTesting
import com.agentclientprotocol.agent.AgentInfo
import com.agentclientprotocol.client.ClientOperationsFactory
import com.agentclientprotocol.client.ClientSession
import com.agentclientprotocol.common.ClientSessionOperations
import com.agentclientprotocol.common.SessionCreationParameters
import com.agentclientprotocol.model.AcpCreatedSessionResponse
import com.agentclientprotocol.model.AgentCapabilities
import com.agentclientprotocol.model.CreateElicitationRequest
import com.agentclientprotocol.model.CreateElicitationResponse
import com.agentclientprotocol.model.ElicitationAction
import com.agentclientprotocol.model.ElicitationMode
import com.agentclientprotocol.model.EnvVariable
import com.agentclientprotocol.model.McpServer
import com.agentclientprotocol.model.SessionId
import com.android.studio.ml.bot.StudioBotFlags
import com.google.aiplugin.acp.AcpHostBundle
import com.google.aiplugin.mcp.config.McpServers
import com.google.aiplugin.mcp.config.HttpSSEMcpServerConfig
import com.google.aiplugin.mcp.config.LocalMcpServerConfig
import com.google.aiplugin.mcp.config.StreamableHttpMcpServerConfig
import com.google.studiobot.agentsdk.acp.AcpAuthController
import com.google.studiobot.agentsdk.acp.AcpProcessManager
import com.google.studiobot.agentsdk.acp.AcpSessionHandler
import com.google.studiobot.agentsdk.acp.AuthStatus
import com.google.studiobot.agentsdk.acp.IdeClientSessionOperations
import com.google.studiobot.agentsdk.acp.dialect.AcpDialect
import com.google.studiobot.agentsdk.acp.dialect.AcpDialects
import com.google.studiobot.agentsdk.acp.dialect.SystemPromptDelivery
import com.google.studiobot.agentsdk.acp.toDomainFields
import com.google.studiobot.agentsdk.acp.toElicitationContentValues
import com.google.studiobot.agentsdk.acp.tools.McpToolServerService
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.agents.AgentDescriptor
import com.google.studiobot.agentsdk.agents.asData
import com.google.studiobot.agentsdk.agents.resolveTools
import com.google.studiobot.agentsdk.conversations.planning.ArtifactDirectory
import com.google.studiobot.agentsdk.conversations.planning.prompts.artifactsSystemPrompt
import com.google.studiobot.agentsdk.conversations.planning.prompts.planningModeArtifactsSystemPrompt
import com.google.studiobot.agentsdk.harness.ToolCallProcessorImpl
import com.google.studiobot.agentsdk.harness.TrajectoryConverter
import com.google.studiobot.agentsdk.harness.TrajectoryConverterOptions
import com.google.studiobot.agentsdk.io.AgentDocumentTracker
import com.google.studiobot.agentsdk.io.AgentDocumentTrackerImpl
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.models.ModelProfileId
import com.google.studiobot.agentsdk.models.ModelSlot
import com.google.studiobot.agentsdk.models.SimpleModelHandler
import com.google.studiobot.agentsdk.permissions.PermissionMode
import com.google.studiobot.agentsdk.permissions.PermissionModeSettings
import com.google.studiobot.agentsdk.permissions.PermissionSettings
import com.google.studiobot.agentsdk.planning.GUIDED_PLANNING_MODE_SYSTEM_PROMPT
import com.google.studiobot.agentsdk.planning.Planner
import com.google.studiobot.agentsdk.prompt.PromptSectionOp
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import com.google.studiobot.agentsdk.prompt.SystemPromptBuilder
import com.google.studiobot.agentsdk.prompt.buildPrompt
import com.google.studiobot.agentsdk.tools.ElicitationFormRequest
import com.google.studiobot.agentsdk.tools.ElicitationFormResult
import com.google.studiobot.agentsdk.tools.FileInteractionHandlerImpl
import com.google.studiobot.agentsdk.tools.InvocationContext
import com.google.studiobot.agentsdk.tools.InvocationContextImpl
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.UserRequest
import com.google.studiobot.agentsdk.tools.getAllToolSets
import com.google.studiobot.agentsdk.tools.getToolSet
import com.google.studiobot.agentsdk.trajectory.AgentsMdContextStepImpl
import com.google.studiobot.agentsdk.trajectory.ContextStep
import com.google.studiobot.agentsdk.trajectory.DefaultTrajectory
import com.google.studiobot.agentsdk.trajectory.IdeContextStepImpl
import com.google.studiobot.agentsdk.trajectory.ImmutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.ImmutableTrajectory
import com.google.studiobot.agentsdk.trajectory.ModelResponseStepImpl
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStepImpl
import com.google.studiobot.agentsdk.trajectory.PersistableStep
import com.google.studiobot.agentsdk.trajectory.SelectablePersistenceStep
import com.google.studiobot.agentsdk.trajectory.Severity
import com.google.studiobot.agentsdk.trajectory.Step
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.ToolCallPayloadSerializer
import com.google.studiobot.agentsdk.trajectory.ToolCallPayloadSnapshotter
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.agentsdk.trajectory.TrajectoryAction
import com.google.studiobot.agentsdk.trajectory.TrajectoryImpl
import com.google.studiobot.agentsdk.trajectory.UserLogStepImpl
import com.google.studiobot.agentsdk.trajectory.UserLogType
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.agentsdk.trajectory.UserQueryStepImpl
import com.google.studiobot.agentsdk.trajectory.progressui.domain.ProgressUI
import com.google.studiobot.agentsdk.trajectory.stepsAfterLastTurnEnd
import com.google.studiobot.agentsdk.utils.catchAndLog
import com.google.studiobot.agentsdk.utils.isInternalOrUnitTestMode
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.data.BlobFactory
import com.google.studiobot.datamodel.harness.HarnessException
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.datamodel.models.ToolFunction
import com.google.studiobot.datamodel.skills.Skill
import com.google.studiobot.datamodel.skills.SkillFolder
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteRecursively
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeBytes
import kotlin.io.path.writeText
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive

/**
 * A conversation with an agent.
 *
 * Records the conversation as steps in a trajectory, persists it to disk and notifies registered
 * [ConversationListener]s of conversation events.
 */
@OptIn(ExperimentalTime::class)
class AcpConversationImpl
/**
 * Primary constructor behind the two public ones; it always receives a descriptor and a persisted
 * state, either restored from disk or freshly created.
 */
private constructor(
  override val agentConfiguration: AgentConfiguration,
  val project: Project,
  internal val agentEnvironment: AgentEnvironment,
  scope: CoroutineScope,
  private val clock: Clock,
  private var ephemeral: Boolean,
  private val agentDescriptor: AgentDescriptor,
  private val persistedState: PersistedConversationState,
) : ManagedConversation, AcpConversation, Disposable {

  // Restores a conversation from persisted state. The agent descriptor must come from
  // persistedState.metadata, and if it is absent an IllegalArgumentException is thrown before any
  // field initializer runs.
  constructor(
    agentConfiguration: AgentConfiguration,
    project: Project,
    agentEnvironment: AgentEnvironment,
    scope: CoroutineScope,
    clock: Clock,
    ephemeral: Boolean,
    persistedState: PersistedConversationState,
  ) : this(
    agentConfiguration,
    project,
    agentEnvironment,
    scope,
    clock,
    ephemeral,
    persistedState.metadata?.descriptor
      ?: throw IllegalArgumentException(
        "persistedState.metadata.agentDescriptor was missing during AcpConversationImpl restoration"
      ),
    persistedState,
  )

  // Creates a brand-new conversation with an empty PersistedConversationState, so id, timestamps,
  // title and status all take the defaults chosen in the field initializers below.
  constructor(
    agentConfiguration: AgentConfiguration,
    project: Project,
    agentEnvironment: AgentEnvironment,
    scope: CoroutineScope,
    clock: Clock = Clock.System,
    ephemeral: Boolean = false,
    agentDescriptor: AgentDescriptor,
  ) : this(
    agentConfiguration,
    project,
    agentEnvironment,
    scope,
    clock,
    ephemeral,
    agentDescriptor,
    PersistedConversationState(),
  )

  // Static helpers for the on-disk layout: loading, legacy migration, step finalization and
  // atomic-style rewrites of the step files.
  companion object {

    // Layout version for persisted conversations; loadV1 stamps migrated metadata with the literal
    // 2, which is the layout loadV2 reads.
    const val CURRENT_PERSISTENCE_VERSION: Int = 2

    const val ACP_SESSION_ID_KEY: String = "acp_session_id"
    const val ACP_AGENT_ID_KEY: String = "acp_agent_id"

    // Shared Json used for both metadata and steps. Unknown keys are ignored when reading,
    // defaults are always written, nulls are omitted, and polymorphic steps resolve through
    // PersistableStep.module.
    internal val json: Json = Json {
      ignoreUnknownKeys = true
      prettyPrint = false
      encodeDefaults = true
      explicitNulls = false
      // Steps are written by toJsonl, which encodes them as DefaultConversation does.
      classDiscriminator = "#class"
      serializersModule = PersistableStep.module
    }

    // Decodes metadata.json on the IO dispatcher. A missing file gives null, while a present but
    // malformed file throws from decodeFromString.
    suspend fun readMetadata(directory: Path): PersistedMetadata? =
      withContext(Dispatchers.IO) {
        val metadataFile = directory.resolve("metadata.json")
        if (!metadataFile.exists()) {
          return@withContext null
        }
        json.decodeFromString(PersistedMetadata.serializer(), metadataFile.readText())
      }

    /**
     * Migrates a conversation stored in the legacy single-file format: rewrites its steps and
     * metadata in the current format and deletes the legacy steps file.
     */
    internal fun loadV1(
      directory: Path,
      metadata: PersistedMetadata,
      payloadSerializer: ToolCallPayloadSerializer,
    ): LoadResult? {
      // Without the legacy steps.json there is nothing to migrate, and the caller gets null rather
      // than an empty result.
      val legacyStepsFile = directory.resolve("steps.json")
      if (!legacyStepsFile.exists()) {
        return null
      }
      val legacySteps = decodeV1Steps(legacyStepsFile, payloadSerializer)
      // The steps are rewritten in the split format and metadata is updated before the legacy file
      // is deleted, so steps.json is only removed after both have been written.
      val immutableCount = writeSteps(directory, legacySteps)
      val updatedMetadata = metadata.copy(version = 2)
      directory.resolve("metadata.json").writeText(json.encodeToString(updatedMetadata))
      Files.deleteIfExists(legacyStepsFile)
      return LoadResult(legacySteps, immutableCount)
    }

    // Sends an event to every listener of the given conversation synchronously, wrapping each
    // listener call in catchAndLog.
    private fun dispatchEvent(conversation: AcpConversationImpl, event: ConversationEvent) {
      conversation.listeners.forEach { listener -> catchAndLog { listener.onEvent(event) } }
    }

    private val UserQueryStep.UserQueryPayload.Reference.isFileReference: Boolean
      get() = category == UserQueryStep.UserQueryPayload.ReferenceCategory.FILES

    // An empty detailedName maps to null, so executeQuery's mapNotNull drops file references that
    // carry no path.
    private val UserQueryStep.UserQueryPayload.Reference.nonEmptyDetailedName: String?
      get() = detailedName.takeIf { it.isNotEmpty() }

    // Looks a path up in the local file system; paths that cannot be found give null and are
    // dropped by executeQuery.
    private fun findVirtualFile(path: String): VirtualFile? {
      return LocalFileSystem.getInstance().findFileByPath(path)
    }

    private fun onStepStatusChanged(conversation: AcpConversationImpl, status: StepStatus) {
      conversation.trajectory.notifyStepChanged()
    }

    private fun skillName(skill: Skill): CharSequence {
      return skill.frontmatter.name
    }

    private const val BLOB_DIR_NAME = "blobs"

    // Holds one JSON-encoded immutable step per line; writeSteps always rewrites the whole file
    // rather than appending.
    const val STEPS_FILE_NAME_JSONL: String = "steps.jsonl"

    /** Steps that may yet be written are stored in this file. */
    private const val STEPS_FILE_NAME = "in_progress_steps.json"

    // Loaded steps together with how many leading steps are stored in steps.jsonl, which seeds
    // savedImmutableStepCount on restore.
    internal data class LoadResult(val steps: List<PersistableStep>, val savedImmutableStepCount: Int)

    // Reads immutable steps line by line from steps.jsonl, then appends the tail from
    // in_progress_steps.json, so the combined list keeps trajectory order. Either file may be
    // absent; with neither, the result is empty with a count of 0.
    internal fun loadV2(directory: Path, payloadSerializer: ToolCallPayloadSerializer): LoadResult {
      val stepsLFile = directory.resolve(STEPS_FILE_NAME_JSONL)
      val stepsTailFile = directory.resolve(STEPS_FILE_NAME)
      val steps = mutableListOf<PersistableStep>()
      /**
       * savedImmutableStepCount counts successfully decoded jsonl lines; forceSavingStateReset
       * records that the files on disk no longer match what was loaded.
       */
      var savedImmutableStepCount = 0
      var forceSavingStateReset = false
      if (stepsLFile.exists()) {
        Files.lines(stepsLFile).use { lines ->
          lines.forEach { line ->
            if (line.isNotBlank()) {
              try {
                val step = json.decodeFromString(PersistableStep.serializer(), line)
                steps.add(step)
                savedImmutableStepCount++
              } catch (t: Throwable) {
                Logger.getInstance(this::class.java)
                  .warn("Failed to decode persistable step from jsonl. Skipping.", t)
                forceSavingStateReset = true
              }
            }
          }
        }
      }
      if (stepsTailFile.exists()) {
        val tailJson = stepsTailFile.readText()
        // Unlike the jsonl lines, a malformed tail file is not caught here and fails the whole
        // load.
        val tailSteps = json.decodeFromString(ListSerializer(PersistableStep.serializer()), tailJson)
        val finalizedTail = tailSteps.map { step ->
          val finalized = finalizeIfNecessary(step)
          // Identity comparison: finalizeIfNecessary returns the same instance when the step is
          // already final, so only a step it had to interrupt forces a rewrite.
          if (finalized !== step) {
            forceSavingStateReset = true
          }
          finalized
        }
        steps.addAll(finalizedTail)
      }
      if (forceSavingStateReset) {
        // The rewrite splits the list afresh, so the count comes from writeSteps rather than from
        // the number of jsonl lines read.
        savedImmutableStepCount = writeSteps(directory, steps)
      }
      return LoadResult(steps, savedImmutableStepCount)
    }

    // Decodes the legacy single JSON array of steps, extracting inline blobs to files first and
    // skipping undecodable entries.
    private fun decodeV1Steps(
      stepsFile: Path,
      payloadSerializer: ToolCallPayloadSerializer,
    ): List<PersistableStep> {
      val jsonString = stepsFile.readText()
      val element = json.parseToJsonElement(jsonString)
      // A legacy file whose top-level element is not a JSON array yields no steps.
      if (element !is JsonArray) {
        return listOf()
      }
      // Inline blob byte arrays are written out under the blobs directory next to steps.json
      // before each step is decoded.
      val blobsLocation = stepsFile.parent.resolve(BLOB_DIR_NAME)
      val steps =
        element.mapNotNull { it ->
          try {
            json.decodeFromJsonElement(
              PersistableStep.serializer(),
              preprocessLegacyBlobs(it, blobsLocation),
            )
          } catch (t: Throwable) {
            Logger.getInstance(this::class.java)
              .warn("Failed to decode persistable step. Skipping $stepsFile", t)
            // A step that fails to decode is logged and skipped, and the rest still migrate.
            null
          }
        }
      return steps
        .map { finalizeIfNecessary(it, FINAL_STATE_LOGIC_V1).convertFromV1FinalStateToV2() }
    }

    // Returns the step itself when finalStateLogic says it is final. Otherwise a tool call step
    // becomes INTERRUPTED and final with a validated response, and a model response step becomes
    // INTERRUPTED; all other step types pass through unchanged.
    internal fun finalizeIfNecessary(
      step: PersistableStep,
      finalStateLogic: (Step) -> Boolean = FINAL_STATE_LOGIC_V2,
    ): PersistableStep {
      // Keeps a response that has an execution status, otherwise replaces it with an
      // interrupted error.
      fun Response.validate(): Response {
        // A response whose executionStatus is UNDEFINED_STATUS is replaced by an error with
        // TOOL_EXECUTION_INTERRUPTED; any other response is kept as it is.
        return takeIf { this.executionStatus != ToolExecutionStatus.UNDEFINED_STATUS }
          ?: Response.error(
            "Tool Call was interrupted. Result not available",
            ToolExecutionStatus.TOOL_EXECUTION_INTERRUPTED,
          )
      }

      // When a tool execution step is still pending when a thread gets persisted, we should
      // mark that tool as interrupted and also set its result (if any) as final.
      return when (step) {
        is ImmutableToolCallStep ->
          step.takeIf { finalStateLogic(step) }
            ?: step.copy(
              response = step.response.validate(),
              status = StepStatus.INTERRUPTED,
              isFinal = true,
            )
        is ModelResponseStepImpl ->
          step.takeIf { finalStateLogic(step) } ?: step.copy(status = StepStatus.INTERRUPTED)
        else -> step
      }
    }

    // Splits the steps at the index given by getFirstImmutableStepCount: the leading steps go to
    // steps.jsonl and the rest to in_progress_steps.json, and the index is returned. For example,
    // 7 steps of which the first 5 are immutable give 5 jsonl lines, a 2-element tail and a return
    // value of 5.
    internal fun writeSteps(directory: Path, steps: List<PersistableStep>): Int {
      val immutableCount = steps.getFirstImmutableStepCount()

      // Write the immutable, finished steps to steps.jsonl
      val stepsLFile = directory.resolve(STEPS_FILE_NAME_JSONL)
      val newStepsLFile = directory.resolve("$STEPS_FILE_NAME_JSONL.new")
      val immutableSteps = steps.subList(0, immutableCount)
      val lines = immutableSteps.toJsonl()
      // The content is written in full to a .new sibling first, and only then moved over
      // steps.jsonl, so the target is never replaced by a partly written file.
      newStepsLFile.writeText(lines)
      newStepsLFile.moveAtomicallyTo(stepsLFile)

      // Write the remaining, in-progress steps to in_progress_steps.json.
      val remainingPersistedSteps = steps.subList(immutableCount, steps.size)
      writeInProgressSteps(directory, remainingPersistedSteps)
      return immutableCount
    }

    // Replaces the tail file with a JSON array of the steps, again through a .new sibling; an
    // empty list writes an empty array.
    internal fun writeInProgressSteps(directory: Path, steps: List<PersistableStep>) {
      val stepsTailFile = directory.resolve(STEPS_FILE_NAME)
      val newStepsTailFile = directory.resolve("$STEPS_FILE_NAME.new")
      newStepsTailFile.writeText(
        json.encodeToString(ListSerializer(PersistableStep.serializer()), steps)
      )
      newStepsTailFile.moveAtomicallyTo(stepsTailFile)
    }

    // Sets isFinal on legacy tool call steps from the V1 rule; other steps are returned unchanged.
    internal fun PersistableStep.convertFromV1FinalStateToV2(): PersistableStep {
      return when (this) {
        is ImmutableToolCallStep -> this.copy(isFinal = FINAL_STATE_LOGIC_V1(this))
        else -> this
      }
    }

    /** Persist the imported conversation data to a disk location. */
    suspend fun persistImportedConversation(
      directory: Path,
      metadataJson: String,
      stepsJson: String,
      allTools: List<Tool<*>>,
      agentConfiguration: AgentConfiguration,
    ): Unit =
      withContext(Dispatchers.IO) {
        // Delegates on the IO dispatcher; the arguments are passed in a different order from this
        // function's parameters.
        persistImportedAcpConversation(
          metadataJson,
          allTools,
          agentConfiguration,
          stepsJson,
          directory,
        )
      }

    /**
     * Converts blob encoded as a json array with key "data" into a blob with location specified by
     * the key "blobDataLocation".
     */
    internal fun preprocessLegacyBlobs(element: JsonElement, blobsLocation: Path): JsonElement {
      // Walks the JSON tree recursively. An object that has data and mimeType but no
      // blobDataLocation, and whose data is an array, has those numbers written as bytes to a new
      // .blob file and gains a blobDataLocation holding that path; its data key is kept. Other
      // objects and arrays are rebuilt from processed children, and primitives are returned
      // unchanged.
      if (element is JsonObject) {
        if (
          element.containsKey("data") &&
            element.containsKey("mimeType") &&
            !element.containsKey("blobDataLocation")
        ) {
          val dataElement = element["data"]
          if (dataElement is JsonArray) {
            // Each element is read as an int and narrowed with toByte, so both 255 and -1 end up
            // as the same byte value.
            val bytes = dataElement.map { it.jsonPrimitive.int.toByte() }.toByteArray()
            // A random id gives every extracted blob its own file, so migrating twice writes new
            // files rather than overwriting earlier ones.
            val id = UUID.randomUUID().toString()
            val path = blobsLocation.resolve("$id.blob")
            blobsLocation.createDirectories()
            path.writeBytes(bytes)
            val newMap = element.toMutableMap()
            newMap["blobDataLocation"] = JsonPrimitive(path.toString())
            // The converted object is returned as is, without recursing into its other values.
            return JsonObject(newMap)
          }
        }
        // Also reached for objects that have data and mimeType but whose data is not an array;
        // their children are processed like any other object's.
        return JsonObject(element.mapValues { preprocessLegacyBlobs(it.value, blobsLocation) })
      } else if (element is JsonArray) {
        return JsonArray(element.map { preprocessLegacyBlobs(it, blobsLocation) })
      } else {
        return element
      }
    }
  }

  // The project-level manager that owns agent processes, connections and authentication state
  // shared across conversations.
  private val processManager = AcpProcessManager.getInstance(project)
  val agentId: String = agentDescriptor.id
  // Dialect looked up from the agent id; used by createSessionHandler only when no connection is
  // available.
  private val dialect: AcpDialect = AcpDialects.resolve(agentId)
  private val LOG = Logger.getInstance(AcpConversationImpl::class.java)
  // Number of leading steps written to steps.jsonl by the last load or by the last save into this
  // conversation's own storage; saves into a custom directory leave it unchanged.
  private var savedImmutableStepCount: Int = persistedState.savedImmutableStepCount
  private var savedDestructiveModificationCount: Int = 0
  // Serializes the writes from saveConversation and runAutoSave, so two writers never replace the
  // files in one directory at the same time.
  private val saveLock = Mutex()
  // Prevents two title computations from running at once; maybeComputeTitle sets it and the job's
  // finally or cancelTitleComputingJobAndSetStatus clears it.
  private val isTitleComputing = AtomicBoolean(false)
  @Volatile private var titleComputationJob: Job? = null

  // Child scope whose SupervisorJob is parented to the caller's job, so a failing child coroutine
  // does not cancel its siblings, while cancelling the caller's job still cancels this scope. In
  // later property initializers and in init, the name scope refers to the constructor parameter,
  // not to this property.
  private val scope: CoroutineScope = CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext[Job]))
  private var isSubAgent: Boolean = false
  val trajectory: DefaultTrajectory = createTrajectory(persistedState.trajectory, persistedState.metadata)

  private val documentTracker = AgentDocumentTrackerImpl()
  private val _isDeleted = MutableStateFlow(false)
  // Queries submitted while another query was running; every change is made under
  // conversationStateMutex, and executeQuery drains them oldest first.
  private val steeringMessages: MutableStateFlow<List<UserQueryStep>> = MutableStateFlow(emptyList())
  private val requestHandler = UserRequestHandlerImpl()
  private val authController = AcpAuthController(project, agentDescriptor, scope, trajectory, requestHandler)
  // One set of client operations shared by every session of this conversation; init installs its
  // elicitation handler.
  private val clientOperations =
    IdeClientSessionOperations(project = project, trajectoryId = trajectory.id, urlOpener = processManager.urlOpener)

  @Volatile private var activeSession: ClientSession? = null
  @Volatile private var mcpAuthToken: String? = null
  @Volatile private var sessionCreationParams: SessionCreationParameters? = null
  @Volatile private var connection: AcpProcessManager.AgentConnection? = null
  @Volatile private var sessionHandler: AcpSessionHandler? = null
  // Id of the last created or resumed session, seeded from persisted agent metadata so a restored
  // conversation can try session/load; prepareMetadata saves it and clear resets it.
  private var currentSessionId: String? = persistedState.agentMetadata?.sessionId
  // System prompt sections that could not be sent as session meta; executeAcpQuery prepends them
  // to the next prompt and empties the map only after that prompt succeeds.
  @Volatile private var pendingPromptSections: Map<PromptSectionType, String> = emptyMap()

  // Built on first access and bracketed by ToolLoadingStarted and ToolLoadingFinished events;
  // isSubAgent is read at that moment. Kotlin's lazy is synchronized by default, so concurrent
  // first accesses build a single processor.
  private val toolCallProcessor: ToolCallProcessorImpl by lazy {
    dispatch(ConversationEvent.ToolLoadingStarted(trajectory.id))
    val processor = ToolCallProcessorImpl.createFrom(
      agentConfiguration,
      isSubAgent,
      project,
      agentEnvironment.toolsProviders,
      ::dispatch,
      clock,
      agentEnvironment.disableToolTimeoutMonitor,
    )
    dispatch(ConversationEvent.ToolLoadingFinished(trajectory.id, processor.toolList.map { it.name }))
    processor
  }

  private val moduleDynamicDiscoverer =
    ModuleDynamicDiscoverer(
      project = project,
      trajectory = trajectory,
      moduleMetadataProviders = agentEnvironment.moduleMetadataProviders,
    )
  private val agentsMdDynamicDiscoverer =
    AgentsMdDynamicDiscoverer(
      project = project,
      agentsMdFileProviders = agentEnvironment.agentsMdFileProviders,
      trajectory = trajectory,
    )
  // Receives both discoverers and the files visited in earlier sessions, as restored from
  // persisted state.
  private val fileInteractionHandler =
    FileInteractionHandlerImpl(
      project,
      listOfNotNull(agentsMdDynamicDiscoverer, moduleDynamicDiscoverer),
      scope,
      persistedState.visitedFiles,
    )

  // Blobs are kept under blobs in the conversation's storage directory; computeStorageLocation
  // throws when the trajectory id is not a UUID, which would fail construction.
  private val blobFactory: BlobFactory = DefaultBlobFactory(storageLocation = computeStorageLocation().resolve("blobs"))

  internal val planner: Planner = GuidedPlanner(persistedState.plannerState)

  // Guards the running state: queryJob, the RUNNING, READY and CLOSED transitions, and
  // steeringMessages. The Locked helpers check Mutex.isLocked, which only shows that some
  // coroutine holds the lock, not that the caller does.
  private val conversationStateMutex = Mutex()

  // Job of the query currently running, or null; it is replaced only under conversationStateMutex.
  @Volatile private var queryJob: Job? = null

  private val title = MutableStateFlow(persistedState.metadata?.title)
  private val hasCustomTitle = MutableStateFlow(persistedState.metadata?.hasCustomTitle ?: false)
  // A restored conversation keeps its original creation time; a new one takes the clock's current
  // time.
  private val creationTime: Long = persistedState.metadata?.timestamps?.creationTime ?: clock.now().toEpochMilliseconds()
  private val lastUserQueryTime = MutableStateFlow(persistedState.metadata?.timestamps?.lastUserQueryTime ?: 0L)
  // A restored status is mapped back to its internal form; a new conversation starts as READY.
  private val conversationStatus =
    MutableStateFlow(persistedState.metadata?.status?.let(ConversationStatus::toInternal) ?: InternalConversationStatus.READY)

  // Delivers each dispatched event to every listener; disableAsynchronousEventDispatch is passed
  // through to SafeEventDispatcher.
  private val eventDispatcher: SafeEventDispatcher<ConversationEvent> =
    SafeEventDispatcher(agentEnvironment.disableAsynchronousEventDispatch) { event ->
      listeners.forEach { it.onEvent(event) }
    }
  private val _modelId =
    MutableStateFlow<ModelId?>(persistedState.metadata?.modelId)
  // Falls back to the global permission mode when restored metadata has none.
  private val _permissionMode =
    MutableStateFlow<PermissionMode?>(persistedState.metadata?.permissionMode ?: PermissionModeSettings.getInstance().modeFlow.value)
  private val _models =
    MutableStateFlow<List<ModelProfileId.AcpModel>>(emptyList())

  // combine has typed overloads only up to five flows, so this uses the array form and casts the
  // values back by index, in the same order as the flows are listed. It starts eagerly in the
  // child scope, and when restoring, the persisted metadata is the initial value.
  @Suppress("UNCHECKED_CAST")
  override val metadata: StateFlow<ConversationMetadata> =
    combine(
      title,
      conversationStatus,
      lastUserQueryTime,
      trajectory.lastAction,
      requestHandler.requests,
      _modelId,
      hasCustomTitle,
      _permissionMode,
    ) { flows ->
      buildMetadataState(
        title = flows[0] as String?,
        internalStatus = flows[1] as InternalConversationStatus,
        lastUserQueryTime = flows[2] as Long,
        trajectoryState = flows[3] as TrajectoryAction,
        userRequests = flows[4] as Map<UserRequestKey, UserRequest<*>>,
        modelId = flows[5] as ModelId?,
        hasCustomTitle = flows[6] as Boolean,
        permissionMode = flows[7] as PermissionMode?,
      )
    }
      .stateIn(
        this.scope,
        SharingStarted.Eagerly,
        persistedState.metadata
          ?: buildMetadataState(
            title = title.value,
            internalStatus = conversationStatus.value,
            lastUserQueryTime = lastUserQueryTime.value,
            trajectoryState = trajectory.lastAction.value,
            userRequests = requestHandler.requests.value,
            modelId = _modelId.value,
            hasCustomTitle = hasCustomTitle.value,
            permissionMode = _permissionMode.value,
          ),
      )

  // Progress UI state restored from disk and replaced through updateProgressUI.
  private val currentProgressUI = MutableStateFlow(persistedState.progressUI)

  // Here progressUI is flows[4] and userRequests is flows[3]: the indices follow the order of the
  // combine arguments, not the order of buildState's parameters.
  @Suppress("UNCHECKED_CAST")
  override val state: StateFlow<ConversationState> =
    combine(
      metadata,
      trajectory.publishedTrajectory,
      planner.state,
      requestHandler.requests,
      currentProgressUI,
      steeringMessages,
      _models,
    ) { flows ->
      buildState(
        metadata = flows[0] as ConversationMetadata,
        trajectory = flows[1] as ImmutableTrajectory,
        plannerState = flows[2] as PlannerState,
        progressUI = flows[4] as ProgressUI,
        userRequests = flows[3] as Map<UserRequestKey, UserRequest<*>>,
        steerMessages = flows[5] as List<UserQueryStep>,
        models = flows[6] as List<ModelProfileId.AcpModel>,
      )
    }
      .stateIn(
        this.scope,
        SharingStarted.Eagerly,
        buildState(
          metadata = metadata.value,
          trajectory = trajectory.publishedTrajectory.value,
          plannerState = planner.state.value,
          progressUI = currentProgressUI.value,
          userRequests = requestHandler.requests.value,
          steerMessages = steeringMessages.value,
          models = _models.value,
        ),
      )

  // Launched in the constructor's scope parameter rather than the child scope, so shutdown cancels
  // and joins it explicitly before its final save.
  private val autoSaveJob = scope.launch { runAutoSave() }

  // Installs the elicitation handler on the shared client operations before any session can use
  // them, then warms up the agent connection in the background.
  init {
    setupElicitationHandler()
    // Warm up the agent connection in the background; failures are retried on first use.
    scope.launch {
      try {
        processManager.getOrCreateConnection(agentId, trajectoryId = trajectory.id)
      } catch (e: Throwable) {
        LOG.debug("ACP background pre-warm postponed: ${e.message}")
      }
    }
  }

  // Copy-on-write list, so listeners can be added or removed while an event is being delivered to
  // them.
  private val listeners = CopyOnWriteArrayList<ConversationListener>()
  // True between a SlashCommandStarted and the matching SlashCommandFinished event; dispatch uses
  // it to tag the events in between.
  private var processingSlashCommand: Boolean = false

  // Set by configureWith and seeded from restored metadata; resolveActiveModel and title
  // computation read it.
  var modelId: ModelId? = persistedState.metadata?.modelId
  var runConfig: RunConfig? = null
  @Volatile private var generationConfig: GenerationConfig? = null

  // ── Conversation core ──

  override val isEphemeral: Boolean get() = ephemeral

  override suspend fun getConversationDelegate(): ConversationDelegate? = null

  override val conversationAgentConfiguration: AgentConfiguration get() = agentConfiguration

  override val conversationTrajectory: DefaultTrajectory get() = trajectory

  override val isDeleted: Boolean get() = _isDeleted.value

  // Returns the token generated by the most recent buildMcpServers call, or null after
  // clearSessionState.
  override fun getAuthToken(): String? = mcpAuthToken

  //  ACP connection setup

  /**
   * Sets up the ACP (Agent Client Protocol) connection.
   *
   * Reuses an existing connection if it is still alive, or creates a new one via
   * [AcpProcessManager.getOrCreateConnection].
   */
  private suspend fun setupConnection(): AcpProcessManager.AgentConnection {
    // Reuses the cached connection while it is alive and otherwise asks the process manager for
    // one; in both cases a fresh session handler replaces the previous one.
    val conn = connection
    if (conn != null && conn.isAlive()) {
      sessionHandler = createSessionHandler(conn)
      return conn
    }
    val newConn =
      processManager.getOrCreateConnection(
        agentId = agentId,
        trajectoryId = trajectory.id,
      )
    connection = newConn
    sessionHandler = createSessionHandler(newConn)
    return newConn
  }

  // ── MCP tool handling — delegates to sessionHandler ──

  /**
   * Determines whether [toolName] should be treated as an MCP tool call.
   *
   * For ACP sessions, only tools with a `studio_mcp_` fully-qualified prefix are dispatched here.
   *
   * The cleaned name is also checked against [toolCallProcessor.toolList] when available (non-empty
   * list). When the list is empty (no active Studio tools), the prefix check alone suffices.
   */
  override fun isValidMcpTool(toolName: String?): Boolean {
    // For example, a name containing studio_mcp_ is accepted when its cleaned form appears in
    // toolList, or whenever toolList is empty. Reading toolList creates the lazy processor on
    // first use, which dispatches the tool-loading events.
    if (toolName.isNullOrEmpty()) return false
    // Only dispatch tools that carry the studio_mcp_ prefix.
    if (!toolName.contains("studio_mcp_")) return false
    val cleaned = AcpSessionHandler.cleanToolName(toolName)
    // Also verify the cleaned name is a known MCP tool (if the list is non-empty).
    val toolList = toolCallProcessor.toolList
    if (toolList.isEmpty()) return true
    return toolList.any { it.name == cleaned }
  }

  /**
   * Executes an MCP tool call received from the ACP bridge.
   *
   * Builds an [InvocationContext] from the active [ModelApi], the run configuration and the
   * generation configuration, then delegates actual execution to
   * [AcpSessionHandler.executeMcpToolCall].
   */
  override suspend fun executeMcpToolCall(
    toolName: String,
    rawArgs: JsonObject,
  ): Response {
    // A model is required, but a default RunConfig and GenerationConfig.defaultForAgent are used
    // when configureWith has not been called.
    val model =
      resolveActiveModel()
        ?: throw IllegalStateException("Cannot resolve active model for executeMcpToolCall")
    val runConfig = runConfig ?: RunConfig()
    val generationConfig = generationConfig ?: GenerationConfig.defaultForAgent()
    val context = getContext(model, runConfig, generationConfig)
    // connection may still be null here; createSessionHandler then uses this conversation's
    // dialect and no protocol version, and the new handler is cached.
    val handler = sessionHandler ?: createSessionHandler(connection).also { sessionHandler = it }
    return handler.executeMcpToolCall(
      name = toolName,
      rawArgs = rawArgs,
      context = context,
      processor = toolCallProcessor,
      trajectory = trajectory
    )
  }

  /**
   * Handles a permission request from the ACP bridge.
   *
   * Builds an [InvocationContext] from the active model and delegates to
   * [AcpSessionHandler.requestPermission].
   */
  override suspend fun requestPermission(request: AcpPermissionRequest): AcpPermissionDecision {
    val model =
      resolveActiveModel()
        ?: throw IllegalStateException("Cannot resolve active model for requestPermission")
    val runConfig = runConfig ?: RunConfig()
    val generationConfig = generationConfig ?: GenerationConfig.defaultForAgent()
    val context = getContext(model, runConfig, generationConfig)
    val handler = sessionHandler ?: createSessionHandler(connection).also { sessionHandler = it }
    return handler.requestPermission(request, context, trajectory)
  }

  // ── Context helpers ──

  /** Resolves the active model API from the conversation's model ID or the chat model slot setting. */
  private fun resolveActiveModel(): ModelApi? {
    // The configured modelId wins, otherwise the model set for the Chat slot; returns null when
    // neither resolves to a known model.
    val currentModelId = modelId ?: agentEnvironment.modelSetSettings.getModelId(ModelSlot.Chat)
    return currentModelId?.let {
      ModelApiProvider.findModel(
        it,
        agentEnvironment.modelApiProviders,
      )
    }
  }
  // ── Lifecycle ──

  private fun checkNotDeleted() {
    // Throws IllegalStateException once delete has started, so public operations fail fast on a
    // deleted conversation.
    check(!isDeleted) { "Conversation is deleted" }
  }

  /**
   * Clears the conversation history and cancels the active prompt.
   *
   * The lock is released before the active session is cancelled.
   */
  override suspend fun clear() {
    // Local state is reset first, then the active prompt is cancelled, and session state is
    // cleared in finally even if cancelling fails. Clearing currentSessionId makes the next query
    // create a new session instead of resuming the old one.
    checkNotDeleted()
    authController.cancelPendingAuth()
    trajectory.clear()
    clearTitleState()
    pendingPromptSections = emptyMap()
    currentSessionId = null
    conversationStateMutex.withLock { steeringMessages.value = emptyList() }
    try {
      val session = activeSession
      val handler = sessionHandler
      if (session != null && handler != null) {
        handler.cancelPrompt(session)
      }
    } catch (e: CancellationException) {
      // Cancellation is rethrown so the caller's cancellation is not swallowed; any other failure
      // is only logged.
      throw e
    } catch (e: Exception) {
      LOG.warn("Failed to cancel ACP session during clear", e)
    } finally {
      clearSessionState()
    }
  }

  override suspend fun rollback(removeLastUserQuery: Boolean) {
    checkNotDeleted()
    trajectory.rollback(removeLastUserQuery)
  }

  /** The agent keeps its session's context itself. */
  override suspend fun compress(): Unit = throw UnsupportedOperationException("${agentDescriptor.displayName} keeps its own context.")

  /** Provides access to the module dynamic discoverer for external wiring. */
  fun getModuleDynamicDiscoverer(): ModuleDynamicDiscoverer = moduleDynamicDiscoverer

  /** Provides access to the AGENTS.md dynamic discoverer for external wiring. */
  fun getAgentsMdDynamicDiscoverer(): AgentsMdDynamicDiscoverer = agentsMdDynamicDiscoverer

  override suspend fun getBlobFactory(): BlobFactory {
    return this.blobFactory
  }

  /** Sets the resolved models for this conversation. */
  override fun setModels(models: List<ModelProfileId.AcpModel>) {
    _models.value = models
  }

  override fun updateProgressUI(progressUI: ProgressUI) {
    currentProgressUI.value = progressUI
  }

  // A restored trajectory keeps its id, steps and last modification time (0 when metadata lacks
  // it); a new one gets a random UUID id, which computeStorageLocation requires.
  private fun createTrajectory(
    initialTrajectory: Trajectory?,
    metadata: ConversationMetadata?
  ): DefaultTrajectory {
    val trajectory =
      if (initialTrajectory != null) {
        DefaultTrajectory(
          id = initialTrajectory.id,
          toolCallPayloadSnapshotter =
          ToolCallPayloadSnapshotter(
            getAllToolSets(agentEnvironment.toolsProviders,
                           project)
          ),
          clock = clock,
          lastModificationTime = metadata?.timestamps?.lastModificationTime ?: 0,
          initialSteps = initialTrajectory.steps
        )
      } else {
        DefaultTrajectory(
          id = UUID.randomUUID().toString(),
          toolCallPayloadSnapshotter =
          ToolCallPayloadSnapshotter(
            getAllToolSets(agentEnvironment.toolsProviders,
                           project)
          ),
          clock = clock
        )
      }

    // Trajectory events go through dispatch, so they receive the conversation id and slash-command
    // tagging like the conversation's own events.
    trajectory.eventDispatcher = { event -> dispatch(event) }

    return trajectory
  }

  override fun resetPlanningMode() {
    if (isDeleted) {
      return
    }
    planner.reset()
  }

  // Under the lock, it takes the running job, moves RUNNING to READY and removes every queued
  // steering message, then cancels and joins the job outside the lock. The job's own finally
  // acquires the same non-reentrant mutex, so joining while holding it would never finish. The
  // discarded messages are returned to the caller.
  override suspend fun stop(): List<UserQueryStep> {
    if (isDeleted) {
      return emptyList()
    }
    val (jobToWait, discardedSteerMessages) =
      conversationStateMutex.withLock {
        // The pair is built left to right, so queryJob is read before exitRunningStateLocked sets
        // it to null.
        queryJob to exitRunningStateLocked(expectedJob = null, discardSteerMessages = true)
      }
    jobToWait?.cancelAndJoin()
    return discardedSteerMessages
  }

  // Takes one queued message out, stops the current query while keeping the other queued messages,
  // and submits the message as a new query after the old job has finished. An unknown stepId
  // returns without any change, because withLock is inline and the return leaves the function.
  override suspend fun forceSendSteerMessage(stepId: String) {
    checkNotDeleted()
    val (targetMessage, jobToWait) =
      conversationStateMutex.withLock {
        if (conversationStatus.value == InternalConversationStatus.CLOSED) {
          throw IllegalStateException("Conversation is closed and cannot receive new requests")
        }
        val targetMessage = steeringMessages.value.firstOrNull { it.id == stepId } ?: return
        val jobToWait  = queryJob
        exitRunningStateLocked(expectedJob = null, discardSteerMessages = false)
        // The mutex is already held here, so the message is removed directly.
        steeringMessages.update { currentList -> currentList.filter { it.id != stepId } }
        targetMessage to jobToWait
      }

    // Status is already READY and queryJob null, so submitUserQuery launches a new job; the old
    // job's finally then finds a different queryJob and leaves it alone.
    jobToWait?.cancelAndJoin()
    submitUserQuery(targetMessage.text, targetMessage.blobs, targetMessage.payloads)
  }

  override suspend fun setPermissionMode(mode: PermissionMode?) {
    checkNotDeleted()
    _permissionMode.value = mode
  }

  // Clears queryJob and moves RUNNING to READY while keeping CLOSED, and when requested it removes
  // and returns every queued steering message.
  private fun exitRunningStateLocked(
    expectedJob: Job? = null,
    discardSteerMessages: Boolean = true
  ): List<UserQueryStep> {
    check(conversationStateMutex.isLocked) { "Must hold conversationStateMutex" }

    // Only the job that is still current may leave the running state: a finishing job whose
    // queryJob was already cleared or replaced by stop, forceSendSteerMessage or a newer query
    // changes nothing.
    if (expectedJob != null) {
      val currentJob = queryJob
      if (currentJob != expectedJob) {
        return emptyList()
      }
    }

    queryJob = null
    conversationStatus.update {
      if (it == InternalConversationStatus.RUNNING) InternalConversationStatus.READY else it
    }
    return if (discardSteerMessages) {
      popSteeringMessages()
    } else {
      emptyList()
    }
  }

  // Removing an id that is not queued leaves the list unchanged.
  override suspend fun removeSteerMessage(id: String) {
    checkNotDeleted()
    conversationStateMutex.withLock {
      steeringMessages.update { currentList -> currentList.filter { it.id != id } }
    }
  }

  private fun popSteeringMessages(): List<UserQueryStep> {
    check(conversationStateMutex.isLocked) { "Must hold conversationStateMutex" }

    val messages = steeringMessages.value
    steeringMessages.value = emptyList()
    return messages
  }

  override suspend fun computeJsonBundle(): String? {
    checkNotDeleted()
    return ConversationManager.getInstance(project).saveConversationBundle(this)
  }

  @Deprecated("Use computeJsonBundle instead")
  override suspend fun saveConversationTo(directory: Path) {
    checkNotDeleted()
    val currentState = state.value
    // For an empty trajectory this writes nothing, but the blob copy below still runs.
    saveConversation(currentState, directory)
    withContext(Dispatchers.IO) {
      val factory = blobFactory as? DefaultBlobFactory
      val currentBlobsDir = factory?.storageLocation
      if (currentBlobsDir != null && Files.exists(currentBlobsDir)) {
        val targetBlobsDir = directory.resolve("blobs")
        // When the target is the conversation's own blob directory, there is nothing to copy.
        if (currentBlobsDir != targetBlobsDir) {
          if (!Files.exists(targetBlobsDir)) {
            Files.createDirectories(targetBlobsDir)
          }
          Files.walk(currentBlobsDir).use { stream ->
            stream.filter { !Files.isDirectory(it) }.forEach { source ->
              val relative = currentBlobsDir.relativize(source)
              val target = targetBlobsDir.resolve(relative)
              target.parent?.let { parent ->
                Files.createDirectories(parent)
              }
              Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING)
            }
          }
        }
      }
    }
  }


  override suspend fun rename(newTitle: String) {
    checkNotDeleted()
    // Cancels a running title computation first, so it cannot overwrite the title chosen by the
    // user.
    cancelTitleComputingJobAndSetStatus(hasCustomTitle = true)
    title.update { newTitle }
  }

  private fun cancelTitleComputingJobAndSetStatus(hasCustomTitle: Boolean) {
    titleComputationJob?.cancel()
    titleComputationJob = null
    isTitleComputing.set(false)
    this.hasCustomTitle.update { hasCustomTitle }
  }

  private fun clearTitleState() {
    cancelTitleComputingJobAndSetStatus(hasCustomTitle = false)
  }

  /**
   * Reattaches the conversation by clearing the ephemeral state, starting title
   * computation if needed and saving the current state.
   */
  override suspend fun reattach() {
    // ephemeral is cleared first because maybeComputeTitle and the auto-save loop both skip
    // ephemeral conversations.
    ephemeral = false
    maybeComputeTitle()
    saveConversation(state.value)
  }

  // Only the first call proceeds, because status is switched to CLOSED under the lock; later calls
  // return at once, and new queries are rejected.
  override suspend fun shutdown(save: Boolean) {
    // Prevent double shutdown using the conversation state mutex
    val alreadyClosed = conversationStateMutex.withLock {
      if (conversationStatus.value == InternalConversationStatus.CLOSED) {
        true
      } else {
        conversationStatus.value = InternalConversationStatus.CLOSED
        false
      }
    }

    if (alreadyClosed) {
      return
    }

    // Wrap in NonCancellable to ensure cleanup completes even if the caller
    // is cancelled.
    withContext(NonCancellable) {
      // Cancel background jobs
      autoSaveJob.cancelAndJoin()

      // Stop current session and wait for cleanup
      stop()

      // Auto-save has already been cancelled, so this final save cannot race with it. stop keeps
      // the CLOSED status because exitRunningStateLocked only changes RUNNING.
      if (save) {
        saveConversation(state.value)
      }

      // Shutdown dispatcher
      eventDispatcher.shutdown()

      // Cancel scope
      scope.cancel()
    }
  }


  @OptIn(ExperimentalPathApi::class)
  override suspend fun delete() {
    if (!_isDeleted.compareAndSet(false, true)) {
      return
    }

    // Initiate shutdown first so no more events or state changes happen
    shutdown(save = false)

    // 0. Cancel pending authentication
    authController.cancelPendingAuth()

    try {
      // 1. Cancel active session
      val session = activeSession
      val handler = sessionHandler
      if (session != null && handler != null) {
        handler.cancelPrompt(session)
      }
    } catch (e: CancellationException) {
      throw e
    }
    catch (e: Exception) {
      LOG.warn("Error during delete of AcpConversationImpl", e)
    } finally {
      clearSessionState()
    }

    catchAndLog {
      // 2. Delete persistence directory
      val persistenceDir = computeStorageLocation()
      if (Files.isDirectory(persistenceDir)) {
        persistenceDir.deleteRecursively()
      }
    }
  }

  // Synchronous cleanup: the session is captured before clearSessionState nulls it, and it is
  // cancelled in a coroutine in this scope. If shutdown has already cancelled the scope, that
  // coroutine never runs.
  override fun dispose() {
    authController.cancelPendingAuth()
    val sessionToCancel = activeSession
    clearSessionState()
    scope.launch {
      sessionToCancel?.cancel()
    }
  }

  // Skips empty trajectories and writes under saveLock on the IO dispatcher. Failures other than
  // cancellation are logged, and in internal or unit-test mode they are also added as a warning
  // step.
  private suspend fun saveConversation(state: ConversationState, customDir: Path? = null) {
    try {
      if (state.trajectory.steps.isEmpty()) return

      saveLock.withLock {
        withContext(Dispatchers.IO) {
          writeConversation(customDir, state)
        }
      }
    } catch (t: Throwable) {
      if (t is CancellationException) throw t
      thisLogger().warn("Failed to save agent conversation", t)
      if (isInternalOrUnitTestMode()) {
        trajectory.addStep(
            UserLogStepImpl(
                id = trajectory.newStepId(),
                message = "[Internal-Only] Failed to auto-save conversation: ${t.message ?: t.toString()}\nFull exception logged to idea.log",
                severity = Severity.WARNING
            )
        )
      }
    }
  }

  override fun addListener(listener: ConversationListener) {
    listeners.add(listener)
  }

  override fun removeListener(listener: ConversationListener) {
    listeners.remove(listener)
  }

  // Events from SlashCommandStarted to SlashCommandFinished, both included, are marked with
  // fromSlashCommand, and every event gets this conversation's id. TrajectoryCleared also resets
  // the title to null.
  internal fun dispatch(event: ConversationEvent) {
    if (event is ConversationEvent.SlashCommandStarted) {
      processingSlashCommand = true
    }

    if (event is ConversationEvent.TrajectoryCleared) {
      title.update { null }
    }

    var effectiveEvent = event
    if (processingSlashCommand) {
      effectiveEvent = effectiveEvent.fromSlashCommand()
    }
    effectiveEvent = effectiveEvent.withConversationId(id)

    if (event is ConversationEvent.SlashCommandFinished) {
      processingSlashCommand = false
    }

    eventDispatcher.dispatch(effectiveEvent)
  }

  override val id: String
    get() = trajectory.id

  // Stores the model and configs that submitUserQuery requires; _modelId mirrors modelId into the
  // metadata flow.
  override suspend fun configureWith(
      modelId: ModelId,
      runConfig: RunConfig,
      generationConfig: GenerationConfig
  ) {
    checkNotDeleted()
    if (conversationStatus.value == InternalConversationStatus.CLOSED) {
      throw IllegalStateException("Conversation is closed and cannot receive new requests")
    }
    this.modelId = modelId
    this.runConfig = runConfig
    this.generationConfig = generationConfig
    _modelId.value = modelId
  }

    // Validates the settings outside the lock, then under conversationStateMutex rejects the query
    // when CLOSED, queues it when RUNNING, or starts a query job. An unknown model adds an error
    // step and returns without changing status.
    override suspend fun submitUserQuery(
        text: String,
        blobs: List<Blob>,
        payloads: List<UserQueryStep.UserQueryPayload>,
    ) {
        checkNotDeleted()

        val modelIdLocal = modelId
            ?: throw IllegalStateException("ModelId is null in submitUserQuery - Call configureWith() before submitting a user query")

        val model = ModelApiProvider.findModel(modelIdLocal, agentEnvironment.modelApiProviders)
        if (model == null) {
            trajectory.addStep(
                UserLogStepImpl(
                    trajectory.newStepId(),
                    "Unable to resolve model id '$modelIdLocal'",
                    Severity.ERROR,
                ),
            )
            return
        }

        val runConfigLocal = runConfig ?: throw IllegalStateException("runConfig is null in submitUserQuery - Call configureWith() before submitting a user query")
        val generationConfigLocal = generationConfig ?: throw IllegalStateException("generationConfig is null in submitUserQuery - Call configureWith() before submitting a user query")

        conversationStateMutex.withLock {
            if (conversationStatus.value == InternalConversationStatus.CLOSED) {
                throw IllegalStateException("Conversation is closed and cannot receive new requests")
            }
            if (conversationStatus.value == InternalConversationStatus.RUNNING) {
                // While a query runs, a locally handled slash command is dropped with an error
                // step; any other text becomes a steering message that runs after the current
                // query.
                if (SlashCommandProvider.isLocallyHandledSlashCommand(text)) {
                    trajectory.addStep(
                        UserLogStepImpl(
                            trajectory.newStepId(),
                            "Slash commands cannot be queued and are ignored while another query is running.\nCommand was: '${text}'",
                            Severity.ERROR,
                        ),
                    )
                    return
                }
                queueMessageLocked(text, blobs, payloads)
                return
            }
            // Status is set before the launch, so a second submit that takes the lock next sees
            // RUNNING and queues instead of starting a second job.
            lastUserQueryTime.value = clock.now().toEpochMilliseconds()
            conversationStatus.value = InternalConversationStatus.RUNNING
            // The launched query leaves the running state when it ends, whether it completed or failed.
            queryJob = scope.launch {
                try {
                    executeQuery(text, blobs, payloads, model, runConfigLocal, generationConfigLocal)
                } finally {
                    conversationStateMutex.withLock {
                        // Passes this job, so the exit only takes effect while queryJob still
                        // refers to it.
                        exitRunningStateLocked(coroutineContext[Job])
                    }
                }
            }
        }
    }

    override suspend fun proceedWithPlan(payloads: List<UserQueryStep.UserQueryPayload>) {
        dispatch(ConversationEvent.PlanModeProceedClicked(trajectory.id))
        // Sends a fixed English instruction as an ordinary user query, carrying the given
        // payloads.
        submitUserQuery("Proceed with the approved implementation plan.", emptyList(), payloads)
    }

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
    var error: Throwable? = null
    try {
      dispatch(
          ConversationEvent.UserQueryStarted(
              trajectoryId = trajectory.id,
              slashCommand = null,
              commentsCount =
                  payloads
                      .filterIsInstance<UserQueryStep.UserQueryPayload.MarkdownArtifactComments>()
                      .sumOf { it.comments.size },
              isSteering = false,
          ))
      val context = getContext(model, runConfig, generationConfig) as InvocationContextImpl

      if (!SlashCommandsInterpreter.handle(
          query,
          trajectory as TrajectoryImpl,
          context,
          toolCallProcessor,
          agentEnvironment)
      ) {
        // The title is based on the first user query in the trajectory, or on this query when
        // there is none yet.
        maybeComputeTitle(
            trajectory.steps.filterIsInstance<UserQueryStep>().firstOrNull()?.text ?: query)
        trajectory.addSteps(updateIdeContext())

        // The current editor file and the paths of referenced files, deduplicated, decide which
        // AGENTS.md and module context steps are added; these steps precede the user query step
        // that executeAcpQuery adds.
        val filesAndDirs = mutableListOf<VirtualFile>()
        agentEnvironment.getCurrentEditorFile()?.let { filesAndDirs += it }
        filesAndDirs +=
            payloads
                .asSequence()
                .filterIsInstance<UserQueryStep.UserQueryPayload.Reference>()
                .filter { it.isFileReference }
                .mapNotNull { it.nonEmptyDetailedName }
                .mapNotNull { findVirtualFile(it) }
                .toList()
        insertAgentsMdContext(filesAndDirs.distinct())
        insertModuleContext(filesAndDirs.distinct())

        executeAcpQuery(query, blobs, payloads)
      }

      // Drain queued steering messages; leave the running state once none are left.
      while (true) {
        val nextSteer =
            conversationStateMutex.withLock {
              val current = steeringMessages.value
              if (current.isEmpty()) {
                exitRunningStateLocked(coroutineContext[Job])
                // The return leaves executeQuery itself, since withLock is inline. A nested
                // executeQuery drains the remaining messages on its own, so the outer loop then
                // finds the list empty.
                return
              }
              // Messages are taken oldest first; for example, with a and b queued, a runs now and
              // b stays queued for the next round.
              steeringMessages.value = current.drop(1)
              current.first()
            }

        // Each steering message runs as a full nested query, with its own UserQueryStarted and
        // UserQueryFinished events.
        executeQuery(
            nextSteer.text,
            nextSteer.blobs,
            nextSteer.payloads,
            model,
            runConfig,
            generationConfig)
      }
    } catch (e: CancellationException) {
      // On cancellation, pending user requests are cleared and a cancellation note is added before
      // the exception is rethrown.
      error = e
      requestHandler.clear()
      trajectory.addStep(
          UserLogStepImpl(
              id = trajectory.newStepId(),
              message = "AI response has been stopped.",
              severity = Severity.INFO,
              userLogType = UserLogType.QUERY_CANCELLED))
      throw e
    } catch (e: HarnessException) {
      error = e
      LOG.warn("Conversation ended due to an internal error:", e)
      trajectory.addStep(
          UserLogStepImpl(
              id = trajectory.newStepId(),
              message =
                  String.format(
                      "An internal error has occurred: %s\nPlease file a bug (`Help` > `Submit a Bug Report...`), and make sure to manually include your log file (`Help` > `Collect Logs and Diagnostic Data`)",
                      e.message),
              severity = Severity.ERROR,
          ))
    } catch (e: Throwable) {
      error = e
      LOG.warn("Conversation ended due to an internal error:", e)
      // Outside production, unexpected errors are rethrown instead of being turned into an error
      // step.
      if (!agentEnvironment.isProduction()) {
        throw e
      }
      trajectory.addStep(
          UserLogStepImpl(
              id = trajectory.newStepId(),
              message =
                  "An internal error has occurred, please file a bug (`Help` > `Submit a Bug Report...`), and make sure to manually include your log file (`Help` > `Collect Logs and Diagnostic Data`)",
              severity = Severity.ERROR,
          ))
    } finally {
      // Dispatched on every path; exception is null only when the query and all drained messages
      // completed normally.
      dispatch(
          ConversationEvent.UserQueryFinished(
              trajectoryId = trajectory.id,
              exception = error,
          ))
    }
  }

  private suspend fun executeAcpQuery(
    query: String,
    queryBlobs: List<Blob>,
    attachmentSteps: List<UserQueryStep.UserQueryPayload>,
  ) {
    val allUserSteps = trajectory.stepsAfterLastTurnEnd().filterIsInstance<UserQueryStep>()

    val lastUserStep = allUserSteps.lastOrNull()
    // The user step is added only if the last user query of the current turn has different text;
    // for example, submitting 'fix build' twice in one turn records it once.
    val added = lastUserStep == null || lastUserStep.text != query

    if (added) {
      val stepId = trajectory.newStepId()
      val userStep =
        UserQueryStepImpl(
          id = stepId,
          text = query,
          blobs = queryBlobs,
          payloads = attachmentSteps,
        )
      trajectory.addStep(userStep)
    }

    // A connection failure becomes an error step, and the query ends without reaching the agent.
    val conn =
      try {
        setupConnection()
      } catch (e: Throwable) {
        if (e is CancellationException) throw e
        LOG.warn("Failed to setup connection for ACP agent '$agentId'", e)
        val errorMessage = formatAcpError(e)
        trajectory.addStep(
          UserLogStepImpl(id = trajectory.newStepId(), message = errorMessage, severity = Severity.ERROR)
        )
        return
      }

    // A null session, meaning authentication did not complete, ends the query silently;
    // authentication failures were already reported by maybeHandleAuthError.
    val session =
      try {
        ensureSession(conn, allowInteractiveAuth = true)
      } catch (e: Throwable) {
        if (e is CancellationException) throw e
        LOG.warn("Failed to create or resume ACP session for agent '$agentId'", e)
        val errorMessage = formatAcpError(e)
        trajectory.addStep(
          UserLogStepImpl(id = trajectory.newStepId(), message = errorMessage, severity = Severity.ERROR)
        )
        return
      } ?: return

    val turn = trajectory.stepsAfterLastTurnEnd()
    // Pending system prompt sections are rendered ahead of the context steps of the current turn.
    val mappedQuery = getFormattedUserInputWithContext(turn, pendingPromptSections)
    val handler = sessionHandler ?: createSessionHandler(conn).also { sessionHandler = it }

    try {
      // The payloads argument is always empty here; the attachments are kept only on the user
      // step.
      handler.executePrompt(
        session = session,
        text = mappedQuery,
        blobs = queryBlobs,
        payloads = emptyList(),
        trajectory = trajectory,
      )
      // Pending sections were delivered successfully, so clear them.
      pendingPromptSections = emptyMap()
    } catch (e: Throwable) {
      if (e is CancellationException) throw e
      // Every prompt failure, whether or not it is an auth error, becomes an error step through
      // the mid-query branch. pendingPromptSections is kept, so the next prompt sends them again.
      maybeHandleAuthError(e, isMidQuery = true, allowInteractiveAuth = true)
    }
  }

  // Returns the cached session only while the connection is alive and authenticated. Otherwise it
  // builds the system prompt and session parameters and creates or resumes a session, caching it
  // together with its id.
  private suspend fun ensureSession(
    conn: AcpProcessManager.AgentConnection,
    allowInteractiveAuth: Boolean = false,
  ): ClientSession? {
    val existingSession = activeSession
    if (existingSession != null && conn.isAuthenticated && conn.isAlive()) {
      return existingSession
    }

    val promptSections = buildSystemPromptSections()
    val sessionSystemPrompt: Map<PromptSectionType, String>
    // With SESSION_META_APPEND the prompt goes into the session meta; with any other delivery, it
    // waits in pendingPromptSections for the first prompt.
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
        systemPrompt = sessionSystemPrompt,
        toolFunctions =
          toolCallProcessor.toolList.toPromptFunctions()
      )

    activeSession =
      createOrResumeSessionWithAuth(conn, sessionParams, allowInteractiveAuth)
    if (activeSession != null) {
      // The id is kept so that prepareMetadata can persist it and a later session can be resumed
      // with session/load.
      currentSessionId = activeSession!!.sessionId.value
      sessionHandler = sessionHandler ?: createSessionHandler(conn)
    }

    return activeSession
  }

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
    // Resuming is tried only when a session id is known and the agent advertises loadSession; a
    // null result falls through to creating a new session.
    currentSessionId?.let { id ->
      val agentInfo = conn.agentInfo
      val supportsLoad = agentInfo?.capabilities?.loadSession == true
      if (supportsLoad) {
        loadSession(id, conn, params, allowInteractiveAuth)?.let { return it }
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
            return getClientOperations()
          }
        }

      // A successful creation proves that the agent accepted the credentials, so the connection is
      // marked authenticated for every conversation that shares it.
      val session = client.newSession(params, clientOperationsFactory)
      // Newly created session, authentication has succeeded
      processManager.markAuthenticated(conn.agentId, isAuthenticated = true)
      session
    } catch (e: CancellationException) {
      throw e
    } catch (e: Throwable) {
      val authStatus =
        maybeHandleAuthError(e, isMidQuery = false, allowInteractiveAuth = allowInteractiveAuth)
      // After successful authentication, creation is tried exactly once more; a failure of that
      // retry is not caught here and reaches ensureSession's caller.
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

        val session = client.newSession(params, clientOperationsFactory)
        processManager.markAuthenticated(conn.agentId, isAuthenticated = true)
        return session
      }
      // Errors that were not handled as auth errors propagate to the caller
      if (authStatus == null) {
        throw e
      }
      // Cancelled or failed authentication yields null, and executeAcpQuery then returns without
      // sending the prompt.
      return null
    }
  }

  // Tries session/load once, and once more if the failure was an auth error that authentication
  // then resolved. Any other outcome returns null, so the caller creates a new session instead.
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
      if (authStatus !is AuthStatus.Success) {
        // Only errors that were not recognized as auth errors are logged here; auth failures were
        // already reported to the user.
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

  // Mid-query, every outcome except Cancelled adds an error step, and the controller's status is
  // returned as is. Outside a query, authentication still in progress is awaited, only a failure
  // is reported, and the awaited status is returned.
  private suspend fun maybeHandleAuthError(
    e: Throwable,
    isMidQuery: Boolean,
    allowInteractiveAuth: Boolean,
  ): AuthStatus? {
    val authStatus = authController.maybeHandleAuthError(e, allowInteractive = allowInteractiveAuth)
    if (isMidQuery) {
      when (authStatus) {
        is AuthStatus.Cancelled -> {}
        is AuthStatus.Failed -> {
          val formatted = authStatus.formattedMessage
          // A blank formattedMessage falls back to the formatted underlying error.
          val errorMessage = if (formatted.isBlank()) formatAcpError(authStatus.error) else formatted
          trajectory.addStep(
            UserLogStepImpl(
              id = trajectory.newStepId(),
              message = errorMessage,
              severity = Severity.ERROR,
            )
          )
        }
        is AuthStatus.Success,
        is AuthStatus.InProgress -> {
          // The auth state is fine or still pending, so the prompt failure itself is what is
          // shown.
          val formatted = formatAcpError(e)
          trajectory.addStep(
            UserLogStepImpl(
              id = trajectory.newStepId(),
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
              id = trajectory.newStepId(),
              message = formatted,
              severity = Severity.ERROR,
            )
          )
        }
      }
    } else {
      val completedAuthStatus = authController.awaitPendingAuthIfInProgress(authStatus)
      when (completedAuthStatus) {
        is AuthStatus.Cancelled -> {}
        is AuthStatus.Failed -> {
          val formatted = completedAuthStatus.formattedMessage
          val errorMessage =
            if (formatted.isBlank()) formatAcpError(completedAuthStatus.error) else formatted
          trajectory.addStep(
            UserLogStepImpl(
              id = trajectory.newStepId(),
              message = errorMessage,
              severity = Severity.ERROR,
            )
          )
        }
        else -> {}
      }
      return completedAuthStatus
    }
    return authStatus
  }

  internal val mcpToolServerManager: McpToolServerService get() = project.service<McpToolServerService>()

  internal fun authToken(): String? = mcpAuthToken

  private var cachedDialect: AcpDialect? = null

  /** Formats ACP errors into user-friendly messages. Delegates auth error detection to [AcpAuthController]. */
  private fun formatAcpError(e: Throwable): String {
    if (authController.isAuthRequiredError(e)) return authController.formatAuthError(e)
    val agentName = agentDescriptor.displayName.ifBlank { agentId }
    val isConnectionError = generateSequence<Throwable>(e) { it.cause }.any { ex ->
      val m = ex.message ?: ""
      m.contains("Connection refused", ignoreCase = true) || m.contains("failed to connect", ignoreCase = true)
    }
    if (isConnectionError) return AcpHostBundle.message("acp.connection.failed.message", agentName)
    return extractErrorMessage(e).takeIf { it.isNotBlank() }
      ?.let { AcpHostBundle.message("acp.error.prefix", agentName, it) }
      ?: AcpHostBundle.message("acp.error.generic.message", agentName)
  }

  @VisibleForTesting
  internal suspend fun createSessionParameters(dialect: AcpDialect, agentInfo: AgentInfo?, systemPrompt: Map<PromptSectionType, String>, toolFunctions: List<ToolFunction>): SessionCreationParameters {
    val (cwd, additionalRoots) = resolveWorkspacePaths()
    val mcpServers = buildMcpServers(agentInfo?.capabilities, toolFunctions)
    val params = SessionCreationParameters(cwd, mcpServers, additionalRoots, dialect.sessionMeta(systemPrompt))
    sessionCreationParams = params
    return params
  }

  // The working directory is the project directory, else the base path, else the common ancestor
  // of the content roots, and without any of these it throws. Content roots outside it become
  // additional roots; for example, primary /p with roots /p, /p/app and /lib gives /p and [/lib].
  private fun resolveWorkspacePaths(): Pair<String, List<String>> {
    // Canonical paths are used so that symlinks are resolved.
    val primaryRoot = ProjectUtil.guessProjectDir(project)?.canonicalPath ?: project.basePath
    val roots = ProjectRootManager.getInstance(project).contentRoots
    val rootPaths = roots.mapNotNull { it.canonicalPath }

    val effectivePrimary = primaryRoot ?: run {
      val ancestor = VfsUtil.getCommonAncestor(ProjectRootManager.getInstance(project).contentRoots.toList())?.canonicalPath
      ancestor ?: error("Cannot initialize ACP session: Project has no valid base directory.")
    }

    // Comparing against the path plus a slash keeps a sibling such as /p2 as an extra root while
    // excluding /p/app.
    val additionalRoots = rootPaths.filter { it != effectivePrimary && !it.startsWith("$effectivePrimary/") }
    return effectivePrimary to additionalRoots
  }

  // The IDE's own tool server always comes first, keyed by the trajectory id and a fresh random
  // token that getAuthToken exposes; externally configured servers follow.
  private suspend fun buildMcpServers(capabilities: AgentCapabilities?, toolFunctions: List<ToolFunction> = emptyList()): List<McpServer> {
    val token = UUID.randomUUID().toString()
    mcpAuthToken = token
    return listOf(mcpToolServerManager.mcpServerConfig(trajectory.id, capabilities, token, toolFunctions)) + getExternalMcpServers()
  }

  /**
   * Reads the enabled MCP servers configured in [GlobalMcpServerRegistry] and converts them to the
   * ACP [McpServer] wire type.
   */
  private fun getExternalMcpServers(): List<McpServer> {
    // Configs of any other type are dropped, and any exception while reading yields an empty list,
    // so session creation continues with the IDE server alone.
    return try {
      McpServers.read().mcpServers.mapNotNull { (name, config) ->
        when (config) {
          is LocalMcpServerConfig ->
              McpServer.Stdio(
                  name = name,
                  command = config.command,
                  args = config.args,
                  env = config.env.map { (k, v) -> EnvVariable(k, v) })
          is HttpSSEMcpServerConfig ->
              McpServer.Sse(
                  name = name,
                  url = config.url,
                  headers = emptyList())
          is StreamableHttpMcpServerConfig ->
              McpServer.Http(
                  name = name,
                  url = config.httpUrl,
                  headers = emptyList())
          else -> null
        }
      }
    } catch (e: Exception) {
      LOG.warn("Failed to collect external MCP servers from GlobalMcpServerRegistry", e)
      emptyList()
    }
  }

  // Forgets the session, token and parameters, then unregisters the conversation from the tool
  // server; a failing service lookup is swallowed, so callers in finally blocks and in dispose do
  // not throw.
  private fun clearSessionState() {
    activeSession = null
    mcpAuthToken = null
    sessionCreationParams = null
    // Unregister this conversation from the ToolServer, if the service is available.
    runCatching { project.service<McpToolServerService>() }
        .getOrNull()
        ?.unregisterConversation(trajectory.id)
  }

  // Without a connection, the handler gets no protocol version and this conversation's own
  // dialect.
  private fun createSessionHandler(conn: AcpProcessManager.AgentConnection?): AcpSessionHandler {
    val protocolVersion = conn?.agentInfo?.protocolVersion
    val handlerDialect = conn?.dialect ?: dialect
    return AcpSessionHandler.createHandler(protocolVersion, project, handlerDialect)
  }

  /**
   * Registers an elicitation handler on [clientOperations] that bridges incoming form-mode
   * elicitation requests from the agent into [InvocationContext.requestUserInput].
   */
  private fun setupElicitationHandler() {
    clientOperations.elicitationHandler = { request ->
      when (val mode = request.mode) {
        is ElicitationMode.Form -> handleFormElicitation(request, mode)
        else -> null // Only form-mode elicitation is handled
      }
    }
  }

  /**
   * Handles a single form-mode elicitation request from the agent.
   *
   * Converts [CreateElicitationRequest] → [ElicitationFormRequest], transitions all unfinished
   * tool call steps to [StepStatus.WAITING_FOR_USER], invokes
   * [InvocationContext.requestUserInput], then restores the steps to their previous status (or
   * [StepStatus.RUNNING]) before returning.
   *
   * Returns a [CreateElicitationResponse] with an `accept` or `cancel` [ElicitationAction] for the
   * agent.
   */
  private suspend fun handleFormElicitation(
      request: CreateElicitationRequest,
      mode: ElicitationMode.Form,
  ): CreateElicitationResponse {
    // Converts the requested schema into form fields and shows the form through the invocation
    // context, anchored on a tool call step. The result becomes an Accept response with the
    // submitted values or a Cancel response.
    val requestedSchema = mode.requestedSchema
    val fields = requestedSchema.toDomainFields()

    // Use the schema title as the form headline, falling back to the request message.
    val formMessage = requestedSchema.title?.takeIf { it.isNotBlank() } ?: request.message

    val model = resolveActiveModel()
    val agentModel =
        model
            ?: throw IllegalStateException("Cannot resolve active model for handleFormElicitation")

    // Set all unfinished tool steps to WAITING_FOR_USER while the form is shown. If no such step
    // exists, create one as an anchor.
    val activeSteps =
        trajectory.steps.filterIsInstance<MutableToolCallStepImpl>()
            .filter { !it.status.isFinalState }

    // Save original statuses to restore later
    val originalStatuses = activeSteps.associateWith { it.status }

    activeSteps.forEach { it.status = StepStatus.WAITING_FOR_USER }

    // The last unfinished tool step anchors the form; when there is none, a synthetic step named
    // elicitation is added to the trajectory for that purpose.
    val existingStep =
        trajectory.steps.lastOrNull { it is MutableToolCallStepImpl && !it.status.isFinalState }
            as? MutableToolCallStepImpl
    val anchor =
        existingStep
            ?: MutableToolCallStepImpl(
                    toolName = "elicitation",
                    id = trajectory.newStepId(),
                )
                .also { trajectory.addStep(it) }

    anchor.status = StepStatus.WAITING_FOR_USER
    trajectory.notifyStepChanged()

    val ctx =
        getContext(
            agentModel,
            runConfig ?: RunConfig(),
            generationConfig ?: GenerationConfig.defaultForAgent(),
        )

    val result =
        try {
            ctx.requestUserInput(anchor, ElicitationFormRequest(formMessage, fields))
        } finally {
            // Restore all tool steps to their original status after the form completes or
            // throws.
            activeSteps.forEach { it.status = originalStatuses[it] ?: StepStatus.RUNNING }
            // A synthetic anchor is not among the saved steps, so it is closed as DONE instead of
            // being restored.
            if (anchor !in activeSteps) {
                anchor.status = StepStatus.DONE
            }
            trajectory.notifyStepChanged()
        }

    return when (result) {
      is ElicitationFormResult.Submitted ->
          CreateElicitationResponse(ElicitationAction.Accept(result.values.toElicitationContentValues()))
      is ElicitationFormResult.Cancelled ->
          CreateElicitationResponse(ElicitationAction.Cancel)
    }
  }

  // Uses the last user query of the turn, and throws NoSuchElementException if the turn has none.
  // Extra prompt sections, when present, are rendered first, followed by the text of each context
  // step in the turn.
  private fun getFormattedUserInputWithContext(
    turnSteps: List<Step>,
    extraPromptSections: Map<PromptSectionType, String>,
  ): String {
    val userQuery = turnSteps.filterIsInstance<UserQueryStep>().last()
    val options = TrajectoryConverterOptions.create(project, trajectory)
    return TrajectoryConverter.getFormattedUserInputWithContext(
      userQuery,
      (if (extraPromptSections.isNotEmpty()) listOf(buildPrompt(extraPromptSections)) else listOf()) +
        turnSteps.filterIsInstance<ContextStep>().map { it.text },
      options,
    )
  }

  // Combines default, user, agent, skill, project structure and tool sections into the system prompt.
  private suspend fun buildSystemPromptSections(): Map<PromptSectionType, String> {
    val currentEditorFile = agentEnvironment.getCurrentEditorFile()
    val builder =
      SystemPromptBuilder(agentEnvironment.defaultPromptSections)
    val userOps =
      agentEnvironment.userPromptSectionProviders
        .flatMap { it.getUserPromptSections(project, currentEditorFile) }
    val agentOps =
      buildList {
        add(agentConfiguration.promptSectionOperations)
        // Sub-agent instructions are appended to the system instructions only when isSubAgent is
        // set.
        if (isSubAgent) {
          add(
            mapOf(
              PromptSectionType.SYSTEM_INSTRUCTIONS to PromptSectionOp.Append(
                PromptSectionType.SYSTEM_INSTRUCTIONS,
                """
            ## Sub Agent Handling
            * You are a sub-agent running a task requested from another agent. You **MUST** complete the task and return a result.
            * **Exiting the sub-agent**:  You **MUST** use the 'hand_off' tool to return the result. Failure to do so will result in a FAILURE with the parent agent NOT RECEIVING the result of this agent.
            """
                  .trimIndent(),
              )
            )
          )
        }
        if (agentConfiguration.enablePlanningMode) {
          val artifactDirectoryPath =
            ArtifactDirectory.getArtifactDirectoryPath(project, trajectory.id)
          val workflowPrompt =
            when (StudioBotFlags.getInstance().studioBotPlanMode()) {
              StudioBotFlags.StudioBotPlanMode.GUIDED_MODE -> GUIDED_PLANNING_MODE_SYSTEM_PROMPT
              StudioBotFlags.StudioBotPlanMode.NONE -> {
                logger<List<PromptSectionOp>>().error("Planning mode enabled with planMode.NONE")
                ""
              }
            }
          add(
            mapOf(
              PromptSectionType.SYSTEM_INSTRUCTIONS to
                PromptSectionOp.Append(
                  PromptSectionType.SYSTEM_INSTRUCTIONS,
                  listOf(
                      artifactsSystemPrompt(artifactDirectoryPath),
                      workflowPrompt,
                      planningModeArtifactsSystemPrompt(artifactDirectoryPath),
                    )
                    .joinToString("\n\n"),
                ),
            )
          )
        }
      }
    // Skill loading is bracketed by events, and the finished event carries the loaded skills.
    dispatch(ConversationEvent.SkillLoadingStarted(trajectory.id))
    val skills = agentEnvironment.skillRegistry.getModelInvocableSkills()
    val skillContent = skills.toText()
    dispatch(ConversationEvent.SkillLoadingFinished(trajectory.id, skills))
    val structureInfo =
      agentEnvironment.projectStructureContextProviders
        .mapNotNull { it.getProjectStructureContext(project) }
    // Empty structure strings are dropped, and when none remain the builder receives null for this
    // section.
    val structures = structureInfo.mapNotNull { it.structureInfo.takeIf { s -> s.isNotEmpty() } }
    val structure =
      if (structures.isNotEmpty()) {
        structures.joinToString("\n\n")
      } else {
        null
      }
    val systemInstructions =
      structureInfo.mapNotNull {
        it.systemInstructions?.takeIf { instructions -> instructions.isNotEmpty() }
      }
    val systemContextSection =
      if (systemInstructions.isNotEmpty()) {
        systemInstructions.joinToString("\n\n")
      } else {
        null
      }
    val toolSets =
      agentConfiguration.resolveTools().mapNotNull { getToolSet(agentEnvironment.toolsProviders, project, it) }
    val result =
      builder.buildPromptSections(
        userPrompts = userOps,
        agentPrompts = agentOps,
        projectStructureContext = structure,
        userSystemInstructions = systemContextSection,
        skillInstructions = skillContent,
        null,
        agentTools = toolSets,
      )
    // Warn about skills found in the deprecated skills folder
    val dotSkillsSkills = skills.filter { it.source?.folder == SkillFolder.DOT_SKILLS }
    if (dotSkillsSkills.isNotEmpty()) {
      trajectory.addStep(
        UserLogStepImpl(
          trajectory.newStepId(),
          """
          The following skills were found in a '${SkillFolder.DOT_SKILLS.path}' folder: ${dotSkillsSkills.joinToString(", ") { it.name }}

          Discovery of skills in this folder ('${SkillFolder.DOT_SKILLS.path}') is deprecated and will stop working in a future version of Android Studio.
          Move them to '${SkillFolder.DOT_ANDROID_STUDIO_SKILLS.path}' or '${SkillFolder.DOT_AGENTS_SKILLS.path}'.
          """
            .trimIndent(),
          Severity.WARNING,
        )
      )
    }
    return result
  }

  /**
   * Starts computing the title of the conversation in the background, unless a title is already set
   * and a user query exists, or a computation is already running.
   */
  internal fun maybeComputeTitle(query: String = "") {
    if (isEphemeral) {
      return
    }

    if (agentEnvironment.disableTitleComputation || hasCustomTitle.value) {
      return
    }

    // If we have a query and the title is not yet set (null), or if we have no queries yet.
    val hasUserQuery =
      trajectory.steps.any { step -> step is UserQueryStep }

    // Once a user query exists, an existing title is kept; before any query, a title is computed
    // even if one is already set.
    if (hasUserQuery && title.value != null) {
      return
    }

    // The compare-and-set lets only one caller start a job until the running one clears the flag.
    if (!isTitleComputing.compareAndSet(false, true)) {
      return
    }

    titleComputationJob =
      scope.launch {
        try {
          val firstUserQuery =
            trajectory.steps.filterIsInstance<UserQueryStep>().firstOrNull()

          // The first user query in the trajectory takes precedence; the query argument is used
          // only when no user step exists yet.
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
            val modelHandler = SimpleModelHandler(fastModel, RunConfig(), GenerationConfig())
            var newTitle =
              modelHandler.queryModel(
                titleToCompute,
                "You are an agent tasked with summarizing a user query. You need to summarize it so that it can show up in an agent tool as a short sentence of 5 to 10 words maximum. Distill the essence of the query and create such a sentence.\nThere is no need to include information about the current project as the usage scope of the summary is tied to the project itself.\n\nYou are a **ONE-SHOT** agent. Your one and only response **MUST** be the sentence. The query to summarize is:\n"
              )
            // A null model response leaves the current title unchanged.
            if (newTitle != null) {
              title.update { newTitle }
            }
          } else {
            // Fallback to a simple truncated title if no fast model is available
            title.update {
              // Without a fast model, the text is trimmed and cut to 30 characters; for example, a
              // 40-character query becomes its first 30 characters, trimmed again, followed by
              // three dots.
              val normalizedTitle = titleToCompute.trim()
              val maxLength = 30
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
          throw e
        } catch (t: Throwable) {
          this@AcpConversationImpl.thisLogger().warn("Failed to compute title for conversation", t)
        } finally {
          // Runs on every exit, including the early return for a blank query, so a later call can
          // start a new computation.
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
    // The agent configuration's pre-granted permissions are layered onto the project permission
    // settings when present.
    val preGrantedPermissions = agentConfiguration.asData().preGrantedPermissions
    val baseSettings = PermissionSettings.getPermissionSettings(project)
    val updatedSettings = if (preGrantedPermissions != null) {
      baseSettings.withPermissions(preGrantedPermissions, emptyList())
    } else {
      baseSettings
    }

    // The permission mode is passed as a lambda, so it is read when needed and reflects later
    // setPermissionMode calls, falling back to the global mode.
    return InvocationContextImpl.create(
      project,
      // The trajectory id serves as both identifiers.
      trajectory.id,
      trajectory.id,
      model,
      scope,
      updatedSettings,
      { _permissionMode.value ?: PermissionModeSettings.getInstance().modeFlow.value },
      planner,
      runConfig = runConfig,
      generationConfig = generationConfig,
      documentTracker = documentTracker,
      fileInteractionHandler = fileInteractionHandler,
      agentEnvironment = agentEnvironment,
      requestHandler = requestHandler,
      trajectory = trajectory,
      blobFactory = blobFactory,
      clock = clock,
    )
  }

  fun computeStorageLocation(): Path {
    // Ensures the id is a UUID before it is used as a path segment.
    UUID.fromString(id)
    // The location is the conversation storage base plus the id; this does not create the
    // directory.
    val baseDir =
      getConversationStorage(project, agentEnvironment.conversationStoragePathProvider)

    return baseDir.resolve(id)
  }

    // Status comes from the internal status combined with pending user requests;
    // lastModificationTime comes from the trajectory's last action.
    private fun buildMetadataState(
        title: String?,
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
            timestamps = ConversationTimestamps(
                creationTime = creationTime,
                lastUserQueryTime = lastUserQueryTime,
                lastModificationTime = trajectoryState.time
            ),
            modelId = modelId,
            hasCustomTitle = hasCustomTitle,
            permissionMode = permissionMode,
            descriptor = agentDescriptor
        )

    @VisibleForTesting
    internal fun preparePersistableStepsForExport(trajectory: Trajectory): List<PersistableStep> {
        // Builds a fresh serializer over all tool sets, so export does not share error state with
        // auto-save.
        val toolSets = getAllToolSets(agentEnvironment.toolsProviders, project)
        val serializer = ToolCallPayloadSerializer(toolSets, agentConfiguration)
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
        if (!isInternalOrUnitTestMode()) return

        val errors = serializer.serializationErrors
        for ((step, error) in errors) {
            // Errors from steps that have no payload are skipped.
            val payloadClass = step.payload?.let { it::class.java } ?: continue

            if (ToolCallPayloadSerializer.recordFailedPayloadClass(payloadClass)) {
                val msg =
                    "[Internal-Only] Serialization failed for tool call payload of type ${
                        payloadClass.name
                    } for tool '${step.toolName}'. " +
                            "Error: ${error.message ?: error.toString()}"
                trajectory.addStep(
                    UserLogStepImpl(
                        id = trajectory.newStepId(),
                        message = msg,
                        severity = Severity.ERROR
                    )
                )
            }
        }
    }

    override fun respondToUserRequest(key: UserRequestKey, response: Any?) = requestHandler.respond(key, response)

    override fun prepareMetadata(state: ConversationState): PersistedMetadata {
        // trajectoryNextId saves the step id counter so a restored trajectory continues numbering;
        // sessionId saves currentSessionId for a later resume; the description falls back to the
        // one restored from disk.
        val metadata = PersistedMetadata(
            id = state.trajectory.id,
            agentConfiguration = agentConfiguration.asData(),
            title = state.metadata.title,
            trajectoryNextId = trajectory.nextIdCounter.get(),
            creationTime = state.metadata.timestamps.creationTime,
            lastUserQueryTime = state.metadata.timestamps.lastUserQueryTime,
            lastModificationTime = state.metadata.timestamps.lastModificationTime,
            modelId = state.metadata.modelId?.toPersistedModelId(),
            visitedFiles = fileInteractionHandler.getVisitedFiles(),
            hasCustomTitle = state.metadata.hasCustomTitle,
            agentMetadata = PersistedAgentMetadata(
                id = agentId,
                displayName = agentDescriptor.displayName.ifBlank { agentId },
                description = agentDescriptor.description ?: persistedState.agentMetadata?.description,
                sessionId = currentSessionId,
            ),
            permissionMode = state.metadata.permissionMode?.id,
            plannerState = state.plannerState,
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
        models = models
    )

    override suspend fun getExportMetadataAndSteps(): Pair<String, String> {
        // Serializes the current state's metadata and steps as two JSON strings, using the same
        // Json settings as saving.
        checkNotDeleted()
        val state = state.value
        val metadata = prepareMetadata(state)
        val serializableSteps = preparePersistableStepsForExport(state.trajectory)

        val serializedMetadata = json.encodeToString(PersistedMetadata.serializer(), metadata)
        val serializedSteps =
            json.encodeToString(ListSerializer(PersistableStep.serializer()), serializableSteps)

        return serializedMetadata to serializedSteps
    }

    // Appends with compareAndSet in a loop, retrying only if the list changed between the read and
    // the write. Each queued message gets a new trajectory step id now, although it is not added
    // to the trajectory.
    private fun queueMessageLocked(text: String, blobs: List<Blob> = emptyList(), payloads: List<UserQueryStep.UserQueryPayload> = emptyList()) {
        check(conversationStateMutex.isLocked) { "Must hold conversationStateMutex" }
        while (true) {
            val currentSteeringList = steeringMessages.value
            val newSteeringList = currentSteeringList + UserQueryStepImpl(
                trajectory.newStepId(),
                text,
                blobs = blobs,
                payloads = payloads
            )
            if (steeringMessages.compareAndSet(currentSteeringList, newSteeringList)) {
                break
            }
        }
    }

    // Asks the connector for history since the cursors stored in the last IDE context step (-1 and
    // 0 when there is none), passing the files the agent itself touched. It returns one step
    // holding the new cursors when something changed and the text is not blank, and otherwise an
    // empty list.
    private suspend fun updateIdeContext(): List<Step> {
        val connector = IdeContextConnector.getInstance(project) ?: return emptyList()

        val currentSteps = trajectory.steps
        val lastIdeStep = currentSteps.findLast { it is IdeContextStepImpl } as? IdeContextStepImpl
        val lastHistoryId = lastIdeStep?.lastHistoryId ?: -1L
        val lastTransientIndex = lastIdeStep?.lastTransientIndex ?: 0L
        val lastActiveFiles = lastIdeStep?.activeFilePaths ?: emptyList()
        val agentFiles = documentTracker.allChecksums.keys

        val response = connector.getHistory(lastHistoryId, lastTransientIndex, agentFiles)
        val newActiveFilePaths = response.activeFiles.map { it.path }
        val focusChanged = newActiveFilePaths != lastActiveFiles

        if (response.historyEvents.isNotEmpty() ||
            focusChanged ||
            response.latestChangeSetId != lastHistoryId ||
            response.latestTransientIndex != lastTransientIndex) {

            // The text has an active-document line only when focus moved, followed by the history
            // events. When only the cursors changed, the text is blank and no step is stored, so
            // the next call asks again from the older cursors.
            val textBuilder = StringBuilder()
            if (focusChanged) {
                textBuilder.append("Active document: ${newActiveFilePaths.joinToString(", ")}\n")
            }
            if (response.historyEvents.isNotEmpty()) {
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

  private suspend fun insertAgentsMdContext(referenceFiles: List<VirtualFile>) {
    // AGENTS.md files for the reference files are collected from every provider and keyed by path
    // string, so later providers win on duplicate keys.
    val newMdFiles =
      agentEnvironment.agentsMdFileProviders
        .flatMap { provider ->
          provider.getAgentsMdFiles(project, referenceFiles).entries
        }.associate { it.key.toString() to it.value }

    val alreadySentAgentsMdFiles = agentsMdDynamicDiscoverer.getSentAgentsMdFiles()
    // Files already sent are excluded by normalized path; the remaining files go into one context
    // step and are then recorded as sent.
    val newAgentsMdFiles =
      newMdFiles.filterKeys {
        AgentDocumentTracker.normalizePath(it) !in alreadySentAgentsMdFiles
      }
    if (newAgentsMdFiles.isNotEmpty()) {
      val content = AgentsMdDynamicDiscoverer.agentFileListToString(newAgentsMdFiles.toList())
      trajectory.addStep(
        AgentsMdContextStepImpl(
          id = trajectory.newStepId(),
          text = content,
          agentsMdReferencedFiles = newAgentsMdFiles.keys,
        )
      )
      agentsMdDynamicDiscoverer.setAgentsMdListFromUserQuery(newAgentsMdFiles.keys)
    }
  }

  private suspend fun insertModuleContext(referenceFiles: List<VirtualFile>) {
    // The discoverer decides whether there is new module context; a null result adds nothing.
    val newModuleStep =
      moduleDynamicDiscoverer.discoverAndGetContextStep(referenceFiles) { trajectory.newStepId() }
    if (newModuleStep != null) {
      trajectory.addStep(newModuleStep)
    }
  }

  /**
   * Saves the conversation every AUTO_SAVE_INTERVAL_MS when its state changed since the last save.
   * Ephemeral, deleted and empty conversations are not saved; a failed save is retried next tick.
   */
  private suspend fun runAutoSave() {
    var savedState: ConversationState? = null
    while (true) {
      delay(AUTO_SAVE_INTERVAL_MS)
      val current = state.value
      // An equality check against the last saved state skips unchanged ticks, and savedState
      // advances only after a successful write.
      if (current == savedState || isEphemeral || isDeleted || current.trajectory.steps.isEmpty()) continue
      try {
        // Writes directly rather than through saveConversation, so auto-save failures are only
        // logged and never added as steps.
        saveLock.withLock { withContext(Dispatchers.IO) { writeConversation(null, current) } }
        savedState = current
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        LOG.warn("Auto-save failed", e)
      }
    }
  }

  /** Writes the steps and then metadata.json into [customDir], else into the conversation's storage. */
  private fun writeConversation(customDir: Path?, state: ConversationState) {
    // The target directory is created if needed, and the step files are written before
    // metadata.json.
    val directory = (customDir ?: computeStorageLocation()).createDirectories()
    val payloadSerializer =
      ToolCallPayloadSerializer(getAllToolSets(agentEnvironment.toolsProviders, project), agentConfiguration)
    val immutableCount = writeSteps(directory, preparePersistableSteps(state.trajectory, payloadSerializer))
    // Errors are collected by the serializer while steps are prepared and reported only after the
    // step files are written.
    handleSerializationErrors(payloadSerializer)
    // Only saves into the conversation's own storage update the saved step count.
    if (customDir == null) savedImmutableStepCount = immutableCount
    // metadata.json is replaced last, through a .new file, so it is written only after both step
    // files.
    val newMetadataFile = directory.resolve("metadata.json.new")
    newMetadataFile.writeText(json.encodeToString(PersistedMetadata.serializer(), prepareMetadata(state)))
    newMetadataFile.moveAtomicallyTo(directory.resolve("metadata.json"))
  }

  /** Every ACP session of this conversation shares its one set of client operations. */
  private fun getClientOperations() = clientOperations
}
