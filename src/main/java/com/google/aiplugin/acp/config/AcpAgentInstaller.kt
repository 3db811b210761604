/*
 * Installs and uninstalls ACP agents described by registry entries. installAgent runs on the IO
 * dispatcher under one mutex and picks the first distribution present: npx, then uvx, then a
 * platform-specific binary archive, and otherwise entry.toAcpAgentConfig(). For a binary, the
 * archive is downloaded to a temp file, checked against an optional SHA-256, unpacked into a temp
 * directory and stamped with VERSION.txt. Only after that is binaries/<agentId>/<archKey> cleaned
 * and filled. getInstalledBinaryVersion reads that stamp back, and uninstallAgent deletes the
 * agent's binaries and scans the npx and uv caches for directories named after its package.
 */
package com.google.aiplugin.acp.config

import com.google.aiplugin.agents.npx.NodeRuntimeManager
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.NioFiles
import com.intellij.util.io.Decompressor
import com.intellij.util.io.HttpRequests
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.jetbrains.annotations.VisibleForTesting

/**
 * Module-visible logger used for the warnings on version reads, permission changes, deletions and
 * cache scans.
 */
internal val LOG = logger<AcpAgentInstaller>()

/**
 * Kotlin object, so every caller shares the single mutex and the test overrides below.
 */
object AcpAgentInstaller {
    // Held only by installAgent, so concurrent installs run one at a time; uninstallAgent and
    // getInstalledBinaryVersion do not take it.
    private val mutex = Mutex()
    // Matches any string that begins with a letter and a colon, such as "C:agent" or
    // "c:\tools\a.exe". The check applies on every host, even where Paths.get would not call that
    // path absolute.
    private val WINDOWS_DRIVE_LETTER_REGEX = Regex("^[a-zA-Z]:.*")

    // For controlling the directory of locally downloaded and extracted binaries
    fun getBinariesBaseDir(): Path = customBinariesBaseDir ?: LocalAcpServerRegistry.agentRootDir.resolve("binaries")

    // When non-null, replaces the default base directory for getBinariesBaseDir and every path
    // derived from it.
    @VisibleForTesting
    var customBinariesBaseDir: Path? = null
        set(value) {
            field = value
        }

    // When non-null, replaces the default uv cache list in cleanUvxCache and makes each listed
    // directory be scanned directly.
    @VisibleForTesting
    var customUvCacheDirs: List<Path>? = null
        set(value) {
            field = value
        }

    // For example, agentId "a1" and archKey "linux-x64" give base/a1/linux-x64.
    fun getAgentBinaryDir(agentId: String, archKey: String): Path {
        return getBinariesBaseDir().resolve(agentId).resolve(archKey)
    }

    // Delegates so tests can check the same digest that installAgent compares.
    @VisibleForTesting
    fun computeSha256(path: Path): String {
        return NodeRuntimeManager.computeSha256(path)
    }

    @VisibleForTesting
    const val VERSION_FILE_NAME = "VERSION.txt"

    /**
     * Reads the locally cached binary version from VERSION.txt (the first line).
     * @param agentId the agent ID
     * @param archKey optional specific platform/arch key. If not provided, falls back to the current host system OS/ARCH.
     * @return the version string, or null if not cached/installed.
     */
    fun getInstalledBinaryVersion(agentId: String, archKey: String? = null): String? {
        // With no agent directory at all, no architecture is installed, so there is nothing to
        // read.
        val agentDir = getBinariesBaseDir().resolve(agentId)
        if (!Files.exists(agentDir)) return null

        // An explicit key skips both the host lookup and the scan; a missing file is caught by the
        // check on versionFile below.
        val targetDir = if (archKey != null && archKey.isNotBlank()) {
            agentDir.resolve(archKey)
        } else {
            // Try to resolve using host platform, but fall back to scanning for any version file if not found
            val hostOsKey = NodeRuntimeManager.resolveNodeOsKey()
            val hostArchKey = NodeRuntimeManager.resolveNodeArchKey()
            // This looks for a directory named "<os>-<arch>", built from the Node key resolvers.
            val hostTargetDir = agentDir.resolve("$hostOsKey-$hostArchKey")
            if (Files.exists(hostTargetDir) && Files.exists(hostTargetDir.resolve(VERSION_FILE_NAME))) {
                hostTargetDir
            } else {
                // Scanning for any subdirectory that contains a version file
                try {
                    // Files.list gives no ordering guarantee, so when several architecture
                    // directories hold a VERSION.txt, whichever comes first is read.
                    Files.list(agentDir).use { stream ->
                        stream
                            .filter { Files.isDirectory(it) && Files.exists(it.resolve(VERSION_FILE_NAME)) }
                            .findFirst()
                            .orElse(null)
                    }
                } catch (e: Exception) {
                    // A listing failure is treated the same as not installed.
                    null
                }
            }
        } ?: return null

        val versionFile = targetDir.resolve(VERSION_FILE_NAME)
        if (!Files.exists(versionFile)) return null

        return try {
            // installAgent writes "version\nsha256", so the first line is the version:
            // "2.0.1\nab12" gives "2.0.1". An empty file yields "" rather than null.
            versionFile.readText(Charsets.UTF_8).lines().firstOrNull()?.trim()
        } catch (e: Exception) {
            LOG.warn("Error reading binary version for $agentId", e)
            null
        }
    }

