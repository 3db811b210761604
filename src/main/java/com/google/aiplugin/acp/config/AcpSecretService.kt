package com.google.aiplugin.acp.config

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.Credentials
import com.intellij.credentialStore.generateServiceName
import com.intellij.ide.passwordSafe.PasswordSafe
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

/** Agents' secret env values, kept in the IDE's password safe; acp.json holds a vault reference (`vault:KEY`) in their place. */
@Service
class AcpSecretService {
    private fun attributes(agentId: String, key: String) = CredentialAttributes(generateServiceName("ACP agent $agentId", key))

    fun resolve(agentId: String, ref: String): String? =
        AcpSecretResolver.vaultKey(ref)?.let { PasswordSafe.instance.getPassword(attributes(agentId, it)) }

    fun hasSecret(agentId: String, key: String): Boolean = !PasswordSafe.instance.getPassword(attributes(agentId, key)).isNullOrEmpty()

    /** Stores [value] and returns the reference to write in its place. */
    fun store(agentId: String, key: String, value: String): String {
        PasswordSafe.instance.set(attributes(agentId, key), Credentials(key, value))
        return AcpSecretResolver.VAULT_PREFIX + key
    }

    fun delete(agentId: String, key: String) = PasswordSafe.instance.set(attributes(agentId, key), null)

    companion object {
        fun getInstance(): AcpSecretService = service()
    }
}

object AcpSecretResolver {
    const val VAULT_PREFIX = "vault:"

    fun isVaultRef(value: String): Boolean = value.startsWith(VAULT_PREFIX) && value.length > VAULT_PREFIX.length

    fun vaultKey(ref: String): String? = ref.takeIf { isVaultRef(it) }?.removePrefix(VAULT_PREFIX)

    /** The env with each vault reference replaced by its secret (an unresolvable one is left out). */
    fun resolveEnv(agentId: String, env: Map<String, String>): Map<String, String> =
        env.mapNotNull { (key, value) ->
            if (isVaultRef(value)) AcpSecretService.getInstance().resolve(agentId, value)?.let { key to it } else key to value
        }.toMap()

    /** Moves the secret values of [env] into the secret store and returns the env with references in their place. */
    fun storeSecrets(agentId: String, env: Map<String, String>): Map<String, String> =
        env.mapValues { (key, value) ->
            if (key.isSecretEnvVar() && value.isNotEmpty() && !isVaultRef(value)) AcpSecretService.getInstance().store(agentId, key, value) else value
        }
}
