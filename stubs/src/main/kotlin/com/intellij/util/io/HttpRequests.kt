// Stand-in for the IDE platform's HttpRequests: a request over java.net.URL (http, https and file addresses).
package com.intellij.util.io

import com.intellij.openapi.progress.ProgressIndicator
import java.io.InputStream
import java.net.URI
import java.net.URLConnection
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

object HttpRequests {
  @JvmStatic fun request(url: String) = RequestBuilder(url)

  interface Request {
    val inputStream: InputStream
    val connection: URLConnection
  }

  class RequestBuilder(private val url: String) {
    private var connectTimeout = 10_000
    private var readTimeout = 60_000

    fun connectTimeout(ms: Int) = apply { connectTimeout = ms }

    fun readTimeout(ms: Int) = apply { readTimeout = ms }

    fun <T> connect(processor: (Request) -> T): T {
      val connection = URI(url).toURL().openConnection().apply {
        connectTimeout = this@RequestBuilder.connectTimeout
        readTimeout = this@RequestBuilder.readTimeout
      }
      connection.getInputStream().use { stream ->
        return processor(object : Request {
          override val inputStream = stream
          override val connection = connection
        })
      }
    }

    fun readString(): String = connect { it.inputStream.readBytes().toString(Charsets.UTF_8) }

    /**
     * The indicator is ignored in this stub, so it sees no progress and cannot cancel the
     * download, unlike the platform's HttpRequests, which reports download progress to it.
     */
    fun saveToFile(file: Path, indicator: ProgressIndicator?): Path =
      connect { Files.copy(it.inputStream, file, StandardCopyOption.REPLACE_EXISTING); file }
  }
}
