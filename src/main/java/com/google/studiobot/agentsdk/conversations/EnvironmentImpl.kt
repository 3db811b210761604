package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.harness.ToolCallProcessorImpl
import com.google.studiobot.agentsdk.tools.InvocationContext
import com.google.studiobot.agentsdk.trajectory.ModelResponseStepImpl
import com.google.studiobot.agentsdk.trajectory.Severity
import com.google.studiobot.agentsdk.trajectory.TrajectoryImpl
import com.google.studiobot.agentsdk.trajectory.UserLogStepImpl
import com.google.studiobot.agentsdk.trajectory.UserQueryStepImpl
import com.intellij.openapi.project.Project

/** The [Environment] of a slash command run inside a conversation. */
class EnvironmentImpl(
  override val trajectory: TrajectoryImpl,
  val context: InvocationContext,
  val toolCallProcessor: ToolCallProcessorImpl,
  val runtimeEnvironment: AgentEnvironment,
) : Environment {
  override val project: Project
    get() = context.project

  /** The question as a query step; an INFO answer as the reply, any other as a log of its severity. */
  override fun emitQuestionAndAnswer(question: String, answer: String, severity: Severity) {
    trajectory.addStep(UserQueryStepImpl(trajectory.newStepId(), question))
    trajectory.addStep(
      if (severity == Severity.INFO) ModelResponseStepImpl(trajectory.newStepId(), text = answer)
      else UserLogStepImpl(trajectory.newStepId(), answer, severity)
    )
  }
}
