package io.cloudx.sdk.internal.tracker.winloss

import android.content.Context
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.store.CXPendingEventStore
import io.cloudx.sdk.internal.telemetry.postJson
import io.cloudx.sdk.internal.tracker.TrackingFieldResolver
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.isNonRetryableClientError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import org.json.JSONObject

/**
 * Sends win and loss notifications of bids to the config's win/loss endpoint.
 *
 * A notification is a JSON object with `eventType` ("win" or "loss"), `auctionId`, `bidId`,
 * `lossReason` (losses only) and one key per entry of [eventFields] (the config's
 * win/loss payload: key name to tracking field path, resolved by [TrackingFieldResolver], where
 * `sdk.eventType` and `sdk.lossReason` name the notification's own values). A missing value
 * leaves its key out.
 *
 * A notification whose post fails is kept in [store] and sent again by [sendPendingEvents] at the
 * next start; a non-retryable client error drops it.
 */
internal class WinLossTracker(
    private val appKey: String,
    private val endpointUrl: String,
    private val eventFields: Map<String, String>,
    private val trackingFieldResolver: TrackingFieldResolver,
    private val store: CXPendingEventStore<String>,
    private val httpClient: OkHttpClient,
    private val scope: CoroutineScope = ThreadUtils.createIOScope("WinLossTracker"),
) {
    private val logger = CXLogger.forComponent("WinLossTracker")

    /** [bid] won [auctionId]. */
    fun trackWin(auctionId: String, bid: Bid) {
        send(buildNotification(auctionId, bid, EVENT_WIN, null))
    }

    /** [bid] lost [auctionId] for [lossReason]. */
    fun trackLoss(auctionId: String, bid: Bid, lossReason: LossReason) {
        send(buildNotification(auctionId, bid, EVENT_LOSS, lossReason))
    }

    /** Sends each notification kept from earlier sessions again. */
    fun sendPendingEvents() {
        scope.launch {
            val pending = store.readAllAndClear()
            if (pending.isNotEmpty()) logger.d("Sending ${pending.size} pending win/loss notifications")
            pending.forEach { post(it) }
        }
    }

    private fun buildNotification(
        auctionId: String,
        bid: Bid,
        eventType: String,
        lossReason: LossReason?,
    ): String {
        val extras = mapOf("sdk.eventType" to eventType, "sdk.lossReason" to lossReason?.code)
        return JSONObject().apply {
            put("eventType", eventType)
            put("auctionId", auctionId)
            put("bidId", bid.id)
            lossReason?.let { put("lossReason", it.code) }
            eventFields.forEach { (key, path) ->
                trackingFieldResolver.resolveField(auctionId, bid, path, extras)?.let { put(key, it) }
            }
        }.toString()
    }

    private fun send(notification: String) {
        scope.launch { post(notification) }
    }

    private suspend fun post(notification: String) {
        val result = httpClient.postJson(endpointUrl, notification, appKey)
        if (result !is CXResult.Failure) return
        if (isNonRetryableClientError(result.error.code)) {
            logger.w("Discarding win/loss notification after client error: ${result.error.message}")
        } else {
            logger.d("Keeping failed win/loss notification for the next start")
            store.append(notification)
        }
    }

    companion object {
        private const val EVENT_WIN = "win"
        private const val EVENT_LOSS = "loss"

        fun create(
            appContext: Context,
            appKey: String,
            endpointUrl: String,
            eventFields: Map<String, String>,
            trackingFieldResolver: TrackingFieldResolver,
            store: CXPendingEventStore<String>,
        ): WinLossTracker = WinLossTracker(
            appKey = appKey,
            endpointUrl = endpointUrl,
            eventFields = eventFields,
            trackingFieldResolver = trackingFieldResolver,
            store = store,
            httpClient = CloudXHttpClient.instance(appContext),
        )
    }
}
