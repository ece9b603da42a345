/*
 * Builds revenue (ILRD) events by pairing each provider event with the latest unfilled auction of
 * the same ad format, and posts them as JSON through trackerApi. All wiring happens at
 * construction. init subscribes the IlrdService and collects its events. It also collects
 * auctionResults to keep one no-fill auction per ad type. Each incoming event starts sendEvent in
 * its own coroutine, which removes the matching auction, builds an IlrdEvent, serializes it and
 * sends it. stop() unsubscribes the service and cancels every child coroutine of scope.
 */
package io.cloudx.sdk.internal.ilrd

import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.AuctionResult
import io.cloudx.sdk.internal.ilrd.model.IlrdEvent
import io.cloudx.sdk.internal.ilrd.model.IlrdProviderEvent
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * Listens to ILRD events and auction results to produce fully-formed
 * `IlrdEvent` objects and send them via the tracker.
 *
 * Correlates events from the ILRD service with the auctions based on ad format.
 */
internal class IlrdTracker(
    private val accountId: String,
    private val sessionId: String,
    private val sdkVersion: String,
    private val ilrdService: IlrdService,
    private val trackerApi: IlrdTrackerApi,
    auctionResults: SharedFlow<AuctionResult>,
    private val scope: CoroutineScope = ThreadUtils.createIOScope(TAG)
) {

    private val logger = CXLogger.forComponent(TAG)

    // key - ad format
    private val noFillAuctions = ConcurrentHashMap<AdType, AuctionResult>()

    init {
        // If subscribe fails, provider events are never collected, but auction results are still
        // tracked below.
        when (val result = ilrdService.subscribe()) {
            is CXResult.Success -> {
                ilrdService.events
                    .onEach { sendEvent(it) }
                    .launchIn(scope)
            }
            is CXResult.Failure -> {
                logger.w("ILRD subscribe failed: ${result.error.formattedMessage}")
            }
        }

        auctionResults
            .onEach {
                // Example: a banner no-fill auction A followed by a filled banner auction B leaves
                // no banner entry. Two banner no-fills in a row keep only the second. Any value
                // other than true stores the auction.
                when(it.filled) {
                    true -> noFillAuctions.remove(it.adType)
                    else -> noFillAuctions[it.adType] = it
                }
            }
            .launchIn(scope)
    }

    fun stop() {
        ilrdService.unsubscribe()
        // Only the children are cancelled: both collectors and any pending sends stop, but the
        // scope's own job stays active.
        scope.coroutineContext.cancelChildren()
    }

    /**
     * Send ILRD event.
     */
    private fun sendEvent(providerEvent: IlrdProviderEvent): Job = scope.launch {

        // Removal makes the pairing one-shot, so a second event of the same format before another
        // no-fill gets null auction and ad unit ids.
        val auctionResult = popAuctionResult(providerEvent.adFormat)
        val ilrdEvent = IlrdEvent(
            accountId = accountId,
            sessionId = sessionId,
            os = "android",
            sdkVersion = sdkVersion,
            cxAuctionId = auctionResult?.auctionId,
            cxAdUnitId = auctionResult?.adUnitId,
            providerEvent = providerEvent
        )

        val json = ilrdEvent.toJsonString()

        logger.d("ILRD event: $json")

        when(val result = trackerApi.send(json)) {
            is CXResult.Success ->  Unit
            is CXResult.Failure -> logger.w("Failed to send ILRD event: ${result.error.formattedMessage}")
        }
    }

    private fun popAuctionResult(adFormat: AdType?): AuctionResult? {
        // Events with no ad format never consume a stored auction.
        if (adFormat == null) return null
        return noFillAuctions.remove(adFormat)
    }

    /**
     * Serializes this ILRD event to a JSON string.
     *
     * This method constructs a JSON object by extracting all relevant fields
     * from the wrapped `IlrdProviderEvent`.
     *
     * @return A JSON string representation of the event.
     */
    private fun IlrdEvent.toJsonString(): String {

        val obj = JSONObject()
        obj.put("accountId", accountId)
        obj.put("sessionId", sessionId)
        obj.put("os", os)
        obj.put("sdkVersion", sdkVersion)

        // Absent values leave their keys out of the JSON instead of writing nulls. The same
        // pattern applies to every optional field below.
        if (cxAuctionId != null) {
            obj.put("cxAuctionId", cxAuctionId)
        }
        if (cxAdUnitId != null) {
            obj.put("cxAdUnitId", cxAdUnitId)
        }

        // Timestamp and platform are the only provider fields written unconditionally.
        obj.put("timestamp", providerEvent.timestamp)
        obj.put("platform", providerEvent.platform)

        if (providerEvent.revenue != null) {
            obj.put("revenue", providerEvent.revenue)
        }
        if (providerEvent.precision != null) {
            obj.put("precision", providerEvent.precision)
        }
        if (providerEvent.countryCode != null) {
            obj.put("countryCode", providerEvent.countryCode)
        }
        if (providerEvent.networkName != null) {
            obj.put("networkName", providerEvent.networkName)
        }
        if (providerEvent.adUnitId != null) {
            obj.put("adUnitId", providerEvent.adUnitId)
        }
        if (providerEvent.thirdPartyAdPlacementId != null) {
            obj.put("thirdPartyAdPlacementId", providerEvent.thirdPartyAdPlacementId)
        }
        if (providerEvent.adFormat != null) {
            // The ad format is written as its name string.
            obj.put("adFormat", providerEvent.adFormat.name)
        }
        if (providerEvent.creativeId != null) {
            obj.put("creativeId", providerEvent.creativeId)
        }
        if (providerEvent.networkPlacement != null) {
            obj.put("networkPlacement", providerEvent.networkPlacement)
        }
        if (providerEvent.userSegment != null) {
            obj.put("userSegment", providerEvent.userSegment)
        }
        if (providerEvent.id != null) {
            obj.put("id", providerEvent.id)
        }

        // Produces compact JSON with no added whitespace, which becomes the request payload for
        // trackerApi.send.
        return obj.toString()
    }

    private companion object {
        const val TAG = "IlrdTracker"
    }
}
