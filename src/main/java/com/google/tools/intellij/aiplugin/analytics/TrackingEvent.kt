package com.google.tools.intellij.aiplugin.analytics

import com.google.api.client.http.HttpHeaders

object TrackingEvent {
  /** The trace id of a response: the part of its `X-Cloud-Trace-Context` header before the span. */
  fun getTraceId(headers: HttpHeaders): String? =
    (headers["x-cloud-trace-context"] as? List<*>)?.firstOrNull()?.toString()?.substringBefore('/')
      ?: headers.getFirstHeaderStringValue("x-cloud-trace-context")?.substringBefore('/')
}
