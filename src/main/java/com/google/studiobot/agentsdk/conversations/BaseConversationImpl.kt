/*
 * Sets up the shared parts of an agent conversation: it builds the tool call processor once, seeds
 * the trajectory with a system prompt and tool declarations, and adds AGENTS.md and module context
 * for files the user references. Subclasses supply the project, environment, trajectory,
 * discoverers and the dispatch sink. The base code reports tool and skill loading through paired
 * started/finished events on that sink. The tool processor must exist before the trajectory is
 * seeded, because seeding reads its tool list; initialize runs the two steps in that order.
 */
package com.google.studiobot.agentsdk.conversations

import androidx.annotation.VisibleForTesting
import com.android.studio.ml.bot.StudioBotFlags
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.agents.resolveTools
import com.google.studiobot.agentsdk.conversations.planning.ArtifactDirectory
import com.google.studiobot.agentsdk.conversations.planning.prompts.artifactsSystemPrompt
import com.google.studiobot.agentsdk.conversations.planning.prompts.planningModeArtifactsSystemPrompt
import com.google.studiobot.agentsdk.harness.ToolCallProcessorImpl
import com.google.studiobot.agentsdk.io.AgentDocumentTracker
import com.google.studiobot.agentsdk.io.AgentDocumentTrackerImpl
import com.google.studiobot.agentsdk.planning.GUIDED_PLANNING_MODE_SYSTEM_PROMPT
import com.google.studiobot.agentsdk.prompt.PromptSectionOp
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import com.google.studiobot.agentsdk.prompt.SystemPromptBuilder
import com.google.studiobot.agentsdk.tools.getToolSet
import com.google.studiobot.agentsdk.trajectory.AgentsMdContextStepImpl
import com.google.studiobot.agentsdk.trajectory.FunctionStepImpl
import com.google.studiobot.agentsdk.trajectory.MutableTrajectory
import com.google.studiobot.agentsdk.trajectory.Severity
import com.google.studiobot.agentsdk.trajectory.SystemStep
import com.google.studiobot.agentsdk.trajectory.SystemStepImpl
import com.google.studiobot.agentsdk.trajectory.UserLogStepImpl
import com.google.studiobot.datamodel.skills.SkillFolder
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlin.time.Clock

