package com.google.studiobot.agentsdk.harness

import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.intellij.openapi.project.Project

/** How a trajectory is put into words for an agent: paths are shown relative to [projectBasePath]. */
class TrajectoryConverterOptions(val projectBasePath: String?) {
  companion object {
    fun create(project: Project, trajectory: Trajectory): TrajectoryConverterOptions = TrajectoryConverterOptions(project.basePath)
  }
}

/** Puts a turn of a trajectory into the text an agent that keeps its own history is sent. */
object TrajectoryConverter {
  /** The [contexts] first, then the user's text, then what the query references. */
  fun getFormattedUserInputWithContext(userQuery: UserQueryStep, contexts: List<String>, options: TrajectoryConverterOptions): String {
    val base = options.projectBasePath?.trimEnd('/')?.plus("/")
    val references = userQuery.payloads.map { payload -> payload.promptString.let { if (base != null) it.removePrefix(base) else it } }
    return buildList {
      addAll(contexts.filter { it.isNotBlank() })
      add(userQuery.text)
      if (references.isNotEmpty()) add("Context:\n" + references.joinToString("\n"))
    }.joinToString("\n\n")
  }
}
