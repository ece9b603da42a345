/*
 * Records what happens to one loaded ad after it is shown. Each track method sends the same facts
 * to several sinks, so the ad's records stay consistent: impressions, clicks and rewards go to the
 * tracking endpoint and to event telemetry, and adapter errors go to metrics and metrics
 * telemetry. The bid and auction ids are fixed per instance, and the session tracker keeps counts
 * across ads.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryBidContext
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.tracker.EventTracker
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.tracker.metrics.MetricsData
import io.cloudx.sdk.internal.tracker.metrics.MetricsTracker
import io.cloudx.sdk.internal.tracker.metrics.MetricsType

/**
 * Tracks what happens to one loaded ad: impression, click, reward and adapter errors, as
 * tracking events, telemetry and metrics of the auction [impressionId] and its [bid].
 */
internal class AdLifecycleTracker(
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val metricsTracker: MetricsTracker,
    private val eventTracker: EventTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val impressionId: String,
    private val adUnitId: String,
    private val bid: Bid,
    private val adType: AdType,
) {
    /**
     * Built once because the bid never changes, and reused by every track call.
     */
    private val bidContext = bid.toTelemetryBidContext()

    /**
     * Built fresh on each call; trackError passes nothing, so its placement and custom data are
     * null.
     */
    private fun auctionContext(placement: String? = null, customData: String? = null) =
        TelemetryAuctionContext(impressionId, adUnitId, adType.name, placement, customData)

    /** The first impression of the session also reports the time it took to get there. */
    fun trackImpression(placement: String?, customData: String?) {
        sessionMetricsTracker.recordImpression(adType)
        // A null result skips the block, so the time-to-first-ad metric is sent only when a
        // duration comes back.
        sessionMetricsTracker.maybeRecordFirstImpression()?.let { millis ->
            metricsTracker.trackNetworkCall(MetricsType.Network.TimeToFirstAd, MetricsData().durationMs(millis))
            metricsTelemetryTracker.track(TelemetryMetric.TimeToFirstAd(millis))
        }
        eventTracker.trackImpression(impressionId, bid)
        eventTelemetryTracker.trackImpression(auctionContext(placement, customData), bidContext)
    }

    /** Clicks are counted per auction, so a repeated click carries a higher count. */
    fun trackClick(placement: String?, customData: String?) {
        // For example, a second click on the same auction's ad gives 2, and both sinks get that
        // same count.
        val clickCount = sessionMetricsTracker.incrementAndGetClickCount(impressionId)
        eventTracker.trackClick(impressionId, bid, clickCount)
        eventTelemetryTracker.trackClick(auctionContext(placement, customData), bidContext, clickCount)
    }

    fun trackReward(reward: CloudXReward, placement: String?, customData: String?) {
        // Only telemetry receives the reward's amount and label; the tracking endpoint gets just
        // the auction id and bid.
        eventTracker.trackReward(impressionId, bid)
        eventTelemetryTracker.trackReward(
            auctionContext(placement, customData), bidContext, reward.amount, reward.label
        )
    }

    fun trackError(error: CloudXError) {
        // Errors are counted against the bid's network, so failures can be grouped by network.
        metricsTracker.trackNetworkCall(
            MetricsType.Network.AdapterError,
            MetricsData().adNetwork(bid.adNetwork).error(error)
        )
        metricsTelemetryTracker.track(
            TelemetryMetric.AdapterError(auctionContext(), bidContext, error.toTelemetryError())
        )
    }
}
