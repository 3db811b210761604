package com.google.studiobot.agentsdk.planning

import com.google.studiobot.agentsdk.conversations.PlannerState
import kotlinx.coroutines.flow.StateFlow

/** The planning state of a conversation in planning mode. */
interface Planner {
  val state: StateFlow<PlannerState>

  fun reset()
}

/** How the agent works in guided planning mode. */
const val GUIDED_PLANNING_MODE_SYSTEM_PROMPT =
  """## Planning mode
Before you change anything, research the task and write an implementation plan for the user to review.
Wait until the user approves the plan, then carry it out step by step and keep the task list current.
When you are done, write a walkthrough of what you changed."""
