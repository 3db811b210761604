package com.google.aiplugin.agents.localhistory

import com.intellij.history.ActivityId

/** The local-history activity the agent's edits are recorded under. */
val DEFAULT_GEMINI_ACTIVITY_ID = ActivityId("Gemini", "AgentEdit")
