package com.google.aiplugin.acp.config.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.google.aiplugin.acp.config.RemoteAcpRegistryService
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.io.HttpRequests
import java.io.ByteArrayInputStream
import java.util.concurrent.CancellationException
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal val LOG = Logger.getInstance(AcpRegistryPanel::class.java)

/**
 * Loads an avatar from a `resource:` path (bundled SVG or raster image), an `http(s)` URL, or returns null.
 * Remote images are read into memory (at most 2 MiB) and parsed from a [ByteArrayInputStream];
 * if a raster decode fails, the bytes are retried as SVG. Failures are logged and yield null.
 */
private suspend fun loadAvatarImage(url: String): ImageBitmap? = withContext(Dispatchers.IO) {
    try {
        when {
            url.startsWith("resource:") -> {
                var path = url.removePrefix("resource:")
                // Class lookup needs the leading slash for an absolute path, while classloader
                // lookups need it removed.
                if (!path.startsWith("/")) path = "/$path"
                (RemoteAcpRegistryService::class.java.getResourceAsStream(path)
                    ?: Thread.currentThread().contextClassLoader?.getResourceAsStream(path.removePrefix("/"))
                    ?: RemoteAcpRegistryService::class.java.classLoader?.getResourceAsStream(path.removePrefix("/")))
                    ?.use { stream ->
                        if (path.endsWith(".svg", ignoreCase = true)) {
                            loadSvgToComposeBitmap(stream)
                        } else {
                            ImageIO.read(stream)?.toComposeImageBitmap()
                        }
                    }
            }
            url.startsWith("http://", ignoreCase = true) || url.startsWith("https://", ignoreCase = true) -> {
                HttpRequests.request(url)
                    .connectTimeout(5_000)
                    .readTimeout(5_000)
                    .connect { request ->
                        val bytes = request.inputStream.use { it.readNBytes(2 * 1024 * 1024) }
                        // Query and fragment are dropped before the extension test, so
                        // "a.svg?v=2#x" becomes "a.svg".
                        val path = url.substringBefore('?').substringBefore('#')
                        // Responses over 2 MiB are cut off rather than rejected.
                        ByteArrayInputStream(bytes).use { bis ->
                            when {
                                // A "/svg" segment also selects SVG when the path has no
                                // extension.
                                path.endsWith(".svg", ignoreCase = true) || path.contains("/svg") ->
                                    loadSvgToComposeBitmap(bis)
                                else -> {
                                    val img = ImageIO.read(bis)
                                    // ImageIO.read has already consumed bis, so the SVG fallback
                                    // reads a fresh stream over the same bytes.
                                    img?.toComposeImageBitmap()
                                        ?: loadSvgToComposeBitmap(ByteArrayInputStream(bytes))
                                }
                            }
                        }
                    }
            }
            else -> null
        }
    } catch (e: Throwable) {
        // Control-flow and cancellation exceptions are rethrown so that cancelling the coroutine
        // or the IDE's control flow still reaches callers; only other failures become null.
        if (e is ControlFlowException ||
            e is CancellationException
        ) {
            throw e
        }
        LOG.debug("Failed to load avatar from $url", e)
        null
    }
}
