package com.google.studiobot.agentsdk.acp.v1

import com.agentclientprotocol.model.CreateTerminalResponse
import com.agentclientprotocol.model.EnvVariable
import com.agentclientprotocol.model.KillTerminalCommandResponse
import com.agentclientprotocol.model.ReleaseTerminalResponse
import com.agentclientprotocol.model.TerminalOutputResponse
import com.agentclientprotocol.model.WaitForTerminalExitResponse
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SystemInfo
import com.pty4j.PtyProcessBuilder
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement

/**
 * Implements terminal capability operations for the ACP v1 IDE Agent.
 *
 * Uses pty4j's [PtyProcessBuilder] for PTY allocation, falling back to a plain
 * [ProcessBuilder] with stderr merged into stdout if the PTY cannot be started.
 *
 * ## Terminal Lifecycle
 * 1. [terminalCreate] — allocate PTY, start process, return terminal ID
 * 2. [terminalOutput] — return output captured since the last call (non-blocking)
 * 3. [terminalWaitForExit] — block until the process exits, return exit code
 * 4. [terminalKill] — terminate process without releasing
 * 5. [terminalRelease] — kill + cleanup
 */
class IdeV1TerminalOperations(private val project: Project) {
    private val logger = Logger.getInstance(IdeV1TerminalOperations::class.java)

    // Tracked active terminals
    private val activeTerminals = ConcurrentHashMap<String, TerminalSession>()

    /**
     * Creates a new PTY-backed terminal and starts the command inside it.
     *
     * The command line is run through the platform shell (PowerShell on Windows,
     * the user's login shell elsewhere).
     *
     * @param command The shell command to execute
     * @param cwd Working directory; defaults to project base path
     * @param args Command arguments
     * @param env Environment variables as `EnvVariable` records, applied on top of the current process env
     * @param outputByteLimit Currently not applied
     */
    suspend fun terminalCreate(
        command: String,
        args: List<String>,
        cwd: String? = null,
        env: List<EnvVariable> = emptyList(),
        outputByteLimit: ULong? = null,
        _meta: JsonElement? = null
    ): CreateTerminalResponse {
        val terminalId = UUID.randomUUID().toString()
        // Each argument is single-quoted for the platform shell, so the shell passes it through
        // as one word; command "echo" with args ["a b"] runs as "echo 'a b'".
        val rawCommandLine = (listOf(command) + args.map { quoteArg(it) }).joinToString(" ")

        logger.info("[ACP V1 Terminal] Creating terminal $terminalId for command: $rawCommandLine (cwd=$cwd)")

        // Determine working directory
        val workDir = cwd ?: project.basePath

        // Build environment map: OS env + EnvVariable overrides
        val processEnv = HashMap(System.getenv())

        // Ensure the home directory variable is set
        val homeKey = if (SystemInfo.isWindows) "USERPROFILE" else "HOME"
        // Filled in only when missing or blank, so an inherited non-blank value is kept.
        if (processEnv[homeKey].isNullOrBlank()) {
            processEnv[homeKey] = System.getProperty("user.home")
        }

        // Overrides are applied after the home fallback, so an explicit HOME or USERPROFILE entry
        // wins; for a repeated name the last entry wins.
        env.forEach { (name, value) -> processEnv[name] = value }

        // Build the cmdArray for shell execution
        val cmdArgs: List<String> = if (SystemInfo.isWindows) {
            listOf("powershell.exe", "-NonInteractive", "-Command", rawCommandLine)
        } else {
            // SHELL is read from this process's environment, not from processEnv, so an override
            // in env does not change which shell runs.
            val shell = System.getenv("SHELL") ?: "/bin/bash"
            // Keep pagers and editors from blocking a headless run
            val envPrefix =
                "export PAGER=cat; export GIT_PAGER=cat; export GIT_EDITOR=true; "
            // With -l the login profile runs first; the exports are prepended, so the command sees
            // them.
            listOf(shell, "-l", "-c", "$envPrefix$rawCommandLine")
        }

        // Launch using pty4j PTY
        val process = withContext(Dispatchers.IO) {
            try {
                PtyProcessBuilder()
                    .setCommand(cmdArgs.toTypedArray())
                    .setEnvironment(processEnv)
                    .apply { if (workDir != null) setDirectory(workDir) }
                    .start()
            } catch (e: Exception) {
                // Fallback to standard ProcessBuilder if PTY fails
                logger.warn("[ACP V1 Terminal] Failed to start with PtyProcessBuilder, falling back to ProcessBuilder", e)
                val pb = ProcessBuilder(cmdArgs)
                if (workDir != null) pb.directory(File(workDir))
                pb.environment().putAll(processEnv)
                // Only inputStream is ever read, so merging stderr keeps error output visible and
                // keeps an unread stderr pipe from filling.
                pb.redirectErrorStream(true)
                pb.start()
            }
        }

        // Registered only after a process has started; if both start attempts throw, the exception
        // propagates and no ID exists.
        activeTerminals[terminalId] = TerminalSession(process)

        return CreateTerminalResponse(terminalId)
    }

