/*
 * Checks which metrics MetricsTelemetryTracker keeps by flushing its queue into one request to a
 * LoopbackServer and reading the JSON payload, which groups entries in arrays keyed by metric
 * name. A Random handed to the tracker fixes each sample draw, and the hour-long send interval
 * leaves the flush as the only send. Scope and server are ended after every test.
 */
package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.internal.Draws
import io.cloudx.sdk.internal.LoopbackServer
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Telemetry metrics: only configured metrics, a global then a per-metric sample gate, a bounded queue. */
@RunWith(RobolectricTestRunner::class)
class MetricsTelemetryTrackerTest {
    private val server = LoopbackServer()
    private val scope = CoroutineScope(Job())
    private val sdkContext = TelemetrySdkContext(
        "s1", "acc", "org", "app", "appId", "3.0.0", null, "Android", null, "M X", "phone", "15", "", 0,
    )

    @After
    fun tearDown() {
        scope.cancel()
        server.close()
    }

    private fun tracker(config: TelemetryMetricsConfig, random: Random = Random.Default) = MetricsTelemetryTracker(
        sdkContext,
        server.url("/metrics"),
        MetricsTelemetryApi(RuntimeEnvironment.getApplication(), "key", OkHttpClient()),
        config,
        random,
        scope,
    )

    private fun flushed(tracker: MetricsTelemetryTracker): JSONObject {
        runBlocking { tracker.flush() }
        // single() fails unless this flush made the only request so far.
        return JSONObject(server.received.single().body)
    }

    @Test
    fun metricsOutsideConfigAreIgnoredAndBothGatesApply() {
        val tracker = tracker(
            TelemetryMetricsConfig(
                sendIntervalSeconds = 3600,
                sampleRate = 0.5,
                metrics = mapOf("method_create_banner" to TelemetryMetricConfig(sampleRate = 0.5)),
            ),
            // kept (0.1, 0.2), dropped by the global gate (0.9), dropped by the metric's gate (0.3, 0.8)
            Draws(0.1, 0.2, 0.9, 0.3, 0.8),
        )
        // If an unconfigured metric used up a draw, the banner draws would shift and the count
        // asserted below would change.
        tracker.track(TelemetryMetric.CreateMrec(5)) // not configured: no draw
        repeat(3) { tracker.track(TelemetryMetric.CreateBanner(it.toLong())) }
        val payload = flushed(tracker)
        // Traced in draw order: the first banner passes both 0.5 gates at 0.1 and 0.2; the second
        // fails the global gate at 0.9 and takes no metric draw; the third passes at 0.3 but fails
        // its metric's gate at 0.8, leaving one.
        assertEquals(1, payload.getJSONArray("method_create_banner").length())
        assertFalse(payload.has("method_create_mrec"))
    }

    @Test
    fun fullQueueDropsTheOldest() {
        val tracker = tracker(
            TelemetryMetricsConfig(
                sendIntervalSeconds = 3600,
                maxQueueSize = 2,
                metrics = mapOf("method_create_banner" to TelemetryMetricConfig()),
            )
        )
        repeat(3) { tracker.track(TelemetryMetric.CreateBanner(it.toLong())) }
        val banners = flushed(tracker).getJSONArray("method_create_banner")
        // Durations 0, 1 and 2 go into a queue of two, so the first is pushed out and 1 and 2
        // remain, oldest first.
        assertEquals(listOf(1L, 2L), (0 until banners.length()).map { banners.getJSONObject(it).getLong("duration") })
    }
}
