package com.google.studiobot.agentsdk.acp

import com.intellij.execution.process.KillableProcessHandler
import com.intellij.util.io.awaitExit

private class ProcessExitMonitor(
  private val processHandler: KillableProcessHandler,
  private val recentStderr: List<String>,
  private val agentId: String,
) {
  suspend operator fun invoke(): Unit {
    processHandler.process.awaitExit()
    if (!processHandler.process.isAlive) {
      // If exitValue fails, -1 is used so the exit error is still thrown.
      val exitCode = runCatching { processHandler.process.exitValue() }.getOrDefault(-1)
      // Locks the list while copying so concurrent appends can't break the join.
      val stderrOutput = synchronized(recentStderr) { recentStderr.joinToString("\n") }
      throw IllegalStateException(
        "Agent process '$agentId' exited prematurely with exit code $exitCode\n$stderrOutput"
      )
    }
  }
}
