package com.google.studiobot.datamodel.models

import com.google.studiobot.datamodel.data.Blob
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** A language model: streams the reply to a request as a flow of partial responses. */
interface ModelApi {
  val config: ModelConfig
  val quotaState: ModelQuotaState?
    get() = null

  fun streamGenerateContent(modelRequest: ModelRequest): Flow<ModelResponse>
}

/** Names a model within the provider that serves it. */
data class ModelConfig(val providerId: String, val name: String, val displayName: String = name, val inputTokenLimit: Int = 1_048_576)

/** How much of its quota a model has left. */
data class ModelQuotaState(val isExhausted: Boolean = false)

data class ModelRequest(
  val instruction: String?,
  val toolDeclarations: List<ToolFunction>,
  val messages: List<ChatMessage>,
  val generationConfig: GenerationConfig = GenerationConfig(),
)

/** A function (tool) the model may call: its name, description and JSON schema of parameters. */
@Serializable
data class ToolFunction(val name: String, val description: String, val parameters: JsonObject)

/** A call of a [ToolFunction] that the model asks for. */
data class FunctionCall(val id: String, val name: String, val args: JsonObject)

sealed interface ChatMessage

data class UserChatMessage(val text: String, val attachments: List<Blob> = emptyList()) : ChatMessage

data class ModelChatMessage(
  val text: String?,
  val functionCalls: List<FunctionCall>,
  val thought: String?,
  val usage: ModelUsageStats?,
) : ChatMessage

/** The result of a [FunctionCall], sent back to the model. */
data class FunctionResponseMessage(val callId: String, val name: String, val response: String) : ChatMessage

/** One part of a streamed reply. */
data class ModelResponse(
  val deltaText: String? = null,
  val functionCalls: List<FunctionCall> = emptyList(),
  val thought: String? = null,
  val usage: ModelUsageStats? = null,
)

@Serializable
data class ModelUsageStats(
  val promptTokens: Long,
  val responseTokens: Long,
  val thoughtTokens: Long,
  val totalTokens: Long,
  val cachedTokens: Long,
)

/** Whether the model shows its thoughts, and how hard it thinks. */
data class ThinkingConfig(val includeThoughts: Boolean = true, val thinkingLevel: String? = null)

/** What a request is for, so that the service can pick its handling. */
enum class UseCase {
  CHAT,
  NEXT_EDIT_PREDICTION,
}

data class GenerationConfig(
  val responseLogprobs: Boolean = false,
  val thinkingConfig: ThinkingConfig? = null,
  val temperature: Float? = null,
  val maxOutputTokens: Int? = null,
  val useCase: UseCase? = null,
) {
  companion object {
    /** Agents ask for the model's thoughts so that they show in the timeline. */
    fun defaultForAgent() = GenerationConfig(thinkingConfig = ThinkingConfig(includeThoughts = true))
  }
}
