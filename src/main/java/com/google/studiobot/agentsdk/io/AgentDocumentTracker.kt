package com.google.studiobot.agentsdk.io

import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import java.util.concurrent.ConcurrentHashMap

/** The documents an agent has read or written, with the checksum of the content it saw. */
interface AgentDocumentTracker {
  val allChecksums: Map<String, String>

  fun record(path: String, content: String)

  fun getChecksum(path: String): String? = allChecksums[normalizePath(path)]

  fun setChecksum(path: String, checksum: String)

  companion object {
    fun calculateChecksum(content: String): String = content.hashCode().toUInt().toString(16)

    /** A path in the one form the tracker keys by: forward slashes, no trailing slash. */
    fun normalizePath(path: String): String = path.replace('\\', '/').trimEnd('/')
  }
}

class AgentDocumentTrackerImpl : AgentDocumentTracker {
  override val allChecksums = ConcurrentHashMap<String, String>()

  override fun record(path: String, content: String) {
    setChecksum(path, AgentDocumentTracker.calculateChecksum(content))
  }

  override fun setChecksum(path: String, checksum: String) {
    allChecksums[AgentDocumentTracker.normalizePath(path)] = checksum
  }
}

/** The response of an edit refused because the file changed since the agent last read it. */
fun Response.Companion.fileModifiedBySomeoneElse(path: String): Response =
  Response.error("The file $path was modified since you last read it; read it again before you edit it.", ToolExecutionStatus.ERROR_OCCURRED)
