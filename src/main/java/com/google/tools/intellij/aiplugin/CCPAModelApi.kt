/*
 * Implements the model interface with one HTTP POST per request. The request becomes a JSON body
 * and is sent to the address in a system property. The JSON reply is turned back into a single
 * model response. The streaming entry point wraps this blocking call in a flow. Failures,
 * including HTTP error replies and network errors, become a StatusRuntimeException whose status
 * and message come from the failure's type and error details.
 */
package com.google.tools.intellij.aiplugin

import androidx.compose.runtime.internal.StabilityInferred
import com.android.studio.ml.Status
import com.android.studio.ml.StatusRuntimeException
import com.google.api.client.googleapis.json.GoogleJsonResponseException
import com.google.api.client.http.ByteArrayContent
import com.google.api.client.http.GenericUrl
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.gson.GsonFactory
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.datamodel.models.ModelConfig
import com.google.studiobot.datamodel.models.ModelQuotaState
import com.google.studiobot.datamodel.models.ModelRequest
import com.google.studiobot.datamodel.models.ModelResponse
import com.google.studiobot.datamodel.models.FunctionCall
import com.google.studiobot.datamodel.models.FunctionResponseMessage
import com.google.studiobot.datamodel.models.ModelChatMessage
import com.google.studiobot.datamodel.models.ModelUsageStats
import com.google.studiobot.datamodel.models.ToolFunction
import com.google.studiobot.datamodel.models.UserChatMessage
import com.google.tools.intellij.aiplugin.analytics.TrackingEvent
import com.google.tools.intellij.aiplugin.util.HttpCodeToGrpcStatusMapper
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.Base64
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

@StabilityInferred(parameters = 0)
class CCPAModelApi(override val config: ModelConfig, override val quotaState: ModelQuotaState? = null) : ModelApi {

  /**
   * No partial replies are streamed: the flow waits for the whole reply and emits it as its only
   * element, so a collector sees either one response or an error.
   */
  override fun streamGenerateContent(modelRequest: ModelRequest): Flow<ModelResponse> {
    return flow {
      emit(generateContent(modelRequest))
    }.catch { e ->
      // CitationBlockingException is rethrown unchanged
      when (e) {
        is CitationBlockingException -> throw e
        else -> throw e.toStatusRuntimeException()
      }
    }
  }

  /**
   * Sends the request to the model service at [ENDPOINT_PROPERTY]'s address and waits for the whole
   * reply. An HTTP error comes back as a [GoogleJsonResponseException].
   */
  private fun generateContent(modelRequest: ModelRequest): ModelResponse {
    // The property is read on every call. If it is unset, the IOException thrown here ends up as
    // an UNAVAILABLE status carrying this message.
    val endpoint = System.getProperty(ENDPOINT_PROPERTY) ?: throw IOException("No model service address is set ($ENDPOINT_PROPERTY)")
    val body = json.encodeToString(CCPARequest.serializer(), CCPARequest.from(config.name, modelRequest))
    // With throw-on-error turned off, execute also returns error replies. The check below then
    // builds the exception from the reply itself, so its JSON error details are kept for the
    // status mapping.
    val request =
      NetHttpTransport().createRequestFactory()
        .buildPostRequest(GenericUrl(endpoint), ByteArrayContent("application/json", body.toByteArray()))
        .setThrowExceptionOnExecuteError(false)
    val response = request.execute()
    if (!response.isSuccessStatusCode) throw GoogleJsonResponseException.from(GsonFactory.getDefaultInstance(), response)
    // ignoreUnknownKeys lets the reply carry fields this code does not model. A missing text,
    // calls or usage field falls back to the defaults in CCPAResponse.
    return json.decodeFromString(CCPAResponse.serializer(), response.parseAsString()).toModelResponse()
  }

