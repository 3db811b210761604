package com.google.aiplugin.agents.npx

import com.google.aiplugin.acp.config.LocalAcpServerRegistry
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.io.NioFiles
import com.intellij.util.io.Decompressor
import com.intellij.util.io.HttpRequests
import java.net.URI
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

private val LOG = logger<NodeRuntimeManager>()

/**
 * The Node.js runtime that npx agents run on: a managed copy under `<agents root>/node/<version>`, installed from the
 * Node.js distribution index at the address the `acp.node.dist.url` setting gives, else the one on PATH.
 */
@Service
class NodeRuntimeManager {
    val runtimeDir: Path get() = LocalAcpServerRegistry.agentRootDir.resolve("node")

    private val distUrl: String get() = (System.getProperty("acp.node.dist.url") ?: "https://nodejs.org/dist/").let { if (it.endsWith("/")) it else "$it/" }

    /** The version of the managed runtime, read from `current`, or null. */
    fun managedVersion(): String? =
        runtimeDir.resolve("current").takeIf { Files.isRegularFile(it) }?.let { Files.readString(it).trim() }
            ?.takeIf { Files.isDirectory(runtimeDir.resolve(it)) }

    private fun managedNpx(): Path? = managedVersion()?.let { runtimeDir.resolve(it).resolve(if (resolveNodeOsKey() == "win") "npx.cmd" else "bin/npx") }

    /** The newest LTS release for this machine in the distribution index. */
    fun fetchLatestVersion(): String {
        val index = Json.parseToJsonElement(HttpRequests.request(distUrl + "index.json").connectTimeout(10_000).readTimeout(30_000).readString()).jsonArray
        val platform = "${resolveNodeOsKey()}-${resolveNodeArchKey()}"
        return index.map { it.jsonObject }.first { release ->
            (release["lts"] as? JsonPrimitive)?.booleanOrNull != false &&
                (release["files"] as? JsonArray)?.any { it.jsonPrimitive.content.startsWith(platform) } == true
        }["version"]!!.jsonPrimitive.content
    }

    /** Downloads [version], checks it against the release's SHASUMS256.txt, unpacks it and makes it current. */
    @Synchronized
    fun install(version: String, indicator: ProgressIndicator? = null): Path {
        val os = resolveNodeOsKey()
        val name = "node-$version-$os-${resolveNodeArchKey()}"
        val file = name + if (os == "win") ".zip" else ".tar.gz"
        val archive = Files.createTempFile("node", file)
        val extractDir = Files.createTempDirectory("node_extract_")
        try {
            indicator?.text = "Downloading Node.js $version..."
            HttpRequests.request("$distUrl$version/$file").saveToFile(archive, indicator)
            val sums = HttpRequests.request("$distUrl$version/SHASUMS256.txt").readString()
            val expected = sums.lines().map { it.trim().split(Regex("\\s+")) }.firstOrNull { it.size == 2 && it[1] == file }?.get(0)
                ?: error("No checksum for $file")
            val actual = computeSha256(archive)
            if (!actual.equals(expected, ignoreCase = true)) error("SHA-256 checksum mismatch for $file: expected $expected, got $actual")
            if (os == "win") extractZipArchive(archive, extractDir)
            else Decompressor.Tar(archive).entryFilter { isSafeArchiveEntry(it, extractDir) }.escapingSymlinkPolicy(Decompressor.EscapingSymlinkPolicy.DISALLOW).extract(extractDir)
            val unpacked = extractDir.resolve(name).takeIf { Files.isDirectory(it) } ?: extractDir
            val target = runtimeDir.resolve(version)
            prepareCleanTargetDir(target)
            copyDirPreservingSymlinks(unpacked, target)
            Files.writeString(runtimeDir.resolve("current"), version)
            return target
        } finally {
            Files.deleteIfExists(archive)
            NioFiles.deleteRecursively(extractDir)
        }
    }

    /** The npx to run: the managed runtime's, else the one on PATH, else a managed runtime installed now. */
    fun getOrProvisionLatestNpxPath(indicator: ProgressIndicator? = null): Path {
        managedNpx()?.takeIf { Files.exists(it) }?.let { return it }
        findOnPath(if (resolveNodeOsKey() == "win") "npx.cmd" else "npx")?.let { return it }
        install(fetchLatestVersion(), indicator)
        return managedNpx()!!
    }

