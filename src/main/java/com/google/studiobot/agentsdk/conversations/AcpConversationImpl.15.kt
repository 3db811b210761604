package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.agents.AgentDescriptor
import com.google.studiobot.agentsdk.io.AgentDocumentTracker
import com.google.studiobot.agentsdk.trajectory.AgentsMdContextStepImpl
import com.google.studiobot.agentsdk.trajectory.DefaultTrajectory
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.ToolCallPayloadSerializer
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.agentsdk.utils.catchAndLog
import com.google.studiobot.datamodel.skills.Skill
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * A conversation with an agent.
 *
 * Records the conversation as steps in a trajectory, persists it to disk and notifies registered
 * [ConversationListener]s of conversation events.
 */
class AcpConversationImpl
private constructor(
  agentConfiguration: AgentConfiguration,
  private val project: Project,
  private val agentEnvironment: AgentEnvironment,
  scope: CoroutineScope,
  clock: Clock,
  ephemeral: Boolean,
  agentDescriptor: AgentDescriptor,
  persistedState: PersistedConversationState,
) : ManagedConversation, AcpConversation, Disposable {

  companion object {
    val json = Json {
      ignoreUnknownKeys = true
      encodeDefaults = true
    }

    suspend fun readMetadata(directory: Path): PersistedMetadata? =
      withContext(Dispatchers.IO) {
        val metadataFile = directory.resolve("metadata.json")
        if (!metadataFile.exists()) {
          return@withContext null
        }
        json.decodeFromString(PersistedMetadata.serializer(), metadataFile.readText())
      }

    suspend fun shallowLoad(
      project: Project,
      environment: AgentEnvironment,
      scope: CoroutineScope,
      clock: Clock = Clock.System,
      persistedMetadata: PersistedMetadata,
    ): AcpConversationImpl =
      withContext(Dispatchers.IO) {
        // Only an empty trajectory is built here; no steps are read from disk.
        val trajectory = DefaultTrajectory(steps = emptyList(), scope = scope)
        AcpConversationImpl(project, environment, trajectory, 0, clock)
      }

    suspend fun load(
      directory: Path,
      project: Project,
      environment: AgentEnvironment,
      scope: CoroutineScope,
      clock: Clock = Clock.System,
      persistedMetadata: PersistedMetadata? = null,
    ): AcpConversationImpl? =
      withContext(Dispatchers.IO) {
        if (!directory.exists()) {
          return@withContext null
        }

        val adapter = createTrajectoryAdapter(project, environment)
        // Metadata passed in by the caller takes priority; otherwise it is read from disk, and no
        // metadata file means no conversation.
        val actualMetadata =
          persistedMetadata ?: readMetadata(directory) ?: return@withContext null

        val (loadedSteps, normalizedImmutableIndex) =
          when (actualMetadata.version) {
            1 ->
              loadV1(directory, actualMetadata, adapter.toolInputSerializer())
                ?: return@withContext null
            PERSISTED_VERSION ->
              loadContent(directory, actualMetadata, adapter.toolInputSerializer())
                ?: return@withContext null
            else -> return@withContext null
          }

        val trajectory = DefaultTrajectory(steps = loadedSteps, scope = scope)
        AcpConversationImpl(
          project,
          environment,
          trajectory,
          normalizedImmutableIndex,
          clock,
        )
      }

    /**
     * Migrates a conversation stored in the legacy single-file format: rewrites its steps and
     * metadata in the current format and deletes the legacy steps file.
     */
    private fun loadV1(
      directory: Path,
      metadata: PersistedMetadata,
      payloadSerializer: ToolCallPayloadSerializer,
    ): LoadResult? {
      val legacyStepsFile = directory.resolve("steps.json")
      if (!legacyStepsFile.exists()) {
        return null
      }
      val legacySteps = decodeV1Steps(legacyStepsFile, payloadSerializer)
      val immutableCount = writeSteps(directory, legacySteps)
      // The metadata is rewritten with version 2, so later loads of this directory no longer take
      // the version-1 branch.
      val updatedMetadata = metadata.copy(version = 2)
      directory.resolve("metadata.json").writeText(json.encodeToString(updatedMetadata))
      // The legacy file is deleted only after the new steps and metadata are written, so if either
      // write throws, steps.json stays in place for another attempt.
      Files.deleteIfExists(legacyStepsFile)
      return LoadResult(legacySteps, immutableCount)
    }

    private fun dispatchEvent(conversation: AcpConversationImpl, event: ConversationEvent) {
      // catchAndLog stops one failing listener from keeping the event from the rest. Iterating a
      // CopyOnWriteArrayList walks a snapshot, so listeners added or removed during dispatch do
      // not affect this pass.
      conversation.listeners.forEach { listener -> catchAndLog { listener.onEvent(event) } }
    }

    private val UserQueryStep.UserQueryPayload.Reference.isFileReference: Boolean
      get() = category == UserQueryStep.UserQueryPayload.ReferenceCategory.FILES

    private val UserQueryStep.UserQueryPayload.Reference.nonEmptyDetailedName: String?
      get() = detailedName.takeIf { it.isNotEmpty() }

    private fun findVirtualFile(path: String): VirtualFile? {
      return LocalFileSystem.getInstance().findFileByPath(path)
    }

    private fun onStepStatusChanged(conversation: AcpConversationImpl, status: StepStatus) {
      // The status value is not used; any change just re-notifies the trajectory.
      conversation.trajectory.notifyStepChanged()
    }

    private fun skillName(skill: Skill): CharSequence {
      return skill.frontmatter.name
    }
  }

  private val trajectory: DefaultTrajectory

  private val moduleDynamicDiscoverer: ModuleDynamicDiscoverer

  private val agentsMdDynamicDiscoverer: AgentsMdDynamicDiscoverer

  /** Event listeners */
  private val listeners = CopyOnWriteArrayList<ConversationListener>()

  private suspend fun insertAgentsMdContext(referenceFiles: List<VirtualFile>) {
    // Entries are keyed by path string; if two providers return the same path, associate keeps the
    // last value.
    val newMdFiles =
      agentEnvironment.agentsMdFileProviders
        .flatMap { provider ->
          provider.getAgentsMdFiles(project, referenceFiles).entries
        }.associate { it.key.toString() to it.value }

    val alreadySentAgentsMdFiles = agentsMdDynamicDiscoverer.getSentAgentsMdFiles()
    val newAgentsMdFiles =
      newMdFiles.filterKeys {
        // Paths are compared in normalized form, so a file already sent under a different spelling
        // of its path is not sent again.
        AgentDocumentTracker.normalizePath(it) !in alreadySentAgentsMdFiles
      }
    // No step is added when every AGENTS.md file was already sent.
    if (newAgentsMdFiles.isNotEmpty()) {
      val content = AgentsMdDynamicDiscoverer.agentFileListToString(newAgentsMdFiles.toList())
      trajectory.addStep(
        AgentsMdContextStepImpl(
          id = trajectory.newStepId(),
          text = content,
          agentsMdReferencedFiles = newAgentsMdFiles.keys,
        )
      )
      // The keys are recorded as sent after the step is added, so later queries skip these files.
      agentsMdDynamicDiscoverer.setAgentsMdListFromUserQuery(newAgentsMdFiles.keys)
    }
  }

  private suspend fun insertModuleContext(referenceFiles: List<VirtualFile>) {
    val newModuleStep =
      moduleDynamicDiscoverer.discoverAndGetContextStep(referenceFiles) { trajectory.newStepId() }
    if (newModuleStep != null) {
      trajectory.addStep(newModuleStep)
    }
  }
}
