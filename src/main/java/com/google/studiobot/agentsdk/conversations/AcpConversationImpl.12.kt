package com.google.studiobot.agentsdk.conversations

import com.android.studio.ml.bot.StudioBotFlags
import com.google.studiobot.agentsdk.agents.resolveTools
import com.google.studiobot.agentsdk.conversations.planning.ArtifactDirectory
import com.google.studiobot.agentsdk.conversations.planning.prompts.artifactsSystemPrompt
import com.google.studiobot.agentsdk.conversations.planning.prompts.planningModeArtifactsSystemPrompt
import com.google.studiobot.agentsdk.harness.TrajectoryConverter
import com.google.studiobot.agentsdk.harness.TrajectoryConverterOptions
import com.google.studiobot.agentsdk.planning.GUIDED_PLANNING_MODE_SYSTEM_PROMPT
import com.google.studiobot.agentsdk.prompt.PromptSectionOp
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import com.google.studiobot.agentsdk.prompt.SystemPromptBuilder
import com.google.studiobot.agentsdk.prompt.buildPrompt
import com.google.studiobot.agentsdk.tools.getToolSet
import com.google.studiobot.agentsdk.trajectory.ContextStep
import com.google.studiobot.agentsdk.trajectory.DefaultTrajectory
import com.google.studiobot.agentsdk.trajectory.Severity
import com.google.studiobot.agentsdk.trajectory.Step
import com.google.studiobot.agentsdk.trajectory.UserLogStepImpl
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.datamodel.skills.SkillFolder
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project

class AcpConversationImpl(
  private val project: Project,
  private var isSubAgent: Boolean,
  private val agentEnvironment: AgentEnvironment,
  private val trajectory: DefaultTrajectory,
) : ManagedConversation, AcpConversation, Disposable {

  private fun getFormattedUserInputWithContext(
    turnSteps: List<Step>,
    extraPromptSections: Map<PromptSectionType, String>,
  ): String {
    // last() throws NoSuchElementException if the turn has no UserQueryStep; when there are
    // several, the latest one is used.
    val userQuery = turnSteps.filterIsInstance<UserQueryStep>().last()
    val options = TrajectoryConverterOptions.create(project, trajectory)
    // Any extra sections become one rendered prompt, placed ahead of the text of every ContextStep
    // in the turn, in step order.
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
        // Each Append on SYSTEM_INSTRUCTIONS sits in its own map because one map holds only one op
        // per key; sharing a map would keep only one of the appends.
        add(agentConfiguration.promptSectionOperations)
        // isSubAgent is read each time the prompt is built, so its current value applies.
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
              // With planning enabled but mode NONE, an error is logged and the workflow part is
              // empty; the artifact prompts are still appended.
              StudioBotFlags.StudioBotPlanMode.NONE -> {
                logger<List<PromptSectionOp>>().error("Planning mode enabled with planMode.NONE")
                ""
              }
            }
          // The parts are always joined in this order (artifacts, workflow, planning artifacts),
          // separated by blank lines.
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
    // Started and Finished bracket skill loading; if getModelInvocableSkills throws, Finished is
    // never dispatched.
    dispatch(ConversationEvent.SkillLoadingStarted(trajectory.id))
    val skills = agentEnvironment.skillRegistry.getModelInvocableSkills()
    val skillContent = skills.toText()
    dispatch(ConversationEvent.SkillLoadingFinished(trajectory.id, skills))
    val structureInfo =
      agentEnvironment.projectStructureContextProviders
        .mapNotNull { it.getProjectStructureContext(project) }
    // Providers returning null or empty text add nothing; with none left the section is null, not
    // an empty string.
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
      resolveTools(agentConfiguration).mapNotNull { getToolSet(agentEnvironment.toolsProviders, project, it) }
    val result =
      builder.buildPromptSections(
        operations = userOps,
        agentConfigOperations = agentOps,
        projectStructureContents = structure,
        systemContextSection = systemContextSection,
        skillsContents = skillContent,
        null,
        tools = toolSets,
      )
    // Warn about skills found in the deprecated skills folder
    val dotSkillsSkills = skills.filter { it.source?.folder == SkillFolder.DOT_SKILLS }
    if (dotSkillsSkills.isNotEmpty()) {
      // The warning step is added every time the system prompt is built, after the sections are
      // computed.
      trajectory.addStep(
        UserLogStepImpl(
          trajectory.newStepId(),
          """
          The following skills were found in a '${SkillFolder.DOT_SKILLS.path}' folder: ${dotSkillsSkills.joinToString(", ") { it.name }}

          Discovery of skills in this folder ($dotSkillsSkills) is deprecated and will stop working in a future version of Android Studio.
          Move them to '${SkillFolder.DOT_ANDROID_STUDIO_SKILLS.path}' or '${SkillFolder.DOT_AGENTS_SKILLS.path}'.
          """
            .trimIndent(),
          Severity.WARNING,
        )
      )
    }
    return result
  }

}
