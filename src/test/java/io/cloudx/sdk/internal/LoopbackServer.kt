/*
 * Lets a test script an HTTP peer. Replies queued with enqueue are handed out in order, one per
 * request, and each request is added to received before its reply is taken. Header names are
 * lowercased and repeated values joined with commas. Binding port 0 lets the OS pick a free port,
 * which url reads back.
 */
package io.cloudx.sdk.internal

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList

/**
 * An HTTP server on 127.0.0.1 for tests: answers each request with the next queued [Reply]
 * (an empty 200 when none is left) and records what it received.
 */
class LoopbackServer : AutoCloseable {
    data class Reply(val code: Int, val body: String = "", val headers: Map<String, String> = emptyMap())
    data class Received(val method: String, val path: String, val headers: Map<String, String>, val body: String)

    private val replies = ConcurrentLinkedQueue<Reply>()
    val received = CopyOnWriteArrayList<Received>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            received += Received(
                exchange.requestMethod,
                exchange.requestURI.path,
                exchange.requestHeaders.mapValues { it.value.joinToString(",") }.mapKeys { it.key.lowercase() },
                exchange.requestBody.readBytes().toString(Charsets.UTF_8),
            )
            val reply = replies.poll() ?: Reply(200)
            reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
            val bytes = reply.body.toByteArray()
            // A length of -1 tells HttpServer there is no body, so empty replies send headers only
            // and never open the response stream.
            exchange.sendResponseHeaders(reply.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
            exchange.close()
        }
        start()
    }

    fun url(path: String = "/"): String = "http://127.0.0.1:${server.address.port}$path"

    fun enqueue(vararg reply: Reply) {
        replies += reply
    }

    /**
     * Stops at once, with no grace period for exchanges still running.
     */
    override fun close() = server.stop(0)
}