internal abstract class BaseConversationImpl(
  open val agentConfiguration: AgentConfiguration,
  initialState: ConversationState?,
  protected val clock: Clock = Clock.System,
) {

  internal abstract val project: Project

  protected abstract val isSubAgent: Boolean

  protected abstract val agentEnvironment: AgentEnvironment

  internal abstract val trajectory: MutableTrajectory

  /**
   * Each conversation instance gets its own tracker; here it is only exposed through
   * docTrackerForTest.
   */
  protected val documentTracker: AgentDocumentTrackerImpl = AgentDocumentTrackerImpl()

  /**
   * Reading this before initializeToolProcessor has run throws, so anything that touches it
   * (including initializeTrajectory) depends on that call happening first.
   */
  protected lateinit var toolCallProcessor: ToolCallProcessorImpl

  protected abstract val agentsMdDynamicDiscoverer: AgentsMdDynamicDiscoverer

  protected abstract val moduleDynamicDiscoverer: ModuleDynamicDiscoverer

  abstract fun dispatch(event: ConversationEvent)

  @VisibleForTesting
  internal val docTrackerForTest: AgentDocumentTracker
    get() = documentTracker

  /**
   * Ensures the ToolCallProcessor and the trajectory are initialized.
   *
   * It is safe to call this multiple times as it will be initialized only if it hasn't been
   * initialized yet.
   */
  protected suspend fun initialize() {
    initializeToolProcessor()
    initializeTrajectory()
  }

  /**
   * Ensures the ToolCallProcessor is initialized.
   *
   * It is safe to call this multiple times as it will be initialized only if it hasn't been
   * initialized yet.
   */
  protected fun initializeToolProcessor() {
    // The isInitialized check makes later calls no-ops, so the loading started/finished events are
    // only sent when the processor is actually created.
    if (!this::toolCallProcessor.isInitialized) {
      dispatch(ConversationEvent.ToolLoadingStarted(trajectory.id))

      // Passing ::dispatch lets the processor emit its own events through the same sink this class
      // uses.
      toolCallProcessor =
        ToolCallProcessorImpl.createFrom(
          agentConfiguration,
          isSubAgent,
          project,
          agentEnvironment.toolsProviders,
          ::dispatch,
          clock,
        )

      dispatch(
        ConversationEvent.ToolLoadingFinished(
          trajectory.id,
          toolCallProcessor.toolList.map { it.name },
        )
      )
    }
  }

  /** Initialize trajectory asynchronously. */
  @VisibleForTesting
  internal suspend fun initializeTrajectory() {
    // If any SystemStep is already present, the trajectory counts as seeded and nothing is added,
    // so repeated calls never duplicate the system prompt or the function step.
    val hasSystemStep = trajectory.steps.firstOrNull { it is SystemStep } != null

    if (hasSystemStep) return

    // Set up system prompt
    val editor = agentEnvironment.getCurrentEditorFile()

    val promptBuilder = SystemPromptBuilder(agentEnvironment.defaultPromptSections)

    // Sections from every provider are flattened into one list, in provider order, and each
    // provider gets the current editor file.
    val userSectionOp: List<PromptSectionOps> = buildList {
      agentEnvironment.userPromptSectionProviders.forEach { provider ->
        addAll(provider.getUserPromptSections(project, editor))
      }
    }

    // The agent ops are built in a fixed order: the configuration's own ops come first, then the
    // sub-agent append, then the planning append.
    val agentSectionOp: List<PromptSectionOps> = buildList {
      add(agentConfiguration.getPromptSectionOperations())

      if (isSubAgent) {
        add(
          mapOf(
            PromptSectionType.SYSTEM_INSTRUCTIONS to
              PromptSectionOp.Append(
                PromptSectionType.SYSTEM_INSTRUCTIONS,
                """## Sub Agent Handling
* You are a sub-agent running a task requested from another agent. You **MUST** complete the task and return a result.
* **Exiting the sub-agent**:  You **MUST** use the 'hand_off' tool to return the result. Failure to do so will result in a FAILURE with the parent agent NOT RECEIVING the result of this agent.""",
              )
          )
        )
      }

      if (agentConfiguration.enablePlanningMode) {
        val artifactsDirectoryPath =
          ArtifactDirectory.getArtifactDirectoryPath(project, trajectory.id)
        // With plan mode NONE, an error is logged and an empty string is used. The join then still
        // puts "\n\n\n\n" between the two artifact prompts.
        val workflowPrompt =
          when (StudioBotFlags.getInstance().studioBotPlanMode()) {
            StudioBotFlags.StudioBotPlanMode.GUIDED_MODE -> GUIDED_PLANNING_MODE_SYSTEM_PROMPT
            StudioBotFlags.StudioBotPlanMode.NONE -> {
              Logger.getInstance(List::class.java)
                .error("Planning mode enabled with planMode.NONE")
              ""
            }
          }
        val fullPrompt =
          listOf(
              artifactsSystemPrompt(artifactsDirectoryPath),
              workflowPrompt,
              planningModeArtifactsSystemPrompt(artifactsDirectoryPath),
            )
            .joinToString("\n\n")

        add(
          mapOf(
            PromptSectionType.SYSTEM_INSTRUCTIONS to
              PromptSectionOp.Append(PromptSectionType.SYSTEM_INSTRUCTIONS, fullPrompt)
          )
        )
      }
    }

    // Get model-invocable skills
    dispatch(ConversationEvent.SkillLoadingStarted(trajectory.id))
    // The same skill list feeds the prompt text, the finished event and the check for skills in
    // the deprecated folder below.
    val skills = agentEnvironment.skillRegistry.getModelInvocableSkills()
    val skillsAsString = skills.toText()
    dispatch(ConversationEvent.SkillLoadingFinished(trajectory.id, skills))

    val projectStructureContexts =
      agentEnvironment.projectStructureContextProviders.mapNotNull { provider ->
        provider.getProjectStructureContext(project)
      }

    // Blank structure strings are dropped before joining, and an empty result becomes null instead
    // of "". For example, ["a", "", "b"] gives "a\n\nb", and [""] gives null.
    val projectStructureAsString =
      projectStructureContexts
        .map { it.structureInfo }
        .filter { it.isNotEmpty() }
        .joinToString("\n\n")
        .ifEmpty { null }

    // This only collects non-empty system instructions from contexts that have them, with the same
    // null-on-empty rule as the structure string.
    val systemInstructions =
      projectStructureContexts
        .mapNotNull { it.systemInstructions }
        .filter { it.isNotEmpty() }
        .joinToString("\n\n")
        .ifEmpty { null }

    // A tool reference that getToolSet cannot resolve is skipped rather than failing the whole
    // prompt build.
    val availableTools =
      resolveTools(agentConfiguration).mapNotNull { ref ->
        getToolSet(
          agentEnvironment.toolsProviders,
          project,
          ref,
        )
      }

    val systemPrompt =
      promptBuilder.buildPrompt(
        userPromptSectionOps = userSectionOp,
        agentPromptSectionOps = agentSectionOp,
        projectStructureAsString = projectStructureAsString,
        systemInstructions = systemInstructions,
        skillsAsString = skillsAsString,
        persistentMemoryAsString = null,
        toolSets = availableTools,
      )

    // The system step is added before the function step, so the prompt always precedes the tool
    // declarations in the trajectory.
    trajectory.addStep(SystemStepImpl(trajectory.newStepId(), systemPrompt))

    // The function step is only added when the processor loaded at least one tool.
    if (toolCallProcessor.toolList.isNotEmpty()) {
      trajectory.addStep(
        FunctionStepImpl(trajectory.newStepId(), toolCallProcessor.toolList.toPromptFunctions())
      )
    }

    // Skills with a null source are not matched, so only skills known to come from the DOT_SKILLS
    // folder produce the warning.
    val skillsInOldLoc = skills.filter { it.source?.folder == SkillFolder.DOT_SKILLS }
    if (skillsInOldLoc.isNotEmpty()) {
      trajectory.addStep(
        UserLogStepImpl(
          trajectory.newStepId(),
          """
          The following skills were found in a '${SkillFolder.DOT_SKILLS.path}' folder: ${skillsInOldLoc.joinToString(", ") { it.frontmatter.name }}

          Discovery of skills in this folder ('${SkillFolder.DOT_SKILLS.path}') is deprecated and will stop working in a future version of Android Studio.
          Move them to '${SkillFolder.DOT_ANDROID_STUDIO_SKILLS.path}' or '${SkillFolder.DOT_AGENTS_SKILLS.path}'.
          """
            .trimIndent(),
          severity = Severity.WARNING,
        )
      )
    }
  }

  /**
   * This delegates entirely to the trajectory and returns whatever its clear returns.
   */
  open suspend fun clear() = trajectory.clear()

  /** Performs a rollback of this conversation, optionally removing the last user query. */
  open suspend fun rollback(removeLastUserQuery: Boolean) {
    trajectory.rollback(removeLastUserQuery)
  }

  /** Inserts the AGENTS.md and module context for the referenced files. */
  protected suspend fun setupDynamicContext(referenceFiles: List<VirtualFile>) {
    // AGENTS.md context is inserted first, so its step lands ahead of the module context step when
    // both are added.
    insertAgentsMdContext(referenceFiles)
    insertModuleContext(referenceFiles)
  }

  private suspend fun insertModuleContext(referenceFiles: List<VirtualFile>) {
    // Step ids are handed over as a lambda, so an id is only taken when the discoverer builds a
    // step. A null result adds nothing.
    val moduleContext = moduleDynamicDiscoverer.discoverAndGetContextStep(referenceFiles) {
      trajectory.newStepId()
    }
    if (moduleContext != null) trajectory.addStep(moduleContext)
  }

  private suspend fun insertAgentsMdContext(referenceFiles: List<VirtualFile>) {
    // Keys are turned into strings so they can be compared with sent paths. If two providers
    // return the same key, associate keeps the last value.
    val aMdFiles =
      agentEnvironment.agentsMdFileProviders
        .flatMap { it.getAgentsMdFiles(project, referenceFiles).entries }
        .associate { it.key.toString() to it.value }
    val sentAgentsMds = agentsMdDynamicDiscoverer.getSentAgentsMdFiles()
    // A file is fresh only if its normalized path equals none of the paths already sent, which
    // keeps the same AGENTS.md from being injected twice.
    val freshAgentsMdFiles = aMdFiles.filterKeys { key ->
      sentAgentsMds.all { it != AgentDocumentTracker.normalizePath(key) }
    }
    // When every file has already been sent, no step is added and the sent list stays unchanged.
    if (freshAgentsMdFiles.isEmpty()) return

    val agentMdContent =
      AgentsMdDynamicDiscoverer.agentFileListToString(freshAgentsMdFiles.entries.map { it.toPair() })
    val newPaths = freshAgentsMdFiles.keys
    trajectory.addStep(
      AgentsMdContextStepImpl(trajectory.newStepId(), agentMdContent, newPaths)
    )
    // The new paths are recorded after the step is added, so later calls with the same files
    // filter them out.
    agentsMdDynamicDiscoverer.setAgentsMdListFromUserQuery(newPaths)
  }
}
