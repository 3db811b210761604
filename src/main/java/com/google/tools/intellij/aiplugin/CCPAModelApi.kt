package com.google.tools.intellij.aiplugin

import androidx.compose.runtime.internal.StabilityInferred
import com.android.studio.ml.Status
import com.android.studio.ml.StatusRuntimeException
import com.google.api.client.googleapis.json.GoogleJsonResponseException
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.datamodel.models.ModelConfig
import com.google.studiobot.datamodel.models.ModelQuotaState
import com.google.studiobot.datamodel.models.ModelRequest
import com.google.studiobot.datamodel.models.ModelResponse
import com.google.tools.intellij.aiplugin.analytics.TrackingEvent
import com.google.tools.intellij.aiplugin.util.HttpCodeToGrpcStatusMapper
import java.io.IOException
import java.net.SocketTimeoutException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow

@StabilityInferred(parameters = 0)
class CCPAModelApi(override val config: ModelConfig, override val quotaState: ModelQuotaState? = null) : ModelApi {

  override fun streamGenerateContent(modelRequest: ModelRequest): Flow<ModelResponse> {
    return flow {
      // The whole response is awaited before emitting, so collectors get exactly one item.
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
   * SocketTimeoutException is matched before IOException, its supertype, so timeouts map to
   * DEADLINE_EXCEEDED rather than UNAVAILABLE. An existing StatusRuntimeException passes through
   * unwrapped.
   */
  private fun Throwable.toStatusRuntimeException(): StatusRuntimeException {
    return when (this) {
      is StatusRuntimeException -> this
      is GoogleJsonResponseException -> {
        var traceId = this.headers?.let { TrackingEvent.getTraceId(it) }

        // The status comes from the HTTP code alone, not from the error details.
        val status = HttpCodeToGrpcStatusMapper.map(this.statusCode)

        // Extract detailed error information from the error details
        val errorDetails = this.details?.details?.firstOrNull()?.let { errorDetail ->
          val domain = errorDetail["domain"]?.toString()
          val reason = errorDetail["reason"]?.toString()
          // Only the first detail is read. For example, domain "d" and reason "r" give "d/r", and
          // reason alone gives "r".
          when {
            !domain.isNullOrBlank() && !reason.isNullOrBlank() -> "$domain/$reason"
            !domain.isNullOrBlank() -> domain
            !reason.isNullOrBlank() -> reason
            else -> ""
          }
        } ?: ""

        // Append trace ID and additional information
        val message = when {
          // Error details win over the permission-denied text, so a PERMISSION_DENIED response
          // with a domain or reason shows those instead.
          errorDetails.isNotBlank() -> "$errorDetails, \ntrace id: $traceId"
          status == Status.PERMISSION_DENIED -> SmlIjBundle.message(
            "aiplugin.error.permission.denied.text"
          )

          else -> "trace id: $traceId"
        }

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
