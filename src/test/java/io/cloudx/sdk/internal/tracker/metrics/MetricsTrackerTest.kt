/*
 * Builds a MetricsTracker over a PayloadBuilder and an EventTrackerBulkApi that posts to a
 * LoopbackServer, then checks which tracked calls reach the one bulk request a flush sends. The
 * config's flags, sample rate and queue bound decide what is kept. A Random passed in fixes each
 * sample draw, and the hour-long interval leaves flushing to the test. The posted body is a JSON
 * array of events, and each event's eventName tells which metric it is.
 */
package io.cloudx.sdk.internal.tracker.metrics

import io.cloudx.sdk.internal.Draws
import io.cloudx.sdk.internal.LoopbackServer
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.geo.GeoInfo
import io.cloudx.sdk.internal.privacy.PrivacyService
import io.cloudx.sdk.internal.tracker.PayloadBuilder
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.tracker.TrackingFieldResolver
import io.cloudx.sdk.internal.tracker.bulk.EventTrackerBulkApi
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Which metrics the tracker keeps (config flags, sample rate) and how its queue is bounded. */
@RunWith(RobolectricTestRunner::class)
class MetricsTrackerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = LoopbackServer()
    private val scope = CoroutineScope(Job())

    @After
    fun tearDown() {
        scope.cancel()
        server.close()
    }

    /**
     * Only config and random differ between tests; resolver, payload builder and endpoint stay the
     * same.
     */
    private fun tracker(config: Config.MetricsConfig, random: Random = Random.Default): MetricsTracker {
        val resolver = TrackingFieldResolver(
            "s1", "3.0.0", null, "phone", 4, "", { "app" }, emptyList(), JSONObject(), null,
            PrivacyService(context, GeoInfo.EMPTY),
        )
        val payloadBuilder = PayloadBuilder(
            "acc", "appId", "key", "s1", "3.0.0", null, "app", "1.0", "M", "X", "15", { null },
            SessionMetricsTracker(), resolver,
        )
        val bulkApi = EventTrackerBulkApi(context, server.url("/bulk"), OkHttpClient())
        return MetricsTracker("acc", config, payloadBuilder, bulkApi, random, scope)
    }

    /** Names of the metrics of the one batch posted by a flush. */
    private fun flushedNames(tracker: MetricsTracker): List<String> {
        runBlocking { tracker.flush() }
        // single() fails unless this flush made the only request so far, which the last test
        // relies on when it flushes twice.
        val batch = JSONArray(server.received.single().body)
        return (0 until batch.length()).map { batch.getJSONObject(it).getString("eventName") }
    }

    /**
     * Each call gets its own duration, though the assertions check only names.
     */
    private fun data(ms: Long) = MetricsData().durationMs(ms)

    @Test
    fun onlyMetricsEnabledByConfigAreTracked() {
        val tracker = tracker(
            Config.MetricsConfig(
                sendIntervalSeconds = 3600, sdkApiCallsEnabled = false,
                networkCallsEnabled = true, networkCallsGeoReqEnabled = false,
            )
        )
        tracker.trackNetworkCall(MetricsType.Network.BidRequest, data(1)) // unset flag follows the group
        tracker.trackNetworkCall(MetricsType.Network.GeoApi, data(2))
        tracker.trackMethodCall(MetricsType.Method.BannerRefresh)
        // BidRequest follows networkCallsEnabled, GeoApi is switched off by its own flag, and
        // BannerRefresh falls under the disabled SDK API calls group, leaving one name.
        assertEquals(listOf("network_call_bid_req"), flushedNames(tracker))
    }

    @Test
    fun sampleRateDropsDrawsAboveIt() {
        val tracker = tracker(
            Config.MetricsConfig(sendIntervalSeconds = 3600, sampleRate = 0.5, networkCallsEnabled = true),
            Draws(0.5, 0.51, 0.9),
        )
        tracker.trackNetworkCall(MetricsType.Network.SdkInit, data(1))
        tracker.trackNetworkCall(MetricsType.Network.GeoApi, data(2))
        tracker.trackNetworkCall(MetricsType.Network.BidRequest, data(3))
        // Taking the draws in order against a rate of 0.5: SdkInit draws 0.5 and is kept, so a
        // draw equal to the rate passes, while 0.51 and 0.9 drop GeoApi and BidRequest.
        assertEquals(listOf("network_call_sdk_init_req"), flushedNames(tracker))
    }

    @Test
    fun fullQueueDropsTheOldestAndFlushEmptiesIt() {
        val tracker = tracker(
            Config.MetricsConfig(sendIntervalSeconds = 3600, maxQueueSize = 2, networkCallsEnabled = true)
        )
        tracker.trackNetworkCall(MetricsType.Network.SdkInit, data(1))
        tracker.trackNetworkCall(MetricsType.Network.GeoApi, data(2))
        tracker.trackNetworkCall(MetricsType.Network.BidRequest, data(3))
        // With room for two, the third track pushes out SdkInit, and the other two keep their
        // order.
        assertEquals(listOf("network_call_geo_req", "network_call_bid_req"), flushedNames(tracker))

        // The first flush emptied the queue, so the request count below can only stay at one.
        runBlocking { tracker.flush() }
        assertTrue(server.received.size == 1) // an empty queue sends nothing
    }
}
