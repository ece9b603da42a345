/*
 * Builds one set of the SDK's tracking objects for a test and hands out AdLifecycleTrackers wired
 * to them. Fields are set up in declaration order, and later ones reuse earlier ones. The resolver
 * and one SessionMetricsTracker feed the payload builder. That builder and one bulk API feed both
 * the metrics and event trackers, and one telemetry context feeds both telemetry trackers. Every
 * lifecycle tracker made from one instance therefore shares the same session tracker and
 * pending-event files.
 */
package io.cloudx.sdk.internal.ads

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.geo.GeoInfo
import io.cloudx.sdk.internal.privacy.PrivacyService
import io.cloudx.sdk.internal.store.CXPendingEventStore
import io.cloudx.sdk.internal.telemetry.EventTelemetryApi
import io.cloudx.sdk.internal.telemetry.EventTelemetryEndpoints
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryApi
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.PendingTelemetryEvent
import io.cloudx.sdk.internal.telemetry.TelemetrySdkContext
import io.cloudx.sdk.internal.tracker.EventTracker
import io.cloudx.sdk.internal.tracker.EventTrackerApi
import io.cloudx.sdk.internal.tracker.PayloadBuilder
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.tracker.TrackingFieldResolver
import io.cloudx.sdk.internal.tracker.bulk.EventAM
import io.cloudx.sdk.internal.tracker.bulk.EventTrackerBulkApi
import io.cloudx.sdk.internal.tracker.metrics.MetricsTracker
import java.io.File
import org.json.JSONObject

/**
 * The SDK's real trackers, as the ad classes get them, posting to a closed loopback port and
 * keeping undelivered events under the cache dir. Telemetry endpoints are left out.
 */
internal class AdTestTrackers(context: Context) {
    /**
     * Every tracker that posts, through EventTrackerApi or the bulk API, gets this one address.
     */
    private val closedUrl = "http://127.0.0.1:9/track"
    /**
     * Both pending stores write their JSON-lines files in this folder, as events.jsonl and
     * telemetry.jsonl.
     */
    private val dir = File(context.cacheDir, "ad-test-trackers")
    private val resolver = TrackingFieldResolver(
        sessionId = "s1", sdkVersion = "3.0.0", pluginVersion = null, deviceTypeValue = "phone",
        deviceTypeRaw = 4, ifaValue = "", appPackageProvider = { "app" }, trackerFields = emptyList(),
        rawJson = JSONObject(), hashedGeoIp = null, privacyService = PrivacyService(context, GeoInfo.EMPTY),
    )
    private val sessionMetricsTracker = SessionMetricsTracker()
    private val payloadBuilder = PayloadBuilder(
        "acc", "appId", "key", "s1", "3.0.0", null, "app", "1.0", "M", "X", "15", { null },
        sessionMetricsTracker, resolver,
    )
    private val bulkApi = EventTrackerBulkApi(context, closedUrl)
    private val telemetryContext = TelemetrySdkContext(
        "s1", "acc", "org", "app", "appId", "3.0.0", null, "Android", null, "M X", "phone", "15", "", 0,
    )

    /**
     * Public because BannerManager takes these two trackers directly rather than a lifecycle
     * tracker.
     */
    val metricsTracker = MetricsTracker("acc", Config.MetricsConfig(), payloadBuilder, bulkApi)
    val metricsTelemetryTracker = MetricsTelemetryTracker(telemetryContext, null, MetricsTelemetryApi(context, "key"))
    private val eventTracker = EventTracker(
        "acc", resolver, payloadBuilder, EventTrackerApi(context, closedUrl), bulkApi,
        CXPendingEventStore(File(dir, "events.jsonl"), EventAM::toJsonLine, EventAM::fromJsonLine),
    )
    private val eventTelemetryTracker = EventTelemetryTracker(
        telemetryContext,
        EventTelemetryEndpoints(null, null, null, null, null, null, null, null),
        EventTelemetryApi(context, "key"),
        CXPendingEventStore(File(dir, "telemetry.jsonl"), PendingTelemetryEvent::toJsonLine, PendingTelemetryEvent::fromJsonLine),
    )

    /**
     * Each call builds a new tracker for one bid and ad type over the shared trackers above, with
     * the auction id fixed at auction-1 and the ad unit at unit.
     */
    fun lifecycleTracker(bid: Bid, adType: AdType) = AdLifecycleTracker(
        sessionMetricsTracker, metricsTracker, eventTracker, eventTelemetryTracker,
        metricsTelemetryTracker, "auction-1", "unit", bid, adType,
    )

    companion object {
        // Bids differ only by rank and network; the id comes from the rank, so rank 4 gives bid-4,
        // which AuctionCoordinatorTest reads back.
        fun bid(rank: Int, network: AdNetwork = AdNetwork.CloudX) = Bid(
            id = "bid-$rank", adm = "<html></html>", revenue = 1.0, adNetwork = network, rank = rank,
            adapterExtras = Bundle(), rawJson = JSONObject(),
        )
    }
}
