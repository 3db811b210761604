package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.harness.TrajectoryUpdater
import com.google.studiobot.agentsdk.io.AgentDocumentTracker
import com.google.studiobot.agentsdk.trajectory.AgentsMdContextStepImpl
import com.google.studiobot.agentsdk.trajectory.DefaultTrajectory
import com.google.studiobot.agentsdk.trajectory.ToolCallPayloadSerializer
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.agentsdk.utils.catchAndLog
import com.google.studiobot.datamodel.skills.Skill
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.io.path.readText
import kotlin.io.path.writeText

class DefaultConversation(
    private val project: Project,
    private val agentEnvironment: AgentEnvironment,
    private val trajectory: DefaultTrajectory,
    // Coordinators
    private val moduleDynamicDiscoverer: ModuleDynamicDiscoverer,
    private val agentsMdDynamicDiscoverer: AgentsMdDynamicDiscoverer,
    private val listeners: CopyOnWriteArrayList<ConversationListener>,
) : ManagedConversation {

  companion object {
    /**
     * ignoreUnknownKeys lets metadata with extra fields still decode. encodeDefaults writes
     * default-valued fields too, so a rewritten file keeps its version field.
     */
    val json = Json {
      ignoreUnknownKeys = true
      encodeDefaults = true
    }

    /** Reads the top-level metadata for a conversation if it exists. */
    suspend fun readMetadata(directory: Path): PersistedMetadata? = withContext(Dispatchers.IO) {
      val metadataFile = directory.resolve("metadata.json")
      // A missing file or one that fails to decode gives null, and load then returns null. I/O
      // errors are not caught here.
      if (!Files.exists(metadataFile)) return@withContext null
      val metadataJson = metadataFile.readText()
      try {
        json.decodeFromString<PersistedMetadata>(metadataJson)
      } catch (e: SerializationException) {
        // corrupted / incompatible metadata file
        null
      }
    }

    /** Creates a conversation from its persisted metadata. */
    suspend fun shallowLoad(
      project: Project,
      environment: AgentEnvironment,
      scope: CoroutineScope,
      clock: Clock = Clock.System,
      persistedMetadata: PersistedMetadata,
    ): DefaultConversation? = withContext(Dispatchers.IO) {
      // The trajectory reuses the conversation id as its own id.
      val conversationId = persistedMetadata.conversationId
      val trajectory =
        DefaultTrajectory(
          persistencePaths = persistedMetadata.persistencePaths,
          persistenceManager = environment.persistenceManager,
          project = project,
          scope = scope,
          trajectoryId = conversationId,
          trajectoryUpdaters =
            project.getServices(TrajectoryUpdater::class.java).toMutableList(),
          clock = clock,
          sourceControlHelper = environment.sourceControlHelper)

      val conversation = DefaultConversation(
        project = project,
        agentEnvironment = environment,
        trajectory = trajectory,
        moduleDynamicDiscoverer = ModuleDynamicDiscoverer(project, mutableSetOf()),
        agentsMdDynamicDiscoverer =
          AgentsMdDynamicDiscoverer(
            project, environment.agentsMdFileProviders, mutableSetOf()),
        listeners = CopyOnWriteArrayList(),
      )
      conversation
    }

    /** Loads a conversation from disk. */
    suspend fun load(
      directory: Path,
      project: Project,
      environment: AgentEnvironment,
      scope: CoroutineScope,
      clock: Clock = Clock.System,
      persistedMetadata: PersistedMetadata? = null,
    ): DefaultConversation? =
      withContext(Dispatchers.IO) {
        // Deserialize the metadata
        val metadata = persistedMetadata ?: readMetadata(directory) ?: return@withContext null

        // Upgrade the conversation to the latest version if possible.
        if (metadata.version == 1) {
          // This rewrites steps and metadata on disk; the returned LoadResult is not used here.
          loadV1(directory, metadata, environment.payloadSerializer)
        }
        shallowLoad(project, environment, scope, clock, metadata)
      }

    /**
     * Loads a conversation from disk that only has v1 format steps.json.
     */
    internal fun loadV1(
      directory: Path,
      metadata: PersistedMetadata,
      payloadSerializer: ToolCallPayloadSerializer
    ): LoadResult? {
      // With no steps.json there is nothing to migrate, and the metadata stays at version 1.
      val stepsFile = directory.resolve("steps.json")
      if (!Files.exists(stepsFile)) {
        return null
      }
      val allSteps = decodeV1Steps(stepsFile, payloadSerializer)

      // Upgrade the metadata and migrate the steps to use immutable step files.
      val immutableStepsCount = writeSteps(directory, allSteps)

      // Steps are written before the metadata is bumped, and steps.json is deleted only after
      // that. If the process stops before the bump, the next load still sees version 1 and
      // steps.json and migrates again. If it stops after the bump, version 2 keeps loadV1 from
      // running again.
      val newVersionMetadata = metadata.copy(version = 2)
      val metadataFile = directory.resolve("metadata.json")
      metadataFile.writeText(json.encodeToString(newVersionMetadata))

      // Delete the old steps.json file.
      Files.deleteIfExists(stepsFile)
      return LoadResult(allSteps, immutableStepsCount)
    }
  }

  /** Forwards each conversation event to every listener, logging listener failures. */
  private val eventDispatcher: (ConversationEvent) -> Unit = { event ->
    listeners.forEach { listener -> catchAndLog { listener.onEvent(event) } }
  }

  /** Inserts agents.md context into the conversation. */
  private suspend fun insertAgentsMdContext(referenceFiles: List<VirtualFile>) {
    // If two providers return the same file, putAll keeps the later provider's contents.
    val fileContentsMap = buildMap {
      agentEnvironment.agentsMdFileProviders.forEach { provider ->
        putAll(provider.getAgentsMdFiles(project, referenceFiles))
      }
    }.mapKeys { it.key.toString() }
    // Only send agents.md files that have not already been sent.
    val previouslySentFiles = agentsMdDynamicDiscoverer.getSentAgentsMdFiles()
    // Keys are matched against the sent set in normalized form, but urlSet keeps the keys as the
    // providers gave them.
    val newAgentsMdSet =
      fileContentsMap.filterKeys {
        !previouslySentFiles.contains(AgentDocumentTracker.normalizePath(it))
      }
    // When every file was already sent, no step is added and the discoverer is not updated.
    if (newAgentsMdSet.isEmpty()) {
      return
    }
    val fileToString =
      AgentsMdDynamicDiscoverer.agentFileListToString(newAgentsMdSet.toList())
    val urlSet = newAgentsMdSet.keys
    trajectory.addStep(
      AgentsMdContextStepImpl(trajectory.newStepId(), fileToString, urlSet)
    )
    agentsMdDynamicDiscoverer.setAgentsMdListFromUserQuery(urlSet)
  }

  /** Inserts module context into the conversation. */
  private suspend fun insertModuleContext(referenceFiles: List<VirtualFile>) {
    val contextStep =
      moduleDynamicDiscoverer.discoverAndGetContextStep(referenceFiles, trajectory::newStepId)
    // A null step means there is no new module context, and nothing is added.
    contextStep?.let { trajectory.addStep(it) }
  }

  /** Creates a trajectory updater for steering messages. */
  private fun createSteerMessageUpdater(): TrajectoryUpdater {
    return SteerMessageUpdater(this)
  }

  private fun Skill.name(): String = frontmatter.name

  private fun UserQueryStep.UserQueryPayload.Reference.isFileReference(): Boolean =
    category == UserQueryStep.UserQueryPayload.ReferenceCategory.FILES

  /**
   * An empty detailedName becomes null.
   */
  private fun UserQueryStep.UserQueryPayload.Reference.detailedNameOrNull(): String? =
    detailedName.ifEmpty { null }

  private fun findVirtualFile(path: String): VirtualFile? {
    val fileSystem = LocalFileSystem.getInstance()
    // Returns null when no file exists at the path.
    return fileSystem.findFileByPath(path)
  }
}
