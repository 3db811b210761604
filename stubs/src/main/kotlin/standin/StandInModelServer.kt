// Stand-in for the network model service: serves the stand-in language model over HTTP on 127.0.0.1.
package standin

import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.models.ChatMessage
import com.google.studiobot.datamodel.models.FunctionCall
import com.google.studiobot.datamodel.models.FunctionResponseMessage
import com.google.studiobot.datamodel.models.ModelChatMessage
import com.google.studiobot.datamodel.models.ModelConfig
import com.google.studiobot.datamodel.models.ModelRequest
import com.google.studiobot.datamodel.models.UserChatMessage
import com.google.tools.intellij.aiplugin.CCPAModelApi.CCPACall
import com.google.tools.intellij.aiplugin.CCPAModelApi.CCPARequest
import com.google.tools.intellij.aiplugin.CCPAModelApi.CCPAResponse
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.Base64
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

object StandInModelServer {
  private val json = Json { ignoreUnknownKeys = true }

  /** Starts the server on [port] (0: any free one); returns the address to set as `ccpa.endpoint`. */
  fun start(port: Int = 0): Pair<HttpServer, String> {
    // Binds to the loopback address only, so no other machine can reach it.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    server.createContext("/v1/generateContent") { exchange ->
      val request = json.decodeFromString(CCPARequest.serializer(), exchange.requestBody.readAllBytes().decodeToString())
      // The reply comes from StandInModel, not a network service; the request's model name only
      // labels its config.
      val model = StandInModel(ModelConfig("ccpa", request.model))
      // The whole stream is gathered before answering, so each request gets one JSON body, sent
      // only after StandInModel's pause before every word.
      val parts = runBlocking { model.streamGenerateContent(request.toModelRequest()).toList() }
      val reply =
        CCPAResponse(
          parts.mapNotNull { it.deltaText }.joinToString("").ifEmpty { null },
          parts.flatMap { it.functionCalls }.map { CCPACall(it.id, it.name, it.args) },
          parts.lastNotNullOf { it.usage },
        )
      val body = json.encodeToString(CCPAResponse.serializer(), reply).toByteArray()
      exchange.responseHeaders.add("Content-Type", "application/json")
      exchange.sendResponseHeaders(200, body.size.toLong())
      exchange.responseBody.use { it.write(body) }
    }
    server.start()
    return server to "http://127.0.0.1:${server.address.port}/v1/generateContent"
  }

  private fun <T, R : Any> List<T>.lastNotNullOf(selector: (T) -> R?): R? = asReversed().firstNotNullOfOrNull(selector)

  private fun CCPARequest.toModelRequest() =
    ModelRequest(
      instruction,
      tools,
      messages.map<_, ChatMessage> {
        when (it.role) {
          // Attachments become blobs in temporary files, as the in-process model gets them.
          "user" ->
            UserChatMessage(
              it.text.orEmpty(),
              it.attachments.map { a ->
                val file = Files.createTempFile("attachment", null).also { f -> f.toFile().deleteOnExit() }
                Blob(a.mimeType, Files.write(file, Base64.getDecoder().decode(a.data)).toString())
              },
            )
          "function" -> FunctionResponseMessage(it.callId.orEmpty(), it.name.orEmpty(), it.text.orEmpty())
          else -> ModelChatMessage(it.text, it.calls.map { c -> FunctionCall(c.id, c.name, c.args) }, null, null)
        }
      },
    )
}

/** `StandInModelServerKt PORT`: serves the stand-in model until stopped. */
fun main(args: Array<String>) {
  val (_, address) = StandInModelServer.start(args.firstOrNull()?.toInt() ?: 0)
  println("Stand-in model service at $address")
}
