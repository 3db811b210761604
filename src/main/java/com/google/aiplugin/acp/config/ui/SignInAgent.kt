/*
 * Runs one sign-in attempt for an agent and reports its progress and outcome through Compose state
 * holders. It sets the signing-in flag and clears the result and error first; the finally block
 * always clears the flag. A pre-flight check may hand off to the env editor when the chosen method
 * needs a secret and no credential exists. Otherwise it authenticates, re-probes the auth methods
 * to refresh the panel's list, and builds a success message from the matched method's name. Any
 * failure other than cancellation becomes an error message.
 */
package com.google.aiplugin.acp.config.ui

import androidx.compose.runtime.MutableState
import com.agentclientprotocol.model.AuthMethod
import com.google.aiplugin.acp.AcpHostBundle
import com.google.aiplugin.acp.config.AcpAgentConfig
import com.google.aiplugin.acp.config.AcpRegistryEntry
import com.google.aiplugin.acp.config.AcpSecretResolver
import com.google.aiplugin.acp.config.AcpSecretService
import com.google.aiplugin.acp.config.getSuggestedEnvVars
import com.google.aiplugin.acp.config.isSecretEnvVar
import com.google.studiobot.agentsdk.acp.AcpProcessManager
import com.google.studiobot.agentsdk.acp.dialect.AcpDialect
import java.util.concurrent.CancellationException

internal suspend fun signInAgent(
  agent: AcpRegistryEntry,
  selectedMethod: AuthMethod?,
  agentConfig: AcpAgentConfig,
  onEditEnv: (() -> Unit)?,
  processManager: AcpProcessManager,
  selectedMethodId: String,
  dialect: AcpDialect,
  isSigningIn: MutableState<Boolean>,
  signInResult: MutableState<String?>,
  isSignInError: MutableState<Boolean>,
  availableAuthMethods: MutableState<List<AuthMethod>>,
) {
  isSigningIn.value = true
  signInResult.value = null
  isSignInError.value = false
  try {
    // Pre-flight: if this agent needs a secret AND no credentials are available → edit env instead
    val suggestedVars = getSuggestedEnvVars(agent.id)
    val needsAuth = selectedMethod != null && dialect.needsSecret(selectedMethod)
    val hasRequiredSecrets = suggestedVars.any { envVar ->
      // Check env (manual config)
      val fromEnv = agentConfig.env[envVar]
      // A vault reference is not counted here; such a var passes only if the secret service holds
      // a secret for this agent id and var name.
      if (fromEnv != null && fromEnv.isNotBlank() && !AcpSecretResolver.isVaultRef(fromEnv)) {
        true // raw value in env — good enough
      } else {
        val hasSecret = AcpSecretService.getInstance().hasSecret(agent.id, envVar)
        hasSecret
      }
    }
    // Also check any other secret vars in env
    val hasExtraSecrets = agentConfig.env.any { (key, value) ->
      key.isSecretEnvVar() &&
        ((value.isNotBlank() && !AcpSecretResolver.isVaultRef(value)) ||
          AcpSecretService.getInstance().hasSecret(agent.id, key))
    }

        if (needsAuth && !hasRequiredSecrets && !hasExtraSecrets && onEditEnv != null) {
          // Missing credentials — go straight to edit screen instead of a doomed auth call
          onEditEnv()
          return
        }

    processManager.authenticateAgent(agent.id, selectedMethodId, agentConfig)
    // Probe auth methods for the sign-in panel.
    val probed = processManager.getAuthMethods(agent.id, agentConfig)
    if (probed.isNotEmpty()) availableAuthMethods.value = dialect.authMethods(probed)
    // The lookup order is the fresh probe, then the state list (which keeps its old value when the
    // probe is empty), then the caller's selection.
    val method = probed.find { it.id.value == selectedMethodId }
      ?: availableAuthMethods.value.find { it.id.value == selectedMethodId }
      ?: selectedMethod
    val name = method?.name.orEmpty()
    signInResult.value = if (name.isNotEmpty()) {
      AcpHostBundle.message("acp.auth.signedin.with", name)
    } else {
      AcpHostBundle.message("acp.auth.signedin")
    }
  } catch (e: CancellationException) {
    // Rethrown so that cancelling the coroutine is not reported as a failed sign-in.
    throw e
  } catch (e: Exception) {
    LOG.warn("Authentication failed for ${agent.id}", e)
    signInResult.value = e.message ?: AcpHostBundle.message("acp.auth.failed.generic")
    isSignInError.value = true
  } finally {
    isSigningIn.value = false
  }
}
