package com.google.studiobot.agentsdk.conversations

import com.android.studio.ml.bot.StudioBotFlags
import com.google.studiobot.agentsdk.agents.resolveTools
import com.google.studiobot.agentsdk.conversations.planning.ArtifactDirectory
import com.google.studiobot.agentsdk.conversations.planning.prompts.artifactsSystemPrompt
import com.google.studiobot.agentsdk.conversations.planning.prompts.planningModeArtifactsSystemPrompt
import com.google.studiobot.agentsdk.planning.GUIDED_PLANNING_MODE_SYSTEM_PROMPT
import com.google.studiobot.agentsdk.prompt.PromptSectionOp
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import com.google.studiobot.agentsdk.prompt.SystemPromptBuilder
import com.google.studiobot.agentsdk.tools.getToolSet
import com.google.studiobot.agentsdk.trajectory.DefaultTrajectory
import com.google.studiobot.agentsdk.trajectory.Severity
import com.google.studiobot.agentsdk.trajectory.UserLogStepImpl
import com.google.studiobot.datamodel.skills.SkillFolder
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project

/**
 * isSubAgent is read only while the delegate is being initialized, so changing it afterwards does
 * not affect the prompt.
 */
public class DefaultConversation(
  private val project: Project,
  private val agentEnvironment: AgentEnvironment,
  public override val trajectory: DefaultTrajectory,
  private val delegate: ConversationDelegate,
  internal var isSubAgent: Boolean = false,
) : ManagedConversation {

  // Collects prompt sections, project context, tools and skills, hands them to the delegate,
  // and reports skills found in a deprecated folder.
  private suspend fun initializeDelegate() {
    // Returns early once the delegate reports itself initialized, so a later call never rebuilds
    // prompts or tools, even if isSubAgent or the configuration has changed since.
    if (delegate.state.value.isInitialized) return

    val currentEditorFile = agentEnvironment.getCurrentEditorFile()
    val promptBuilder = SystemPromptBuilder(agentEnvironment.defaultPromptSections)

    val userPromptOps =
      agentEnvironment.userPromptSectionProviders.flatMap {
        it.getUserPromptSections(project, currentEditorFile)
      }

    // Operations are listed in this order: configuration, then sub-agent, then planning.
    val agentPromptOps = buildList {
      add(getAgentConfiguration().promptSectionOperations)
      if (isSubAgent) {
        add(
          mapOf(
            PromptSectionType.SYSTEM_INSTRUCTIONS to
              PromptSectionOp.Append(
                PromptSectionType.SYSTEM_INSTRUCTIONS,
                """
              ## Sub Agent Handling
              * You are a sub-agent running a task requested from another agent. You **MUST** complete the task and return a result.
              * **Exiting the sub-agent**:  You **MUST** use the 'hand_off' tool to return the result. Failure to do so will result in a FAILURE with the parent agent NOT RECEIVING the result of this agent.
            """
                  .trimIndent(),
              ),
          )
        )
      }
      if (getAgentConfiguration().enablePlanningMode) {
        val artifactDirectory = ArtifactDirectory.getArtifactDirectoryPath(project, trajectory.id)
        val guidedPlanningModePrompt: String =
          when (StudioBotFlags.getInstance().studioBotPlanMode()) {
            StudioBotFlags.StudioBotPlanMode.GUIDED_MODE -> GUIDED_PLANNING_MODE_SYSTEM_PROMPT
            // The NONE branch logs an error and still joins an empty string, so the result keeps
            // both separators: "A\n\n\n\nC" rather than "A\n\nC".
            StudioBotFlags.StudioBotPlanMode.NONE -> {
              Logger.getInstance(List::class.java)
                .error("Planning mode enabled with planMode.NONE")
              ""
            }
          }
        add(
          listOf(
              artifactsSystemPrompt(artifactDirectory),
              guidedPlanningModePrompt,
              planningModeArtifactsSystemPrompt(artifactDirectory),
            )
            .joinToString(separator = "\n\n")
            .let {
              mapOf(
                PromptSectionType.SYSTEM_INSTRUCTIONS to
                  PromptSectionOp.Append(PromptSectionType.SYSTEM_INSTRUCTIONS, it)
              )
            }
        )
      }
    }

    // The list passed in SkillLoadingFinished is the same list rendered into the prompt.
    dispatch(ConversationEvent.SkillLoadingStarted(trajectoryId = trajectory.id))
    val skillRegistry = agentEnvironment.skillRegistry
    val skills = skillRegistry.getModelInvocableSkills()
    val skillContent = skills.toText()
    dispatch(
      ConversationEvent.SkillLoadingFinished(trajectoryId = trajectory.id, skills = skills)
    )

    val projectStructureContexts =
      agentEnvironment.projectStructureContextProviders.mapNotNull {
        it.getProjectStructureContext(project)
      }
    // Blank structure infos are dropped before joining, and an all-blank result becomes null
    // instead of "". For example, "A", "" and "B" give "A\n\nB".
    val projectStructureContentRaw =
      projectStructureContexts
        .mapNotNull { it.structureInfo.takeIf { info -> info.isNotEmpty() } }
        .joinToString("\n\n")
        .takeIf { it.isNotEmpty() }
    // Contexts whose instructions are null or empty add nothing; if none remain, the builder
    // receives null.
    val systemInstructionsContentRaw =
      projectStructureContexts
        .mapNotNull { ctx -> ctx.systemInstructions?.takeIf { it.isNotEmpty() } }
        .joinToString("\n\n")
        .takeIf { it.isNotEmpty() }

    // Tools for which getToolSet returns null are dropped without notice.
    val agentToolsList =
      getAgentConfiguration()
        .resolveTools()
        .mapNotNull { getToolSet(agentEnvironment.toolsProviders, project, it) }

    val promptSections =
      promptBuilder.buildPromptSections(
        userPrompts = userPromptOps,
        agentPrompts = agentPromptOps,
        projectStructureContext = projectStructureContentRaw,
        userSystemInstructions = systemInstructionsContentRaw,
        skillInstructions = skillContent,
        modelInstructions = null,
        agentTools = agentToolsList,
      )

    // The deprecation warning below is added only after initialize returns, so it is never logged
    // if initialization throws.
    delegate.initialize(promptSections, getToolCallProcessor().getToolList().toPromptFunctions())

    // Skills with a null source never match, so they are never reported here.
    val skillsInOldLoc = skills.filter { it.source?.folder == SkillFolder.DOT_SKILLS }
    if (skillsInOldLoc.isNotEmpty()) {
      trajectory.addStep(
        UserLogStepImpl(
          id = trajectory.newStepId(),
          text =
            """
          The following skills were found in a '${SkillFolder.DOT_SKILLS.path}' folder: ${skillsInOldLoc.joinToString(", ") { "${it.name} (${it.path})" }}

          Discovery of skills in this folder (${skillsInOldLoc}) is deprecated and will stop working in a future version of Android Studio.
          Move them to '${SkillFolder.DOT_ANDROID_STUDIO_SKILLS.path}' or '${SkillFolder.DOT_AGENTS_SKILLS.path}'.
          """
              .trimIndent(),
          severity = Severity.WARNING,
        )
      )
    }
  }
}
