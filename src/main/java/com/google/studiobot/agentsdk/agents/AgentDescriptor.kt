package com.google.studiobot.agentsdk.agents

/** Describes the agent behind a conversation: the built-in agent or an external (ACP) one. */
data class AgentDescriptor(
  val id: String,
  val displayName: String,
  val description: String? = null,
  val systemPrompt: String? = null,
  val details: String? = null,
  val isRemote: Boolean = false,
)

/** The built-in agent, which runs through the IDE's own model rather than an ACP process. */
val NON_ACP_AGENT_DESCRIPTOR = AgentDescriptor(id = "studio-agent", displayName = "Agent")
