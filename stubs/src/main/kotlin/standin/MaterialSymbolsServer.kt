// Stand-in for the Material Symbols search service: a small list served on 127.0.0.1, icons drawn as plain placeholders.
package standin

import com.sun.net.httpserver.HttpServer
import java.awt.BasicStroke
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** `GET /search?q=WORDS`: names whose name or tags hold a word, as a JSON array; `GET /icons/NAME.png`: a placeholder. */
object MaterialSymbolsServer {
  private val symbols =
    Json.parseToJsonElement(javaClass.getResource("/material-symbols/symbols.json")!!.readText()).jsonArray.map { entry ->
      entry.jsonObject["name"]!!.jsonPrimitive.content to entry.jsonObject["tags"]!!.jsonArray.map { it.jsonPrimitive.content }
    }

  /** Starts the server on [port] (0: any free port) and returns its address. */
  fun start(port: Int = 0): String {
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    server.createContext("/search") { exchange ->
      val words = URLDecoder.decode(exchange.requestURI.rawQuery.orEmpty().substringAfter("q="), Charsets.UTF_8).lowercase().split(' ').filter(String::isNotEmpty)
      val names = symbols.filter { (name, tags) -> words.any { w -> name.contains(w) || w in tags } }.map { JsonPrimitive(it.first) }
      exchange.reply(JsonArray(names).toString().toByteArray(), "application/json")
    }
    server.createContext("/icons/") { exchange ->
      val name = exchange.requestURI.path.removePrefix("/icons/").removeSuffix(".png")
      if (symbols.none { it.first == name }) exchange.sendResponseHeaders(404, -1).also { exchange.close() } else exchange.reply(placeholder(), "image/png")
    }
    server.start()
    return "http://127.0.0.1:${server.address.port}"
  }

  /**
   * Every known name gets the same 24 by 24 image, a square outline two pixels wide, built anew on
   * each request, where the real service returns each symbol's own glyph.
   */
  private fun placeholder(): ByteArray {
    val image = BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB)
    image.createGraphics().run {
      color = Color.BLACK
      stroke = BasicStroke(2f)
      drawRect(3, 3, 17, 17)
      dispose()
    }
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
  }

  private fun com.sun.net.httpserver.HttpExchange.reply(body: ByteArray, type: String) {
    responseHeaders.add("Content-Type", type)
    sendResponseHeaders(200, body.size.toLong())
    responseBody.use { it.write(body) }
  }
}

fun main(args: Array<String>) {
  println(MaterialSymbolsServer.start(args.firstOrNull()?.toInt() ?: 0))
}
