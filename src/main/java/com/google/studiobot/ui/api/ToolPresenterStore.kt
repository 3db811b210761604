package com.google.studiobot.ui.api

import com.google.studiobot.agentsdk.trajectory.ToolCallStep

/** How the timeline presents tool calls: by default the tool's name, its arguments and its response. */
open class ToolPresenterStore {
  open fun title(step: ToolCallStep): String =
    step.toolName + step.args.entries.joinToString(", ", "(", ")") { (key, value) -> "$key=$value" }

  open fun details(step: ToolCallStep): String? = step.response.message
}
