package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.bid.BidApi
import io.cloudx.sdk.internal.bid.BidRequestProvider
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.tracker.EventTracker
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.randomUUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Runs the auctions of one ad unit: requests bids through [bidApi], ranks them, then builds each
 * bid's adapter delegate with [createDelegate] in rank order until one loads. A bid whose adapter
 * fails or does not load within the adapter timeout is dropped for the next one; when none is
 * left the auction is a no-fill.
 */
internal class AuctionCoordinator<out T : CXAdapterDelegate>(
    private val bidRequestProvider: BidRequestProvider,
    private val params: BidRequestProvider.Params,
    private val bidApi: BidApi,
    private val eventTracker: EventTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val createDelegate: (AdapterParams) -> T,
) {
    private val logger = CXLogger.forAdUnit("AuctionCoordinator", params.adUnitId)

    suspend fun runAuction(adapterTimeoutMillis: Long): AuctionOutcome<T> {
        val requestId = randomUUID()
        val bidRequest = bidRequestProvider.invoke(params, requestId)
        eventTelemetryTracker.trackBidRequest(
            TelemetryAuctionContext(requestId, params.adUnitId, params.adType.name)
        )

        val response = when (val result = bidApi.requestBid(params.appKey, bidRequest)) {
            is CXResult.Success -> result.value
            is CXResult.Failure -> {
                val error = result.error
                if (error.code != CloudXErrorCode.NO_FILL) {
                    logger.w("Bid request failed: $error")
                    eventTracker.trackError("Bid request failed for ad unit ${params.adUnitId}", error.message.orEmpty())
                    eventTelemetryTracker.trackError("Bid request failed for ad unit ${params.adUnitId}", error.message)
                }
                return AuctionOutcome(requestId, null, emptyList(), emptyList(), error)
            }
        }

        val rankedBids = response.seatBids
            .flatMap { it.bids }
            .sortedBy { it.rank }
            .map { bid ->
                RankedBid(bid) { createDelegate(AdapterParams(response.auctionId, params.adUnitId, bid)) }
            }
        logger.d("Auction ${response.auctionId}: ${rankedBids.size} bids")
        return loadInRankOrder(response.auctionId, rankedBids, adapterTimeoutMillis)
    }
}

/**
 * Loads [rankedBids] one by one in list order, each within [adapterTimeoutMillis], and stops at
 * the first that loads. A delegate that fails, throws or times out is destroyed. Bids after the
 * winner are not tried and come back as [AuctionOutcome.outbidBids].
 */
internal suspend fun <T : CXAdapterDelegate> loadInRankOrder(
    auctionId: String,
    rankedBids: List<RankedBid<T>>,
    adapterTimeoutMillis: Long,
): AuctionOutcome<T> {
    val failedBids = mutableListOf<FailedBid>()
    rankedBids.forEachIndexed { index, rankedBid ->
        val startedAt = System.currentTimeMillis()
        var delegate: T? = null
        val error: CloudXError? = try {
            val created = rankedBid.createAdapter()
            delegate = created
            when (withTimeoutOrNull(adapterTimeoutMillis) { created.load() }) {
                true -> null
                false -> created.lastErrorEvent.value ?: CloudXErrorCode.ADAPTER_NO_FILL.toCloudXError()
                null -> CloudXErrorCode.ADAPTER_TIMEOUT.toCloudXError("No load within $adapterTimeoutMillis ms")
            }
        } catch (e: CancellationException) {
            delegate?.destroy()
            throw e
        } catch (e: Exception) {
            CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(e.message, e)
        }
        val durationMillis = System.currentTimeMillis() - startedAt
        val loaded = delegate
        if (error == null && loaded != null) {
            return AuctionOutcome(
                auctionId = auctionId,
                winner = Winner(loaded, rankedBid.bid, durationMillis),
                failedBids = failedBids,
                outbidBids = rankedBids.drop(index + 1).map { it.bid },
                error = null,
            )
        }
        loaded?.destroy()
        failedBids += FailedBid(rankedBid.bid, error ?: CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(), durationMillis)
    }
    return AuctionOutcome(
        auctionId = auctionId,
        winner = null,
        failedBids = failedBids,
        outbidBids = emptyList(),
        error = CloudXErrorCode.NO_FILL.toCloudXError(),
    )
}

/**
 * How an auction ended: the [winner] whose ad loaded, or the [error] (NO_FILL when no bid's ad
 * loaded); the bids whose ads failed on the way, and the lower bids left untried.
 */
internal data class AuctionOutcome<out T : CXAdapterDelegate>(
    val auctionId: String,
    val winner: Winner<T>?,
    val failedBids: List<FailedBid>,
    val outbidBids: List<Bid>,
    val error: CloudXError?,
)

internal data class Winner<out T : CXAdapterDelegate>(val delegate: T, val bid: Bid, val loadMillis: Long)

internal data class FailedBid(val bid: Bid, val error: CloudXError, val loadMillis: Long)