    // Returns the launch config for the entry. The body runs under Dispatchers.IO and the mutex,
    // and return@withContext leaves both lambdas with its value. Control falls through to
    // entry.toAcpAgentConfig() when no distribution is present or the binary map is empty.
    suspend fun installAgent(
        entry: AcpRegistryEntry,
        project: Project? = null,
        progressIndicator: ProgressIndicator? = null
    ): LocalAcpAgentConfig = withContext(Dispatchers.IO) {
        // withLock releases the lock even when a download, checksum or extraction step throws.
        mutex.withLock {
            val dist = entry.distribution

            // Priority 1: npx package runner
            dist?.npx?.let { npx ->
                val pkgName = npx.pkg
                val fullArgs = listOf("-y", pkgName) + npx.args
                // Make sure Node.js is provisioned
                NodeRuntimeManager.getInstance().getOrProvisionLatestNpxPath(progressIndicator)
                // Provisioning runs only for its side effect and any exception it throws; the
                // config still names plain "npx", not the path it returns.
                return@withContext LocalAcpAgentConfig(
                    command = "npx",
                    args = fullArgs,
                    env = npx.env,
                    version = entry.version
                )
            }

            // Priority 2: uvx (Python tool runner)
            dist?.uvx?.let { uvx ->
                val pkgName = uvx.pkg
                // Unlike npx, uvx gets no confirmation flag and no runtime provisioning step.
                val fullArgs = listOf(pkgName) + uvx.args
                return@withContext LocalAcpAgentConfig(
                    command = "uvx",
                    args = fullArgs,
                    env = uvx.env,
                    version = entry.version
                )
            }

            // Priority 3: Binary package download & extraction
            dist?.binary?.let { binary ->
                if (binary.isNotEmpty()) {
                    // The pair's first value names the architecture directory, and the second
                    // carries the archive URL, cmd, args, env and optional sha256.
                    val platformTarget = resolveBinaryTarget(binary)
                        ?: throw IllegalStateException("No compatible binary target distribution found for current OS/architecture")

                    val archKey = platformTarget.first
                    val target = platformTarget.second

                    val agentBinDir = getAgentBinaryDir(entry.id, archKey)
                    // Only the directory is created here; its old contents are untouched until
                    // prepareCleanTargetDir, so a failed download or checksum leaves the earlier
                    // install in place.
                    if (!Files.exists(agentBinDir)) {
                        Files.createDirectories(agentBinDir)
                    }

                    // Download archive to temp file and extract to temp directory before installing
                    val archiveUrl = target.archive
                    // These are nullable so the finally block removes whatever was created before
                    // a failure.
                    var tempArchive: Path? = null
                    var tempExtractDir: Path? = null
                    try {
                        tempArchive = Files.createTempFile("acp_agent_", "_download")
                        tempExtractDir = Files.createTempDirectory("acp_extract_")

                        progressIndicator?.text = "Downloading ${entry.name}..."
                        // The indicator, when given, receives download progress while the body
                        // streams into the temp file.
                        HttpRequests.request(archiveUrl).saveToFile(tempArchive, progressIndicator)

                        // SHA-256 Verification
                        if (!target.sha256.isNullOrBlank()) {
                            // The check runs only when a checksum is listed. The expected value is
                            // trimmed and compared ignoring case, so "AB12 " matches "ab12". On a
                            // mismatch the method throws before extraction, and finally deletes
                            // the temp files.
                            val actualChecksum = computeSha256(tempArchive)
                            if (!actualChecksum.equals(target.sha256.trim(), ignoreCase = true)) {
                                throw IllegalStateException("SHA-256 checksum mismatch for ${entry.name}: expected ${target.sha256}, got $actualChecksum")
                            }
                        }

                        progressIndicator?.text = "Extracting ${entry.name}..."
                        // Extract archive inside tempExtractDir
                        unpackArchive(tempArchive, archiveUrl, tempExtractDir, target.cmd)

                        // Locate executable in tempExtractDir
                        val execPathInTemp = findExecutableInDir(tempExtractDir, target.cmd)
                        // findExecutableInDir can fall back to any existing path, including a
                        // directory, so only a regular file is accepted.
                        if (!Files.isRegularFile(execPathInTemp)) {
                            throw IllegalStateException("Binary executable '${target.cmd}' not found in $tempExtractDir after extraction")
                        }
                        // The second argument limits the execute bit to the owner.
                        execPathInTemp.toFile().setExecutable(true, true)

                        // Write VERSION.txt with version and SHA-256 into the same temp directory
                        val versionFile = tempExtractDir.resolve(VERSION_FILE_NAME)
                        // Version "2.0.1" with checksum "ab12" writes "2.0.1\nab12"; with no
                        // checksum it writes "2.0.1\n", and with no version the first line is
                        // "1.0.0".
                        val versionText = "${entry.version ?: "1.0.0"}\n${target.sha256 ?: ""}"
                        versionFile.writeText(versionText, Charsets.UTF_8)

                        // Replacement step: clean agentBinDir and copy contents of tempExtractDir into agentBinDir
                        prepareCleanTargetDir(agentBinDir)
                        // Copying happens after cleaning, so VERSION.txt ends up beside the
                        // extracted files in the final directory.
                        NodeRuntimeManager.copyDirPreservingSymlinks(tempExtractDir, agentBinDir)

                        // Set executable bits on files inside target dir to preserve executable permissions
                        // .txt and .json files (such as VERSION.txt) are left non-executable
                        try {
                            // The walk includes agentBinDir itself, which isRegularFile filters
                            // out. The suffix test is case-sensitive, so "NOTES.TXT" would become
                            // executable.
                            Files.walk(agentBinDir).use { stream ->
                                stream.filter { p ->
                                    val name = p.fileName?.toString() ?: ""
                                    !name.endsWith(".txt") && !name.endsWith(".json") && Files.isRegularFile(p)
                                }.forEach { p ->
                                    p.toFile().setExecutable(true, true)
                                }
                            }
                        } catch (e: Exception) {
                            // This failure is only logged; the chosen executable still gets its
                            // bit set again below.
                            LOG.warn("Failed to set executable permissions on extracted files in $agentBinDir", e)
                        }

                        // Locate executable in agentBinDir for absolute resolution
                        val finalExecPath = findExecutableInDir(agentBinDir, target.cmd)
                        // The executable is resolved again in the final directory because the temp
                        // copy is deleted in finally.
                        finalExecPath.toFile().setExecutable(true, true)

                        // The version is left null here; the installed binary version is kept in
                        // VERSION.txt and read by getInstalledBinaryVersion.
                        return@withContext LocalAcpAgentConfig(
                            command = finalExecPath.toAbsolutePath().toString(),
                            args = target.args,
                            env = target.env,
                            version = null
                        )
                    } finally {
                        // Cleanup errors are swallowed so they cannot replace the returned config
                        // or the exception already in flight.
                        tempArchive?.let { temp ->
                            try { Files.deleteIfExists(temp) } catch (e: Exception) { }
                        }
                        tempExtractDir?.let { deleteRecursivelyQuietly(it) }
                    }
                }
            }

            // If nothing matched, invoke fallback to entry mapping defaults
            return@withContext entry.toAcpAgentConfig()
        }
    }

