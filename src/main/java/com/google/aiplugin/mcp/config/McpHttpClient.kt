/*
 * Sends GET and POST requests to MCP servers through one shared HttpClient, which has a 10-second
 * connect timeout and a 15-second timeout per request, and returns the response body as a string.
 * A 401 status becomes an AuthorizationException carrying the server's resource-metadata address.
 * Any other status of 400 or more becomes an IOException.
 */
package com.google.aiplugin.mcp.config

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/** Plain HTTP calls to MCP servers and the MCP registry; a 401 becomes an [AuthorizationException]. */
@Service
class McpHttpClient {
    class AuthorizationException(val resourceMetadataUri: String?) : Exception("The MCP server needs authorization")

    private val client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()

    fun get(url: String): String = send(HttpRequest.newBuilder(URI(url)).header("Accept", "text/event-stream, application/json").GET())

    fun post(url: String, body: String): String =
        send(HttpRequest.newBuilder(URI(url)).header("Content-Type", "application/json").header("Accept", "application/json, text/event-stream").POST(HttpRequest.BodyPublishers.ofString(body)))

    private fun send(builder: HttpRequest.Builder): String {
        /**
         * 401 is checked before the general 400-or-more test, which would otherwise catch it.
         */
        val response = client.send(builder.timeout(Duration.ofSeconds(15)).build(), HttpResponse.BodyHandlers.ofString())
        if (response.statusCode() == 401) {
            val header = response.headers().firstValue("WWW-Authenticate").orElse("")
            // For example, the header Bearer resource_metadata="meta" gives "meta"; when the
            // header or the parameter is missing, the address is null.
            throw AuthorizationException(Regex("resource_metadata=\"([^\"]+)\"").find(header)?.groupValues?.get(1))
        }
        if (response.statusCode() >= 400) throw java.io.IOException("HTTP ${response.statusCode()} from ${response.uri()}")
        return response.body()
    }

    companion object {
        fun getInstance(): McpHttpClient = service()
    }
}
