package io.cloudx.sdk.internal.tracker

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * A loopback HTTP server for tests: records each request's path and body and answers [status]
 * after [delayMs].
 */
internal class TestHttpServer : Closeable {
    @Volatile
    var status = 200

    @Volatile
    var delayMs = 0L

    /** Path and body of each request, in arrival order. */
    val requests = CopyOnWriteArrayList<Pair<String, String>>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            requests.add(exchange.requestURI.path to exchange.requestBody.readBytes().decodeToString())
            if (delayMs > 0) Thread.sleep(delayMs)
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
        }
        executor = Executors.newCachedThreadPool()
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    override fun close() = server.stop(0)
}