    // The format is chosen from the URL suffix after lowercasing and cutting at '?' and then '#'.
    // For example, "files/Agent.TGZ?sig=1" becomes "files/agent.tgz" and takes the tar branch.
    private fun unpackArchive(tempArchive: Path, archiveUrl: String, targetDir: Path, cmdName: String) {
        val lowerUrl = archiveUrl.lowercase().substringBefore('?').substringBefore('#')
        when {
            lowerUrl.endsWith(".zip") -> {
                NodeRuntimeManager.extractZipArchive(tempArchive, targetDir)
            }
            lowerUrl.endsWith(".tar.gz") || lowerUrl.endsWith(".tgz") || lowerUrl.endsWith(".tar") -> {
                // Each entry must pass isSafeArchiveEntry for targetDir, and the DISALLOW policy
                // governs symlinks that point outside it.
                Decompressor.Tar(tempArchive)
                    .entryFilter { NodeRuntimeManager.isSafeArchiveEntry(it, targetDir) }
                    .escapingSymlinkPolicy(Decompressor.EscapingSymlinkPolicy.DISALLOW)
                    .extract(targetDir)
            }
            lowerUrl.endsWith(".tar.xz") || lowerUrl.endsWith(".txz") ||
                lowerUrl.endsWith(".tar.bz2") || lowerUrl.endsWith(".tbz") || lowerUrl.endsWith(".tbz2") ||
                lowerUrl.endsWith(".7z") || lowerUrl.endsWith(".zst") -> {
                // These suffixes fail at once instead of reaching the else branch, which would
                // copy the compressed file as if it were the executable.
                throw UnsupportedOperationException("Unsupported archive compression format for ACP agent: $archiveUrl")
            }
            else -> {
                // Treat as a direct binary download
                val cleanCmd = cmdName.removePrefix("./").removePrefix(".\\")
                // Leading "./" or ".\" is dropped first, so "./bin/agent" becomes "bin/agent" and
                // passes. A leading slash or backslash, a drive letter, or a path Paths.get
                // reports as absolute is rejected; an unparsable path counts as not absolute.
                if (cleanCmd.startsWith("/") || cleanCmd.startsWith("\\") || cleanCmd.matches(WINDOWS_DRIVE_LETTER_REGEX) || (try { java.nio.file.Paths.get(cleanCmd).isAbsolute } catch(e: Exception) { false })) {
                    throw SecurityException("Absolute command path not allowed in binary download: $cmdName")
                }
                val destPath = targetDir.resolve(cleanCmd).normalize()
                // "../agent" normalizes to a path outside targetDir, so it is rejected here.
                if (!destPath.toAbsolutePath().normalize().startsWith(targetDir.toAbsolutePath().normalize())) {
                    throw SecurityException("Path traversal attempt in binary command path: $cmdName")
                }
                destPath.parent?.let { if (!Files.exists(it)) Files.createDirectories(it) }
                // The downloaded file is placed at the command's own relative path, so the direct
                // lookup in findExecutableInDir finds it first.
                tempArchive.toFile().copyTo(destPath.toFile(), overwrite = true)
            }
        }
    }