    /**
     * Returns the output captured from the terminal since the last call.
     * Non-blocking: drains the accumulated buffer without waiting.
     */
    fun terminalOutput(terminalId: String, _meta: JsonElement? = null): TerminalOutputResponse {
        logger.info("[ACP V1 Terminal] Output requested for terminal: $terminalId")

        val session = activeTerminals[terminalId]
            ?: throw IllegalStateException("Unknown terminal: $terminalId")

        val output = session.drainOutput()
        // The truncated flag is always false, because output is never trimmed.
        return TerminalOutputResponse(output, false)
    }

    /**
     * Waits for the terminal process to exit and returns the exit code.
     * Suspends the calling coroutine until the process terminates.
     */
    suspend fun terminalWaitForExit(terminalId: String, _meta: JsonElement? = null): WaitForTerminalExitResponse {
        logger.info("[ACP V1 Terminal] Waiting for terminal $terminalId to exit")

        val session = activeTerminals[terminalId]
            ?: throw IllegalStateException("Unknown terminal: $terminalId")

        val exitCode = session.waitForExit()
        // A negative exit code wraps on conversion; -1 becomes 4294967295.
        return WaitForTerminalExitResponse(exitCode.toUInt())
    }

    /**
     * Kills the terminal process; the terminal stays registered until released.
     */
    fun terminalKill(terminalId: String, _meta: JsonElement? = null): KillTerminalCommandResponse {
        logger.info("[ACP V1 Terminal] Killing terminal: $terminalId")

        val session = activeTerminals[terminalId]
            ?: throw IllegalStateException("Unknown terminal: $terminalId")

        // The session stays in the map, so output and wait calls still work after a kill.
        session.kill()
        return KillTerminalCommandResponse()
    }

    /**
     * Releases terminal resources. Terminates the process if still running.
     */
    fun terminalRelease(terminalId: String, _meta: JsonElement? = null): ReleaseTerminalResponse {
        logger.info("[ACP V1 Terminal] Releasing terminal: $terminalId")

        // An unknown or already released ID is a no-op here, while the other operations throw for
        // it.
        val session = activeTerminals.remove(terminalId)
        session?.release()
        return ReleaseTerminalResponse()
    }

    /** Quotes one argument so the platform shell treats it as a single literal word. */
    private fun quoteArg(arg: String): String =
        if (SystemInfo.isWindows) {
            "'" + arg.replace("'", "''") + "'"
        } else {
            "'" + arg.replace("'", "'\\''") + "'"
        }

    // ─── Internal session tracking ────────────────────────────────────────────

    /**
     * Tracks a single terminal PTY session including its accumulated output.
     */
    private class TerminalSession(val process: Process) {
        private val outputBuffer = ByteArrayOutputStream()
        private val lock = Any()
        /**
         * Each session owns its scope; kill and release cancel it, which ends the reader
         * coroutine.
         */
        private val scope = CoroutineScope(Dispatchers.IO)

        /** Coroutine job that drains the process's output stream into [outputBuffer]. */
        private val readerJob: Job = scope.launch {
            val buf = ByteArray(4096)
            val stream = process.inputStream
            try {
                while (true) {
                    val read = stream.read(buf)
                    if (read <= 0) break
                    // Shares the lock with drainOutput, so a reset never lands between a chunk's
                    // bytes being written.
                    synchronized(lock) {
                        outputBuffer.write(buf, 0, read)
                    }
                }
            } catch (e: IOException) {
                // Stream closed or process terminated — normal exit
            }
        }

        /**
         * Drains all buffered output and returns it as a UTF-8 string.
         */
        fun drainOutput(): String = synchronized(lock) {
            val bytes = outputBuffer.toByteArray()
            val end = if (readerJob.isCompleted) bytes.size else completeUtf8Length(bytes)
            outputBuffer.reset()
            outputBuffer.write(bytes, end, bytes.size - end)
            String(bytes, 0, end, Charsets.UTF_8)
        }

        /** Length of [bytes] without a trailing, incomplete UTF-8 sequence. */
        private fun completeUtf8Length(bytes: ByteArray): Int {
            var i = bytes.size - 1
            var back = 0
            while (i >= 0 && back < 3 && (bytes[i].toInt() and 0xC0) == 0x80) {
                i--
                back++
            }
            if (i < 0) return bytes.size
            val lead = bytes[i].toInt() and 0xFF
            val need = when {
                lead >= 0xF0 -> 4
                lead >= 0xE0 -> 3
                lead >= 0xC0 -> 2
                else -> 1
            }
            return if (bytes.size - i < need) i else bytes.size
        }

        /**
         * Suspends until the process exits and returns its exit code.
         */
        suspend fun waitForExit(): Int {
            val code = withContext(Dispatchers.IO) {
                process.waitFor()
            }
            // Ensure all remaining output is captured
            readerJob.join()
            return code
        }

        /**
         * Terminates the process without waiting for exit and stops the output reader.
         */
        fun kill() {
            process.destroyForcibly()
            scope.cancel()
        }

        /**
         * Kills the process (if still alive) and cleans up resources.
         */
        fun release() {
            // Destroys only a live process; the scope is cancelled either way.
            if (process.isAlive) {
                process.destroyForcibly()
            }
            scope.cancel()
        }
    }
}
