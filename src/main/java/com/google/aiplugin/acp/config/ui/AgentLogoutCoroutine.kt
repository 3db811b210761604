/*
 * Logs an agent out on every undisposed project in the given list and reports the outcome through
 * three Compose states that a UI can observe. The signing-out flag is set first and always cleared
 * in the finally block.
 */
package com.google.aiplugin.acp.config.ui

import androidx.compose.runtime.MutableState

import com.google.aiplugin.acp.AcpHostBundle
import com.google.aiplugin.acp.config.AcpAgentConfig
import com.google.aiplugin.acp.config.AcpRegistryEntry
import com.google.studiobot.agentsdk.acp.AcpProcessManager
import com.intellij.openapi.project.Project

import java.util.concurrent.CancellationException

internal suspend fun logoutAgentCoroutine(
  allOpenProjects: List<Project>,
  agent: AcpRegistryEntry,
  agentConfig: AcpAgentConfig,
  processManager: AcpProcessManager,
  isSigningOut: MutableState<Boolean>,
  signInResult: MutableState<String?>,
  isSignInError: MutableState<Boolean>,
) {
  // Earlier results are cleared before work starts, so a stale message or error flag never shows
  // beside a new attempt.
  isSigningOut.value = true
  signInResult.value = null
  isSignInError.value = false

  try {
    try {
      var attempted = 0
      var failed = 0
      var lastFailure: Exception? = null
      for (proj in allOpenProjects) {
        // Disposed projects are skipped and not counted as attempted.
        if (!proj.isDisposed) {
          attempted++
          try {
            val pm = AcpProcessManager.getInstance(proj)
            pm.logoutAgent(agent.id, agentConfig)
          } catch (ce: CancellationException) {
            throw ce
          } catch (ex: Exception) {
            LOG.warn("Logout failed on project", ex)
            failed++
            lastFailure = ex
          }
        }
      }
      // Only total failure is raised: with 3 attempted and 2 failed, the user still sees signed
      // out. If nothing was attempted, failed is 0 and nothing is thrown.
      if (failed > 0 && failed == attempted) {
        throw lastFailure!!
      }
      // Without any open project, log out through the given manager instead.
      if (allOpenProjects.isEmpty()) {
        processManager.logoutAgent(agent.id, agentConfig)
      }
      signInResult.value = AcpHostBundle.message("acp.auth.signedout")
    } catch (ce: CancellationException) {
      throw ce
    } catch (ex: Exception) {
      LOG.warn("Logout failed for ${agent.id}", ex)
      // An exception without a message falls back to the generic failure text.
      signInResult.value = ex.message ?: AcpHostBundle.message("acp.auth.failed.generic")
      isSignInError.value = true
    }
  } finally {
    isSigningOut.value = false
  }
}
