@file:JvmName("ConversationStepKt")

package com.google.tools.aiplugin.editor.changereview.harness

import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.tools.aiplugin.editor.changereview.agent.ReviewConversation
import com.google.tools.aiplugin.editor.changereview.agent.tools.ChangeReviewToolReceiver
import com.google.tools.aiplugin.editor.changereview.session.ReviewGenerationProgress

/**
 * Convenience builder for single-turn conversation steps (the common case).
 *
 * Add a new step by chaining a call to this. Each step gets a typed
 * [ConversationTurn] and runs in its own conversation. For multi-turn steps,
 * use [multiTurnConversationStep].
 */
fun <I, O> conversationStep(
  agentConfiguration: () -> AgentConfiguration,
  generationConfig: (() -> GenerationConfig)? = null,
  initialProgress: ReviewGenerationProgress? = null,
  onProgressUpdate: ((String) -> Unit)? = null,
  setAsActive: Boolean = false,
  dataReceiver: (I) -> ChangeReviewToolReceiver? = { null },
  prompt: suspend (I) -> String,
  check: (suspend (I, ReviewConversation) -> RetryResult)? = null,
  extractOutput: suspend (I, ReviewConversation) -> O,
  onComplete: (suspend (I, O) -> Unit)? = null,
): ConversationStep<I, O> = ConversationStep.singleTurn(
  agentConfiguration = agentConfiguration,
  generationConfig = generationConfig,
  setAsActive = setAsActive,
  turn = ConversationTurn(
    initialProgress = initialProgress,
    onProgressUpdate = onProgressUpdate,
    dataReceiver = dataReceiver,
    prompt = prompt,
    check = check,
    extractOutput = extractOutput,
    onComplete = onComplete,
  ),
)

/**
 * Multi-turn builder for steps that need more than one conversation turn.
 * Use this when a step runs an agent multiple times or embeds loop control
 * flow (retries, hint discovery, escalation) that doesn't fit the single-
 * turn [ConversationTurn] model.
 */
fun <I, O> multiTurnConversationStep(
  agentConfiguration: () -> AgentConfiguration,
  generationConfig: (() -> GenerationConfig)? = null,
  setAsActive: Boolean = false,
  execute: suspend (ctx: ConversationExecutionContext, conversation: ReviewConversation, input: I) -> O,
): ConversationStep<I, O> = ConversationStep(
  agentConfiguration = agentConfiguration,
  generationConfig = generationConfig,
  setAsActive = setAsActive,
  executeBlock = execute,
)
