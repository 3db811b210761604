package com.android.studio.ml

/** The status codes that model back ends report, as gRPC names them. */
enum class Status {
  OK,
  CANCELLED,
  UNKNOWN,
  INVALID_ARGUMENT,
  DEADLINE_EXCEEDED,
  NOT_FOUND,
  ALREADY_EXISTS,
  PERMISSION_DENIED,
  RESOURCE_EXHAUSTED,
  FAILED_PRECONDITION,
  ABORTED,
  OUT_OF_RANGE,
  UNIMPLEMENTED,
  INTERNAL,
  UNAVAILABLE,
  DATA_LOSS,
  UNAUTHENTICATED,
}

/** A failed model call, with its [status]. */
class StatusRuntimeException(val status: Status, message: String, cause: Throwable? = null) :
  RuntimeException("${status.name}: $message", cause)
