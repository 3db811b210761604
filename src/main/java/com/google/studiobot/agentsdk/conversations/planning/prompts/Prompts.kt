package com.google.studiobot.agentsdk.conversations.planning.prompts

import com.google.studiobot.agentsdk.conversations.planning.Artifact
import java.nio.file.Path

/** Where the agent keeps the artifacts of this conversation. */
fun artifactsSystemPrompt(artifactDirectory: Path): String =
  "## Artifacts\nStore every artifact of this session in '$artifactDirectory', named with the '.artifact.md' suffix."

/** Which artifacts planning mode asks for. */
fun planningModeArtifactsSystemPrompt(artifactDirectory: Path): String =
  "Write the implementation plan to '${artifactDirectory.resolve(Artifact.IMPLEMENTATION_PLAN.fileName)}', " +
    "the task list to '${artifactDirectory.resolve(Artifact.TASK_LIST.fileName)}' and the walkthrough to " +
    "'${artifactDirectory.resolve(Artifact.WALKTHROUGH.fileName)}'."
