/*
 * Drives RemoteLogHandler with hand-built entries and reads back what its
 * RemoteLogTelemetryTracker posts to a LoopbackServer, so each test judges the handler's filtering
 * by what actually leaves the tracker. The tracker's hour-long interval keeps its timer out of the
 * test, and an explicit flush sends the queue as one request whose "logs" array gives the
 * surviving messages in arrival order. Handler and tracker share one coroutine scope, which is
 * cancelled after each test together with the server.
 */
package io.cloudx.sdk.internal.remotelog

import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.internal.CXLogger.LogEntry
import io.cloudx.sdk.internal.LoopbackServer
import io.cloudx.sdk.internal.telemetry.RemoteLogTelemetryApi
import io.cloudx.sdk.internal.telemetry.RemoteLogTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetrySdkContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Which log entries the remote log handler hands on to the tracker, as the tracker then posts them. */
@RunWith(RobolectricTestRunner::class)
class RemoteLogHandlerTest {
    private val server = LoopbackServer()
    private val scope = CoroutineScope(Job())
    /**
     * With a 3600-second interval only the flush in collected sends, and a queue of 100 is far
     * above any test's entry count, so no entry is lost to the bound.
     */
    private val tracker = RemoteLogTelemetryTracker(
        TelemetrySdkContext("s1", "acc", "org", "app", "appId", "3.0.0", null, "Android", null, "M X", "phone", "15", "", 0),
        server.url("/logs"),
        RemoteLogTelemetryApi(RuntimeEnvironment.getApplication(), "key", OkHttpClient()),
        maxQueueSize = 100,
        sendIntervalSeconds = 3600,
        scope = scope,
    )

    @After
    fun tearDown() {
        // Cancelling the scope ends work started in it; JUnit builds a fresh instance, server and
        // scope for every test method.
        scope.cancel()
        server.close()
    }

    /**
     * The WARNING default lets entries pass a WARNING minimum unless a test sets another level.
     */
    private fun entry(message: String, level: CloudXLogLevel = CloudXLogLevel.WARNING, tag: String = "Bridge") =
        LogEntry(level, tag, message, 1L, null)

    /** Logs every entry through a handler with [config] and returns the messages the tracker posts. */
    private fun collected(config: RemoteLogConfig, vararg entries: LogEntry): List<String> {
        val handler = RemoteLogHandler(config, tracker, scope)
        entries.forEach { handler.log(it) }
        runBlocking { tracker.flush() }
        // single() fails the test unless the flush made exactly one request.
        val logs = JSONObject(server.received.single().body).getJSONArray("logs")
        return (0 until logs.length()).map { logs.getJSONObject(it).getString("message") }
    }

    @Test
    fun entriesBelowTheMinimumLevelAreDropped() {
        val messages = collected(
            RemoteLogConfig(minLevel = CloudXLogLevel.WARNING),
            entry("debug", CloudXLogLevel.DEBUG),
            entry("warn", CloudXLogLevel.WARNING),
            entry("error", CloudXLogLevel.ERROR),
        )
        // DEBUG sits below WARNING and is dropped, while WARNING itself and ERROR pass in the
        // order they were logged.
        assertEquals(listOf("warn", "error"), messages)
    }

    @Test
    fun messageFiltersKeepEntriesContainingAnyKeywordIgnoringCase() {
        val messages = collected(
            RemoteLogConfig(minLevel = CloudXLogLevel.VERBOSE, messageFilters = listOf("cache", "MRAID")),
            entry("Cache miss"),
            entry("mraid ready"),
            entry("bid loaded"),
        )
        // Matching is by substring regardless of case: "cache" hits "Cache miss", "MRAID" hits
        // "mraid ready", and "bid loaded" contains neither.
        assertEquals(listOf("Cache miss", "mraid ready"), messages)
    }

    @Test
    fun collectionStopsAfterMaxEntriesCountingOnlyCollectedOnes() {
        val messages = collected(
            RemoteLogConfig(minLevel = CloudXLogLevel.WARNING, maxEntries = 2),
            entry("one"),
            entry("filtered", CloudXLogLevel.DEBUG),
            entry("two"),
            entry("three"),
            entry("four"),
        )
        // The DEBUG entry is dropped by level before it is counted, so "two" is the second
        // collected entry and the limit of 2 shuts out "three" and "four".
        assertEquals(listOf("one", "two"), messages)
    }

    @Test
    fun theTrackersOwnLogsAreNotCollected() {
        val messages = collected(
            RemoteLogConfig(minLevel = CloudXLogLevel.VERBOSE),
            entry("[RemoteLogTelemetryTracker] Sent 3 log entries", tag = "RemoteLogTelemetryTracker"),
            entry("kept"),
        )
        // Even at VERBOSE with no filters, the entry tagged RemoteLogTelemetryTracker is left out,
        // while the entry after it is still collected.
        assertEquals(listOf("kept"), messages)
    }
}
