/*
 * Converts an HTTP status code to a gRPC Status; codes not listed fall back by range.
 */
package com.google.tools.intellij.aiplugin.util

import com.android.studio.ml.Status

/** Maps an HTTP status code to the gRPC status it stands for. */
object HttpCodeToGrpcStatusMapper {
  fun map(httpCode: Int): Status =
    when (httpCode) {
      in 200..299 -> Status.OK
      400 -> Status.INVALID_ARGUMENT
      401 -> Status.UNAUTHENTICATED
      403 -> Status.PERMISSION_DENIED
      404 -> Status.NOT_FOUND
      409 -> Status.ABORTED
      412 -> Status.FAILED_PRECONDITION
      429 -> Status.RESOURCE_EXHAUSTED
      499 -> Status.CANCELLED
      // These come before the 500..599 range below because when takes the first match: 503 gives
      // UNAVAILABLE, 502 gives INTERNAL.
      501 -> Status.UNIMPLEMENTED
      503 -> Status.UNAVAILABLE
      504 -> Status.DEADLINE_EXCEEDED
      in 500..599 -> Status.INTERNAL
      else -> Status.UNKNOWN
    }
}