    @VisibleForTesting
    fun findExecutableInDir(dir: Path, cmdName: String): Path {
        val cleanCmdName = cmdName.removePrefix("./").removePrefix(".\\")
        if (cleanCmdName.startsWith("/") || cleanCmdName.startsWith("\\") || cleanCmdName.matches(WINDOWS_DRIVE_LETTER_REGEX) || (try { java.nio.file.Paths.get(cleanCmdName).isAbsolute } catch(e: Exception) { false })) {
            throw SecurityException("Absolute command path not allowed: $cmdName")
        }
        val normalizedTarget = dir.resolve(cleanCmdName).normalize()
        if (!normalizedTarget.toAbsolutePath().normalize().startsWith(dir.toAbsolutePath().normalize())) {
            throw SecurityException("Command path escapes target directory: $cmdName")
        }
        // Also check if it exists with ".exe", ".cmd" or ".bat" suffixes
        val candidatesToTry = listOf(
            cmdName, cleanCmdName, "$cmdName.exe", "$cleanCmdName.exe", "$cmdName.cmd", "$cleanCmdName.cmd", "$cmdName.bat", "$cleanCmdName.bat"
        )
        // Both the raw and the stripped name are tried, each bare and then with .exe, .cmd and
        // .bat, so an exact match wins over a launcher suffix.
        for (cand in candidatesToTry) {
            val directNormalized = dir.resolve(cand).normalize()
            // startsWith compares path elements, which keeps a candidate such as "../x.exe" from
            // resolving outside dir.
            if (directNormalized.startsWith(dir.normalize()) && Files.isRegularFile(directNormalized)) {
                return directNormalized
            }
            val cleanCand = cand.removePrefix("./").removePrefix(".\\")
            val cleanDirectNormalized = dir.resolve(cleanCand).normalize()
            if (cleanDirectNormalized.startsWith(dir.normalize()) && Files.isRegularFile(cleanDirectNormalized)) {
                return cleanDirectNormalized
            }
        }
        // Try scanning file names recursively (up to depth 3)
        val targetFileNames = candidatesToTry.map { Paths.get(it.removePrefix("./").removePrefix(".\\")).fileName.toString() }.toSet()
        // The walk compares bare file names; for cmd "./bin/agent" the set is {agent, agent.exe,
        // agent.cmd, agent.bat}.
        var found: Path? = null
        try {
            // Depth 3 counts dir as depth 0, so files down to three levels below it are visited.
            Files.walk(dir, 3).use { stream ->
                val matches = stream
                    .filter { p -> p.fileName?.toString() in targetFileNames && Files.isRegularFile(p) }
                    .toList()
                // Path.endsWith matches trailing elements, so "bin/agent" prefers
                // ".../pkg/bin/agent". After that, any match inside a "bin" folder wins, then the
                // first match walked. Walk errors are swallowed and leave found null.
                found = matches.find { it.endsWith(cleanCmdName) }
                    ?: matches.find { it.parent?.fileName?.toString() == "bin" }
                    ?: matches.firstOrNull()
            }
        } catch (e: Exception) {}

        return found ?: normalizedTarget.takeIf { Files.exists(it) }
            ?: throw IllegalStateException("Binary executable '$cmdName' not found in $dir")
    }

