package com.google.aiplugin.acp.config

import com.google.aiplugin.agents.npx.NodeRuntimeManager
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** An agent listed by the ACP registry. */
@Serializable
data class AcpRegistryEntry(
    val id: String,
    val name: String,
    val version: String? = null,
    val description: String? = null,
    val icon: String? = null,
    val isMonochromaticIcon: Boolean = false,
    val isOfficial: Boolean = false,
    val distribution: AcpDistributionMap? = null,
    val authors: List<String>? = null,
    val license: String? = null,
    val website: String? = null,
    val repository: String? = null,
) {
    /** The config of an agent that needs no install step: the npx or uvx runner, else an empty local config. */
    fun toAcpAgentConfig(): LocalAcpAgentConfig {
        distribution?.npx?.let { return LocalAcpAgentConfig("npx", listOf("-y", it.pkg) + it.args, it.env, version) }
        distribution?.uvx?.let { return LocalAcpAgentConfig("uvx", listOf(it.pkg) + it.args, it.env, version) }
        return LocalAcpAgentConfig(version = version)
    }
}

@Serializable
data class AcpDistributionMap(
    val npx: AcpPackageDistribution? = null,
    val uvx: AcpPackageDistribution? = null,
    /** By platform key, such as `linux-x86_64` or `darwin-aarch64`. */
    val binary: Map<String, AcpBinaryTarget>? = null,
)

@Serializable
data class AcpPackageDistribution(
    @SerialName("package") val pkg: String,
    val args: List<String> = emptyList(),
    val env: Map<String, String> = emptyMap(),
)

@Serializable
data class AcpBinaryTarget(
    val archive: String,
    val sha256: String? = null,
    val cmd: String,
    val args: List<String> = emptyList(),
    val env: Map<String, String> = emptyMap(),
)

/** The lowercase words of a search query. */
fun String.toWords(): List<String> = lowercase().split(Regex("\\s+")).filter { it.isNotBlank() }

/** The entries holding every word in their name, id or description; those whose name holds the words first. */
fun List<AcpRegistryEntry>.filterAndSort(words: List<String>): List<AcpRegistryEntry> {
    if (words.isEmpty()) return this
    fun AcpRegistryEntry.text() = "$name $id ${description.orEmpty()}".lowercase()
    return filter { entry -> words.all { it in entry.text() } }
        .sortedByDescending { entry -> words.count { it in entry.name.lowercase() } }
}

/** Whether an env variable of this name holds a secret (a key, token, password or credential). */
fun String.isSecretEnvVar(): Boolean {
    val upper = uppercase()
    return listOf("KEY", "TOKEN", "SECRET", "PASSWORD", "CREDENTIAL").any { it in upper }
}

/** The env keys an agent's registry entry names, for the env editor to offer. */
fun getSuggestedEnvVars(agentId: String, entry: AcpRegistryEntry? = null): List<String> {
    val dist = (entry ?: RemoteAcpRegistryService.getInstance().cachedEntry(agentId))?.distribution ?: return emptyList()
    return (dist.npx?.env.orEmpty().keys + dist.uvx?.env.orEmpty().keys + dist.binary.orEmpty().values.flatMap { it.env.keys }).distinct()
}

/** The binary target for this machine, with its platform key. */
fun resolveBinaryTarget(binary: Map<String, AcpBinaryTarget>): Pair<String, AcpBinaryTarget>? {
    val os = NodeRuntimeManager.resolveNodeOsKey()
    val arch = NodeRuntimeManager.resolveNodeArchKey()
    val osNames = listOf(os) + when (os) { "win" -> listOf("windows"); "darwin" -> listOf("macos"); else -> emptyList() }
    val archNames = listOf(arch) + when (arch) { "x64" -> listOf("x86_64", "amd64"); "arm64" -> listOf("aarch64"); else -> emptyList() }
    for (o in osNames) for (a in archNames) binary["$o-$a"]?.let { return "$o-$a" to it }
    return null
}

private fun packageName(spec: String): String {
    val scoped = spec.startsWith("@")
    val base = if (scoped) "@" + spec.substring(1).substringBefore('@') else spec.substringBefore('@')
    return base.substringBefore('=').substringBefore('[')
}

/** The user's args kept, with the registry's package (a new version of it) put in place of the old one. */
fun mergeAgentArgs(existingArgs: List<String>, installed: LocalAcpAgentConfig, entry: AcpRegistryEntry): List<String> {
    if (existingArgs.isEmpty()) return installed.args
    val pkg = entry.distribution?.npx?.pkg ?: entry.distribution?.uvx?.pkg ?: return existingArgs
    return existingArgs.map { if (packageName(it) == packageName(pkg)) pkg else it }
}

/** The env without the keys the plug-in adds itself when it starts an agent. */
fun stripInternalEnv(env: Map<String, String>): Map<String, String> = env - NodeRuntimeManager.INTERNAL_ENV_KEYS