    /**
     * The env entries an agent process starts with: the managed runtime's bin folder first on PATH, and npm's cache kept
     * in the agents' folder with its update notice off.
     */
    fun getIsolatedEnvironment(): Map<String, String> {
        val path = System.getenv("PATH").orEmpty()
        val bin = managedNpx()?.parent?.takeIf { Files.isDirectory(it) }
        return mapOf(
            "PATH" to (bin?.let { it.toString() + java.io.File.pathSeparator + path } ?: path),
            "NPM_CONFIG_CACHE" to getNpmCacheDir().toString(),
            "NPM_CONFIG_UPDATE_NOTIFIER" to "false",
        )
    }

    /** The command line to run: an npx [command] runs on the managed runtime's npx when there is one. */
    fun resolveNpxCommand(command: String, args: List<String>): List<String> {
        val npx = if (isNpxCommand(command)) managedNpx()?.takeIf { Files.exists(it) }?.toString() else null
        return listOf(npx ?: command) + args
    }

    private fun findOnPath(name: String): Path? =
        System.getenv("PATH").orEmpty().split(java.io.File.pathSeparator).filter { it.isNotBlank() }
            .map { Path.of(it, name) }.firstOrNull { Files.isExecutable(it) }

    companion object {
        /** Env keys the plug-in sets itself when it starts an agent on the managed runtime. */
        val INTERNAL_ENV_KEYS = setOf("NPM_CONFIG_CACHE", "NPM_CONFIG_UPDATE_NOTIFIER")

        fun getInstance(): NodeRuntimeManager = service()

        fun isNpxCommand(command: String?): Boolean =
            command != null && Path.of(command).fileName?.toString()?.lowercase()?.removeSuffix(".cmd")?.removeSuffix(".exe") == "npx"

        fun getNpmCacheDir(): Path = LocalAcpServerRegistry.agentRootDir.resolve("npm-cache")

        fun computeSha256(path: Path): String {
            val digest = MessageDigest.getInstance("SHA-256")
            Files.newInputStream(path).use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) { val n = input.read(buffer); if (n < 0) break; digest.update(buffer, 0, n) }
            }
            return digest.digest().joinToString("") { "%02x".format(it) }
        }

        /** The OS as Node.js names it: linux, darwin or win. */
        fun resolveNodeOsKey(): String {
            val os = System.getProperty("os.name").lowercase()
            return when { os.startsWith("win") -> "win"; os.startsWith("mac") || os.contains("darwin") -> "darwin"; else -> "linux" }
        }

        /** The CPU as Node.js names it: x64 or arm64. */
        fun resolveNodeArchKey(): String = when (System.getProperty("os.arch").lowercase()) {
            "aarch64", "arm64" -> "arm64"
            "amd64", "x86_64", "x64" -> "x64"
            else -> System.getProperty("os.arch").lowercase()
        }

        /** An entry may be unpacked if it stays inside [targetDir], and a link only if it points inside too. */
        fun isSafeArchiveEntry(entry: Decompressor.Entry, targetDir: Path): Boolean {
            val root = targetDir.toAbsolutePath().normalize()
            if (Path.of(entry.name).isAbsolute) return false
            val target = root.resolve(entry.name).normalize()
            if (!target.startsWith(root)) return false
            val link = entry.linkTarget ?: return true
            return !Path.of(link).isAbsolute && target.parent.resolve(link).normalize().startsWith(root)
        }

        fun extractZipArchive(zip: Path, targetDir: Path) =
            Decompressor.Zip(zip).entryFilter { isSafeArchiveEntry(it, targetDir) }.extract(targetDir)

        /** Empties [dir] (creating it when missing). */
        fun prepareCleanTargetDir(dir: Path) {
            if (Files.exists(dir, LinkOption.NOFOLLOW_LINKS)) NioFiles.deleteRecursively(dir)
            Files.createDirectories(dir)
        }

        /** Copies [src] into [dst], links as links. */
        fun copyDirPreservingSymlinks(src: Path, dst: Path) {
            Files.walk(src).use { paths ->
                for (from in paths.toList()) {
                    val to = dst.resolve(src.relativize(from).toString())
                    when {
                        Files.isSymbolicLink(from) -> { Files.deleteIfExists(to); Files.createSymbolicLink(to, Files.readSymbolicLink(from)) }
                        Files.isDirectory(from) -> Files.createDirectories(to)
                        else -> Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES)
                    }
                }
            }
        }
    }
}
