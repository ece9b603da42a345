/*
 * Exercises OkHttpClient.executeWithRetry with each RetryStrategy against a LoopbackServer. It
 * checks which statuses are retried, that the last response comes back once retries run out, that
 * Retry-After replaces the computed delay, that exponential backoff is capped, and that IO
 * failures are rethrown after retrying. Computed waits are observed indirectly: a CXLogger handler
 * installed in setUp parses each "waiting Nms" log line into waits, and tearDown removes it with
 * resetHandlers.
 */
package io.cloudx.sdk.internal.httpclient

import io.cloudx.sdk.internal.CXLogHandler
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.LoopbackServer
import io.cloudx.sdk.internal.LoopbackServer.Reply
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RetryStrategyTest {

    private val server = LoopbackServer()
    // As CloudXHttpClient: OkHttp's own retries (e.g. of a 408) are off.
    private val client = OkHttpClient.Builder().retryOnConnectionFailure(false).build()

    /** The waits the strategy computed, as it logs them before each retry. */
    private val waits = CopyOnWriteArrayList<Long>()

    @Before
    fun setUp() = CXLogger.addHandler(object : CXLogHandler {
        override fun log(entry: CXLogger.LogEntry) {
            // Only messages matching "waiting <digits>ms" count; if that log wording changes,
            // waits stays empty and the exponential test fails its size check.
            Regex("waiting (\\d+)ms").find(entry.message)?.let { waits += it.groupValues[1].toLong() }
        }
    })

    @After
    fun tearDown() {
        CXLogger.resetHandlers()
        server.close()
    }

    private fun execute(retry: RetryStrategy): Int = runBlocking {
        // use closes the response after its status is read, so the connection is released before
        // the next call.
        client.executeWithRetry(Request.Builder().url(server.url()).build(), retry).use { it.code }
    }

    private fun timed(block: () -> Unit): Long {
        val start = System.nanoTime()
        block()
        // Converts the nanoTime difference to whole milliseconds, truncating any remainder.
        return (System.nanoTime() - start) / 1_000_000
    }

    @Test
    fun retryableStatusesAreRetriedAndTheLastOneIsReturned() {
        server.enqueue(Reply(503), Reply(429), Reply(200))
        assertEquals(200, execute(RetryStrategy.Constant(maxRetries = 2, delayMs = 0, randomizationMs = 0)))
        // The 503 and 429 were each retried, which uses both of maxRetries = 2, so three requests
        // arrived.
        assertEquals(3, server.received.size)

        server.enqueue(Reply(500), Reply(408))
        // The 500 is retried once, then the 408 is returned as it is because maxRetries = 1 is
        // spent; across both calls the server has now seen 3 + 2 = 5 requests.
        assertEquals(408, execute(RetryStrategy.Constant(maxRetries = 1, delayMs = 0, randomizationMs = 0)))
        assertEquals(5, server.received.size)
    }

    @Test
    fun otherStatusesAndNoneAreNotRetried() {
        server.enqueue(Reply(404), Reply(503))
        // The 404 is not retried despite three allowed retries, and None returns the 503 at once,
        // so two calls make exactly two requests.
        assertEquals(404, execute(RetryStrategy.Constant(maxRetries = 3, delayMs = 0, randomizationMs = 0)))
        assertEquals(503, execute(RetryStrategy.None))
        assertEquals(2, server.received.size)
    }

    @Test
    fun retryAfterSecondsReplaceTheStrategyDelay() {
        server.enqueue(Reply(503, headers = mapOf("Retry-After" to "1")), Reply(200))
        val elapsed = timed { execute(RetryStrategy.Constant(maxRetries = 1, delayMs = 0, randomizationMs = 0)) }
        // A Retry-After of 1 second overrides the zero strategy delay, so the whole call takes at
        // least 1000 ms.
        assertTrue("waited $elapsed ms", elapsed >= 1_000)
    }

    @Test
    fun exponentialDelayDoublesUpToTheCap() {
        server.enqueue(Reply(503), Reply(503), Reply(200))
        execute(RetryStrategy.Exponential(maxRetries = 2, baseDelayMs = 20, maxDelayMs = 30))
        // 20 ms, then 40 capped to 30 ms, each plus up to a tenth as jitter.
        assertEquals(2, waits.size)
        assertTrue("waits $waits", waits[0] in 20L..22L && waits[1] in 30L..33L)
    }

    @Test
    fun ioFailureIsRetriedThenThrown() {
        // Opens a server only to take its URL, then closes it, so every connection to that URL
        // fails with an IOException.
        val closedUrl = LoopbackServer().let { closed -> closed.url().also { closed.close() } }
        var attempts = 0
        // The interceptor counts every attempt, including ones that fail before any response
        // exists.
        val counting = client.newBuilder().addInterceptor { attempts++; it.proceed(it.request()) }.build()
        assertThrows(IOException::class.java) {
            runBlocking {
                counting.executeWithRetry(
                    Request.Builder().url(closedUrl).build(),
                    RetryStrategy.Constant(maxRetries = 1, delayMs = 0, randomizationMs = 0)
                )
            }
        }
        // One first attempt plus the single retry allowed by maxRetries = 1, after which the
        // exception escapes.
        assertEquals(2, attempts)
    }
}