    // Kept as a single call site for the clean-before-copy step in installAgent.
    private fun prepareCleanTargetDir(targetDir: Path) {
        NodeRuntimeManager.prepareCleanTargetDir(targetDir)
    }

    // Deletes every architecture directory of the agent, and cache cleanup runs only when a
    // distribution is passed.
    fun uninstallAgent(agentId: String, distribution: AcpDistributionMap? = null) {
        // 1. Delete local downloaded binaries directory
        val agentBinDir = getBinariesBaseDir().resolve(agentId)
        if (Files.exists(agentBinDir)) {
            deleteRecursivelyQuietly(agentBinDir)
        }

        // 2. Clear npx cache if npx distribution is provided
        distribution?.npx?.let { npx ->
            val pkgNameOnly = if (npx.pkg.startsWith("@")) {
                "@" + npx.pkg.substring(1).substringBefore('@')
            } else {
                npx.pkg.substringBefore('@')
            }
            cleanNpxCache(pkgNameOnly.trim().ifEmpty { npx.pkg })
        }

        // 3. Clear uv/uvx cache if uvx distribution is provided
        distribution?.uvx?.let { uvx ->
            val pkgNameOnly = if (uvx.pkg.startsWith("@")) {
                "@" + uvx.pkg.substring(1).substringBefore('@')
            } else {
                uvx.pkg.substringBefore('@')
            }
            val pkgNameOnlyCleaned = pkgNameOnly.substringBefore('=').trim().ifEmpty { uvx.pkg }
            cleanUvxCache(pkgNameOnlyCleaned)
        }
    }

    // NOFOLLOW_LINKS lets a dangling symlink still count as existing so it is removed. On failure
    // the path is logged and registered with deleteOnExit.
    fun deleteRecursivelyQuietly(path: Path) {
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return
        try {
            NioFiles.deleteRecursively(path)
        } catch (e: Exception) {
            LOG.warn("Failed to delete directory during uninstall: $path (${e.message})")
            try { path.toFile().deleteOnExit() } catch (_: Exception) {}
        }
    }

    private fun cleanNpxCache(pkgName: String) {
        // Both roots are scanned; if they resolve to the same directory, the second pass finds the
        // matches already gone.
        val cacheParents = mutableListOf(
            NodeRuntimeManager.getNpmCacheDir().resolve("_npx"),
            java.nio.file.Paths.get(System.getProperty("user.home") ?: ".", ".npm", "_npx")
        )

        val isScoped = pkgName.startsWith("@")
        // For unscoped names the suffix equals the name unless it contains '/'; scoped names match
        // only on their full "@s/agent" path.
        val expectedPkgSuffix = pkgName.substringAfterLast('/')

        for (parent in cacheParents) {
            if (Files.exists(parent)) {
                val targetDirs = try {
                    Files.list(parent).use { stream ->
                        stream.filter { Files.isDirectory(it) }
                            .filter { dir ->
                                val nodeModulesDir = dir.resolve("node_modules")
                                // Each _npx subdirectory is one cached install, and it is deleted
                                // whole when its node_modules holds the package.
                                Files.exists(nodeModulesDir.resolve(pkgName)) ||
                                    (!isScoped && Files.exists(nodeModulesDir.resolve(expectedPkgSuffix)))
                            }
                            .toList()
                    }
                } catch (e: Exception) {
                    LOG.warn("Error scanning npx cache directory $parent for $pkgName", e)
                    emptyList()
                }
                for (dir in targetDirs) {
                    deleteRecursivelyQuietly(dir)
                }
            }
        }
    }

