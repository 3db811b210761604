package com.google.tools.aiplugin.editor.changereview.harness

import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.tools.aiplugin.editor.changereview.agent.ReviewConversation
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * A typed step in the skill pipeline.
 *
 * Each execution opens a new conversation, configures it for the context's model
 * and runs [executeBlock] in it. On cancellation the conversation is stopped.
 */
class ConversationStep<I, O>(
    /**
     * Lambda (not eager value); it is invoked at execute() time.
     */
    val agentConfiguration: () -> AgentConfiguration,
    val generationConfig: (() -> GenerationConfig)? = null,
    val setAsActive: Boolean = false,
    /**
     * Executes one or more ConversationTurns within a single conversation.
     * Use [singleTurn] for the 1:1 case.
     */
    private val executeBlock: suspend (ConversationExecutionContext, ReviewConversation, I) -> O,
) {
    suspend fun execute(context: ConversationExecutionContext, input: I): O {
        // The model is checked before any conversation is created, so a removed model fails the
        // step without opening one.
        if (ModelApiProvider.findModel(ModelId.getId(context.model.config)) == null) {
            throw IllegalStateException(
                "Agent model has been removed since Change Review started, please do not remove the model before Change Review finishes."
            )
        }
        // The configuration lambda is invoked on every execution, so each run gets a fresh
        // configuration.
        val conversation = ReviewConversation.create(context.project, agentConfiguration())
        if (setAsActive) context.setActiveConversation(conversation)
        // With no generationConfig supplied, the agent default is used.
        val genConfig = generationConfig?.invoke() ?: GenerationConfig.defaultForAgent()
        conversation.configureWith(ModelId.getId(context.model.config), RunConfig(), genConfig)
        try {
            return executeBlock(context, conversation, input)
        } catch (e: CancellationException) {
            // stop() runs under NonCancellable because the coroutine is already cancelled, and a
            // suspending call would otherwise throw before the conversation is stopped.
            withContext(NonCancellable) {
                conversation.stop()
            }
            // Rethrow so the cancellation still reaches the caller after cleanup.
            throw e
        }
    }

    companion object {
        /**
         * Wraps a single [ConversationTurn] as a [ConversationStep].
         */
        fun <I, O> singleTurn(
            agentConfiguration: () -> AgentConfiguration,
            generationConfig: (() -> GenerationConfig)? = null,
            setAsActive: Boolean = false,
            turn: ConversationTurn<I, O>,
        ): ConversationStep<I, O> =
            ConversationStep(agentConfiguration, generationConfig, setAsActive) { ctx, conv, input ->
                turn.execute(ctx, conv, input)
            }
    }
}
