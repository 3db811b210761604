package com.google.studiobot.datamodel.agents

/** Per-query limits of an agent run. */
data class RunConfig(val maxTurns: Int = 50)
