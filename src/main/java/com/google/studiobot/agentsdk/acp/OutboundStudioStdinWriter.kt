/*
 * Sends one JSON message to the process's stdin, adding the newline that ends each line.
 */
package com.google.studiobot.agentsdk.acp

import kotlinx.coroutines.CoroutineScope

private class OutboundStudioStdinWriter(private val process: Process, private val jsonLine: String) {

  suspend operator fun invoke(scope: CoroutineScope): Unit {
    process.outputStream.write((jsonLine + "\n").toByteArray(Charsets.UTF_8))
    // Flushing sends the bytes at once rather than leaving them in a buffer.
    process.outputStream.flush()
  }
}