  /** The request as the model service reads it. */
  @Serializable
  data class CCPARequest(val model: String, val instruction: String?, val messages: List<CCPAMessage>, val tools: List<ToolFunction>) {
    companion object {
      fun from(model: String, request: ModelRequest) =
        CCPARequest(
          model,
          request.instruction,
          request.messages.map {
            // Each message kind gets its own role string. User messages carry their attachments in
            // Base64, and model messages carry their function calls. Function replies carry the
            // function's name and the id of the call they answer.
            when (it) {
              is UserChatMessage -> CCPAMessage("user", it.text, attachments = it.attachments.map { a -> CCPAAttachment(a.mimeType, Base64.getEncoder().encodeToString(a.blobBytes())) })
              is ModelChatMessage -> CCPAMessage("model", it.text, calls = it.functionCalls.map { c -> CCPACall(c.id, c.name, c.args) })
              is FunctionResponseMessage -> CCPAMessage("function", it.response, it.name, it.callId)
            }
          },
          request.toolDeclarations,
        )
    }
  }

  @Serializable
  data class CCPAMessage(
    val role: String,
    val text: String?,
    val name: String? = null,
    val callId: String? = null,
    val calls: List<CCPACall> = emptyList(),
    val attachments: List<CCPAAttachment> = emptyList(),
  )

  /** An attachment of a user message (an image): its mime type and its bytes in Base64. */
  @Serializable data class CCPAAttachment(val mimeType: String, val data: String)

  @Serializable data class CCPACall(val id: String, val name: String, val args: JsonObject)

  /** The reply of the model service. */
  @Serializable
  data class CCPAResponse(val text: String? = null, val calls: List<CCPACall> = emptyList(), val usage: ModelUsageStats? = null) {
    fun toModelResponse() = ModelResponse(text, calls.map { FunctionCall(it.id, it.name, it.args) }, usage = usage)
  }

  companion object {
    /** The setting that names the model service's address. */
    const val ENDPOINT_PROPERTY = "ccpa.endpoint"
    private val json = Json { ignoreUnknownKeys = true }
  }

  private fun Throwable.toStatusRuntimeException(): StatusRuntimeException {
    // Branch order matters: SocketTimeoutException and GoogleJsonResponseException are both
    // IOExceptions, so they must be matched before the generic IOException branch. An exception
    // that already carries a status passes through unchanged.
    return when (this) {
      is StatusRuntimeException -> this
      is GoogleJsonResponseException -> {
        var traceId = this.headers?.let { TrackingEvent.getTraceId(it) }

        val status = HttpCodeToGrpcStatusMapper.map(this.statusCode)

        // Extract detailed error information from the error details
        val errorDetails = this.details?.details?.firstOrNull()?.let { errorDetail ->
          val domain = errorDetail["domain"]?.toString()
          val reason = errorDetail["reason"]?.toString()
          // Only the first error detail is used. For domain "x" and reason "y" this gives "x/y";
          // if only one of them is set, that one is used alone. With neither, or with no details
          // at all, the result is an empty string.
          when {
            !domain.isNullOrBlank() && !reason.isNullOrBlank() -> "$domain/$reason"
            !domain.isNullOrBlank() -> domain
            !reason.isNullOrBlank() -> reason
            else -> ""
          }
        } ?: ""

        // Append trace ID and additional information
        val message = when {
          errorDetails.isNotBlank() -> "$errorDetails, \ntrace id: $traceId"
          // A permission error without details gets the localized text instead of a trace id.
          status == Status.PERMISSION_DENIED -> SmlIjBundle.message(
            "aiplugin.error.permission.denied.text"
          )

          else -> "trace id: $traceId"
        }

        // The original exception is kept as the cause so its stack trace and HTTP reply stay
        // reachable.
        StatusRuntimeException(status, message, cause = this)
      }
      is SocketTimeoutException -> StatusRuntimeException(
        Status.DEADLINE_EXCEEDED,
        this.message ?: "Request timed out",
        cause = this
      )
      is IOException -> StatusRuntimeException(
        Status.UNAVAILABLE,
        this.message ?: "Network error",
        cause = this
      )
      else -> StatusRuntimeException(
        Status.UNKNOWN,
        this::class.simpleName ?: "unknown_exception",
        cause = this
      )
    }
  }
}
