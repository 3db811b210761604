/*
 * Tests the network model registered as CCPAModelApi against local HTTP servers whose address goes
 * in the ENDPOINT_PROPERTY system setting. One test checks a streamed answer with an image
 * attached. The other checks that 403 error bodies become PERMISSION_DENIED statuses, with or
 * without error details. The setting is cleared after each test so no endpoint carries over to the
 * next.
 */
package com.google.tools.intellij.aiplugin

import com.android.studio.ml.Status
import com.android.studio.ml.StatusRuntimeException
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.models.ModelRequest
import com.google.studiobot.datamodel.models.UserChatMessage
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import standin.StandInIde
import standin.StandInModelServer

class CCPAModelApiTest {
  private val request = ModelRequest(null, emptyList(), listOf(UserChatMessage("Name three colours")))

  /**
   * A project is opened first, then single fails unless exactly one available model is a
   * CCPAModelApi.
   */
  private fun networkModel() =
    StandInIde.openProject(Files.createTempDirectory("app")).let {
      ModelApiProvider.getAvailableModels().single { it is CCPAModelApi }
    }

  /**
   * The empty let makes the method return Unit rather than the old value clearProperty gives back,
   * as JUnit expects of lifecycle methods.
   */
  @AfterEach fun clear() = System.clearProperty(CCPAModelApi.ENDPOINT_PROPERTY).let {}

  @Test
  fun `the registered network model answers through the model service`() = runBlocking {
    val (server, address) = StandInModelServer.start()
    System.setProperty(CCPAModelApi.ENDPOINT_PROPERTY, address)
    // The image goes with the message, and the service's model names it.
    val image = Blob("image/png", Files.write(Files.createTempFile("screen", ".png"), byteArrayOf(1, 2, 3)).toString())
    val reply = networkModel().streamGenerateContent(ModelRequest(null, emptyList(), listOf(UserChatMessage("Name three colours", listOf(image))))).toList().single()
    assertEquals("You asked: \"Name three colours\". That is 3 words; the main ones are Name, three, colours. You gave me 1 image: image/png, 3 bytes.", reply.deltaText)
    server.stop(0)
  }

  @Test
  fun `HTTP errors become statuses with the error's domain and reason or the permission text`() = runBlocking {
    var body = """{"error":{"code":403,"message":"no","details":[{"domain":"quota.example","reason":"NO_ACCESS"}]}}"""
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/") { exchange ->
      exchange.responseHeaders.add("Content-Type", "application/json")
      // The part of this header before the slash, abc123, is what the status message reports as
      // the trace id.
      exchange.responseHeaders.add("X-Cloud-Trace-Context", "abc123/1")
      // The length passed is a character count, which equals the byte count here only because both
      // bodies are ASCII.
      exchange.sendResponseHeaders(403, body.length.toLong())
      exchange.responseBody.use { it.write(body.toByteArray()) }
    }
    server.start()
    System.setProperty(CCPAModelApi.ENDPOINT_PROPERTY, "http://127.0.0.1:${server.address.port}/")
    val model = networkModel()
    val detailed = assertThrows<StatusRuntimeException> { runBlocking { model.streamGenerateContent(request).toList() } }
    assertEquals(Status.PERMISSION_DENIED, detailed.status)
    // With details, the message joins the detail's domain and reason with a slash, then adds the
    // trace id on a new line.
    assertEquals("PERMISSION_DENIED: quota.example/NO_ACCESS, \ntrace id: abc123", detailed.message)
    // The handler reads body each time, so reassigning it makes the same server send this second
    // reply, which has no details; the message then falls back to the bundle's permission-denied
    // text.
    body = """{"error":{"code":403,"message":"no"}}"""
    val plain = assertThrows<StatusRuntimeException> { runBlocking { model.streamGenerateContent(request).toList() } }
    assertEquals("PERMISSION_DENIED: " + SmlIjBundle.message("aiplugin.error.permission.denied.text"), plain.message)
    server.stop(0)
  }
}
