package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryBidContext
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.tracker.EventTracker
import io.cloudx.sdk.internal.tracker.metrics.MetricsData
import io.cloudx.sdk.internal.tracker.metrics.MetricsTracker
import io.cloudx.sdk.internal.tracker.metrics.MetricsType
import io.cloudx.sdk.internal.tracker.winloss.LossReason
import io.cloudx.sdk.internal.tracker.winloss.WinLossTracker
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Loads one ad of an ad unit: runs an auction through [auctionCoordinator] and reports its
 * outcome. The winning bid gets a win, the bids whose ads failed a technical-error loss and the
 * untried lower bids a lost-to-higher-bid loss, each to the win/loss endpoint, the tracking
 * endpoint and telemetry, with the adapter load times as metrics. Every auction that got an answer
 * is also published on [auctionResults].
 */
internal class AdLoader<out T : CXAdapterDelegate>(
    private val adUnitId: String,
    private val auctionCoordinator: AuctionCoordinator<T>,
    private val adapterTimeoutMillis: Int,
    private val winLossTracker: WinLossTracker,
    private val eventTracker: EventTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTracker: MetricsTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val adType: AdType,
) : AdSource<T> {
    /** The loaded ad, or the auction's error (NO_FILL when no bid's ad loaded). */
    override suspend fun load(): CXResult<T> {
        val outcome = auctionCoordinator.runAuction(adapterTimeoutMillis.toLong())
        val auction = TelemetryAuctionContext(outcome.auctionId, adUnitId, adType.name)

        outcome.failedBids.forEach { failed ->
            trackLoss(outcome.auctionId, auction, failed.bid, LossReason.TechnicalError, failed)
        }
        outcome.winner?.let { winner ->
            winLossTracker.trackWin(outcome.auctionId, winner.bid)
            eventTracker.trackWin(outcome.auctionId, winner.bid)
            val bidContext = winner.bid.toTelemetryBidContext()
            eventTelemetryTracker.trackLoadSuccess(auction, bidContext)
            metricsTracker.trackNetworkCall(
                MetricsType.Network.AdapterLoad,
                MetricsData().durationMs(winner.loadMillis).adNetwork(winner.bid.adNetwork)
            )
            metricsTelemetryTracker.track(TelemetryMetric.AdapterLoad(auction, bidContext, winner.loadMillis))
        }
        outcome.outbidBids.forEach { bid ->
            trackLoss(outcome.auctionId, auction, bid, LossReason.LostToHigherBid, null)
        }

        val winner = outcome.winner
        val error = outcome.error
        if (winner != null || error?.code == CloudXErrorCode.NO_FILL) {
            _auctionResults.tryEmit(AuctionResult(adType, outcome.auctionId, adUnitId, winner != null))
        }
        return when {
            winner != null -> winner.delegate.toSuccess()
            else -> CXResult.Failure(error ?: CloudXErrorCode.NO_FILL.toCloudXError())
        }
    }

    private fun trackLoss(
        auctionId: String,
        auction: TelemetryAuctionContext,
        bid: Bid,
        lossReason: LossReason,
        failed: FailedBid?,
    ) {
        winLossTracker.trackLoss(auctionId, bid, lossReason)
        eventTracker.trackLoss(auctionId, bid, lossReason)
        val bidContext = bid.toTelemetryBidContext()
        eventTelemetryTracker.trackLoss(auction, bidContext, lossReason, failed?.error)
        if (failed != null) {
            metricsTracker.trackNetworkCall(
                MetricsType.Network.AdapterLoad,
                MetricsData().durationMs(failed.loadMillis).adNetwork(bid.adNetwork).error(failed.error)
            )
            metricsTelemetryTracker.track(
                TelemetryMetric.AdapterLoad(auction, bidContext, failed.loadMillis, failed.error.toTelemetryError())
            )
        }
    }

    companion object {
        private val _auctionResults = MutableSharedFlow<AuctionResult>(extraBufferCapacity = 64)

        /** The result of every answered auction of every ad unit, filled or not. */
        val auctionResults: SharedFlow<AuctionResult> = _auctionResults.asSharedFlow()
    }
}