    // "my-pkg[extra]" reduces to "my-pkg"; an empty base name returns before any directory is
    // touched.
    @VisibleForTesting
    fun cleanUvxCache(pkgName: String) {
        // Parse base package name (e.g. handle extras in `my-pkg[extra]`)
        val basePkg = pkgName.substringBefore('[').trim()
        if (basePkg.isEmpty()) return

        // The defaults cover per-user uv locations on each OS, plus UV_CACHE_DIR and UV_TOOL_DIR
        // when those are set and not blank.
        val uvCacheDirs = customUvCacheDirs ?: run {
            val userHome = System.getProperty("user.home") ?: "."
            val defaults = mutableListOf(
                java.nio.file.Paths.get(userHome, ".cache", "uv"),
                java.nio.file.Paths.get(userHome, "Library", "Caches", "uv"),
                java.nio.file.Paths.get(userHome, ".local", "share", "uv"),
                java.nio.file.Paths.get(userHome, "AppData", "Local", "uv"),
                java.nio.file.Paths.get(userHome, "AppData", "Local", "uv", "cache"),
                java.nio.file.Paths.get(userHome, "AppData", "Roaming", "uv")
            )
            System.getenv("UV_CACHE_DIR")?.takeIf { it.isNotBlank() }?.let { defaults.add(java.nio.file.Paths.get(it)) }
            System.getenv("UV_TOOL_DIR")?.takeIf { it.isNotBlank() }?.let { defaults.add(java.nio.file.Paths.get(it)) }
            defaults
        }

        // distinct keeps a directory listed twice, for example through an environment variable,
        // from being scanned twice.
        for (baseUvCache in uvCacheDirs.distinct()) {
            if (!Files.exists(baseUvCache) || !Files.isDirectory(baseUvCache)) continue

            val standardDirsToScan = mutableListOf<Path>()

            // If the directory name starts with "tools" or "environments",
            // or if the directories were explicitly supplied, we scan it directly.
            val dirName = baseUvCache.fileName?.toString()?.lowercase() ?: ""
            // Custom directories, and defaults whose own name starts with tools or environments,
            // are treated as category directories themselves.
            if (customUvCacheDirs != null || dirName.startsWith("tools") || dirName.startsWith("environments")) {
                standardDirsToScan.add(baseUvCache)
            }

            // Also scan direct subfolders beginning with `tools` or `environments` (such as `tools-v0`, etc.)
            try {
                // This picks up versioned category folders such as "tools-v0" one level down; a
                // listing error is logged and scanning goes on.
                Files.list(baseUvCache).use { stream ->
                    val matchingSubdirs = stream
                        .filter { path ->
                            val name = path.fileName?.toString()?.lowercase() ?: ""
                            (name.startsWith("tools") || name.startsWith("environments")) && Files.isDirectory(path)
                        }
                        .toList()
                    standardDirsToScan.addAll(matchingSubdirs)
                }
            } catch (e: Exception) {
                LOG.warn("Error scanning UV cache directory $baseUvCache for $basePkg", e)
            }

            for (categoryDir in standardDirsToScan.distinct()) {
                // Match only folders whose base name matches the expected uv package name
                val matchingDirs = try {
                    // The whole folder name must equal basePkg ignoring case, so "My-Pkg" matches
                    // "my-pkg" but "my_pkg" does not.
                    Files.list(categoryDir).use { stream ->
                        stream
                            .filter { dir ->
                                dir.fileName.toString().equals(basePkg, ignoreCase = true) &&
                                    Files.isDirectory(dir)
                            }
                            .toList()
                    }
                } catch (e: Exception) {
                    LOG.warn("Error scanning UV tool/environment directory $categoryDir for $basePkg", e)
                    emptyList()
                }

                // Each match is deleted whole, and a failed delete does not stop the others.
                for (dir in matchingDirs) {
                    deleteRecursivelyQuietly(dir)
                }
            }
        }
    }
}
