package com.google.studiobot.agentsdk.acp.dialect

import com.agentclientprotocol.model.AuthMethod
import com.agentclientprotocol.model.SessionUpdate
import com.agentclientprotocol.model.ToolKind
import com.agentclientprotocol.protocol.JsonRpcException
import com.google.aiplugin.acp.config.getSuggestedEnvVars
import com.google.aiplugin.acp.config.isSecretEnvVar
import com.google.studiobot.agentsdk.conversations.AcpPermissionRequest
import com.google.studiobot.agentsdk.permissions.FilePermission
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import com.google.studiobot.agentsdk.prompt.buildPrompt
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/** What a failed ACP call means to the user. */
sealed class AcpFailure {
  class AuthRequired(val agentMessage: String?) : AcpFailure()

  object Connection : AcpFailure()

  class Unknown(val message: String?) : AcpFailure()
}

/** What an agent's permission request is about. */
sealed class PermissionSubject {
  class Command(val command: String, val shell: String?, val workDir: String?, val toolName: String?) : PermissionSubject()

  class File(val path: String, val operation: FilePermission.FileOperation, val newContent: String?, val diff: String?) : PermissionSubject()

  class Network(val url: String) : PermissionSubject()

  class Opaque(val displayName: String) : PermissionSubject()
}

/** Where the IDE's system prompt goes: into the new session's `_meta`, or before the first prompt. */
enum class SystemPromptDelivery {
  SESSION_META_APPEND,
  FIRST_PROMPT,
}

/**
 * How one agent speaks ACP beyond the protocol itself: the order of its auth methods, which of
 * them need a secret and which env keys that secret lives in, extra launch env, local logout, and
 * what its errors mean.
 */
open class AcpDialect(val agentId: String) {
  /** The methods in the order to offer them; none when the agent advertised none. */
  open fun authMethods(available: List<AuthMethod>?): List<AuthMethod> =
    available.orEmpty().sortedBy { if (needsSecret(it)) 1 else 0 }

  open fun resolveAuthMethod(id: String, available: List<AuthMethod>): AuthMethod? =
    available.firstOrNull { it.id.value == id } ?: available.firstOrNull { it.id.value.equals(id, ignoreCase = true) }

  /** An API-key method signs in with a secret from the agent's env. */
  open fun needsSecret(method: AuthMethod): Boolean =
    API_KEY.containsMatchIn(method.id.value) || API_KEY.containsMatchIn(method.name)

  /** The secret env keys [authMethodId] needs when none of them is set in [resolvedEnv]. */
  open fun requiredAuthEnvKeys(authMethodId: String?, resolvedEnv: Map<String, String>): Collection<String> {
    if (authMethodId == null || !API_KEY.containsMatchIn(authMethodId)) return emptyList()
    val keys = getSuggestedEnvVars(agentId).filter { it.isSecretEnvVar() }
    return if (keys.any { !resolvedEnv[it].isNullOrBlank() }) emptyList() else keys
  }

  /** Env entries the agent needs at launch, given the env it would get. */
  open fun launchEnv(env: Map<String, String>): Map<String, String> = emptyMap()

  /** Clears what the agent keeps of a sign-in outside the protocol. */
  open fun logout(env: Map<String, String>) {}

  open fun classify(e: Throwable): AcpFailure =
    when {
      e is JsonRpcException && e.code == AUTH_REQUIRED_CODE -> AcpFailure.AuthRequired(e.message)
      e is java.io.IOException || e.message?.startsWith("Failed to establish ACP connection") == true -> AcpFailure.Connection
      else -> AcpFailure.Unknown(e.message)
    }

  open val systemPromptDelivery: SystemPromptDelivery = SystemPromptDelivery.FIRST_PROMPT

  /** The session's `_meta` carrying [systemPrompt]; none when it is empty. */
  open fun sessionMeta(systemPrompt: Map<PromptSectionType, String>): JsonElement? =
    if (systemPrompt.isEmpty()) null else buildJsonObject { put("systemPrompt", buildJsonObject { put("append", buildPrompt(systemPrompt)) }) }

  /** The agent's own name of the tool of [update]: the `toolName` its `_meta` gives, else the title. */
  open fun rawToolName(update: SessionUpdate.ToolCallUpdate): String? =
    ((update._meta as? JsonObject)?.get("toolName") as? JsonPrimitive)?.contentOrNull ?: update.title

  /** Reads what [request] is about from its raw input: a command, a url, a file path (with new content for a write). */
  open suspend fun classify(request: AcpPermissionRequest): PermissionSubject {
    val input = request.rawInput as? JsonObject
    fun text(vararg keys: String) = keys.firstNotNullOfOrNull { (input?.get(it) as? JsonPrimitive)?.contentOrNull }
    text("command", "cmd")?.let { return PermissionSubject.Command(it, text("shell"), text("cwd", "workDir"), request.toolName) }
    text("url")?.let { return PermissionSubject.Network(it) }
    text("path", "file_path", "absolutePath")?.let { path ->
      val content = text("content", "newText", "text")
      val operation =
        when {
          request.kind == ToolKind.DELETE -> FilePermission.FileOperation.DELETE
          request.kind == ToolKind.READ || (content == null && request.kind != ToolKind.EDIT) -> FilePermission.FileOperation.READ
          else -> FilePermission.FileOperation.WRITE
        }
      return PermissionSubject.File(path, operation, content, text("diff"))
    }
    return PermissionSubject.Opaque(request.toolName ?: "acp_tool")
  }

  companion object {
    private val API_KEY = Regex("api[-_ ]?key", RegexOption.IGNORE_CASE)
    /** ACP's error code for "authentication required". */
    const val AUTH_REQUIRED_CODE = -32000
  }
}

object AcpDialects {
  fun resolve(agentId: String): AcpDialect = AcpDialect(agentId)
}

/**
 * The method to sign in with: the configured one when the agent offers it, else the only one, else
 * the first one the dialect orders first that needs no secret.
 */
fun selectAuthMethod(dialect: AcpDialect, configuredMethod: String?, availableMethods: List<AuthMethod>): AuthMethod? {
  configuredMethod?.let { dialect.resolveAuthMethod(it, availableMethods) }?.let { return it }
  val ordered = dialect.authMethods(availableMethods)
  return ordered.singleOrNull() ?: ordered.firstOrNull { !dialect.needsSecret(it) }
}
