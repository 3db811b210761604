package com.google.studiobot.agentsdk.io

import java.util.concurrent.ConcurrentHashMap

/** The documents an agent has read or written, with the checksum of the content it saw. */
interface AgentDocumentTracker {
  val allChecksums: Map<String, String>

  fun record(path: String, content: String)

  companion object {
    /** A path in the one form the tracker keys by: forward slashes, no trailing slash. */
    fun normalizePath(path: String): String = path.replace('\\', '/').trimEnd('/')
  }
}

class AgentDocumentTrackerImpl : AgentDocumentTracker {
  override val allChecksums = ConcurrentHashMap<String, String>()

  override fun record(path: String, content: String) {
    allChecksums[AgentDocumentTracker.normalizePath(path)] = content.hashCode().toUInt().toString(16)
  }
}
