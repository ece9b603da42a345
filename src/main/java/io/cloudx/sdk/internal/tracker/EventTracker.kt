package io.cloudx.sdk.internal.tracker

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.store.CXPendingEventStore
import io.cloudx.sdk.internal.tracker.bulk.EventAM
import io.cloudx.sdk.internal.tracker.bulk.EventTrackerBulkApi
import io.cloudx.sdk.internal.tracker.winloss.LossReason
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.isNonRetryableClientError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Posts SDK and ad events (init, error, impression, click, reward, win, loss, crash) to the
 * config's tracking endpoint.
 *
 * An event whose post fails is kept in [store] (on disk) and sent again, through the bulk
 * endpoint, by [retryPendingEvents] at the next start. A non-retryable client error (4xx other
 * than 429) drops the event instead.
 */
internal class EventTracker(
    private val accountId: String,
    private val trackingFieldResolver: TrackingFieldResolver,
    private val payloadBuilder: PayloadBuilder,
    private val eventTrackerApi: EventTrackerApi,
    private val bulkApi: EventTrackerBulkApi,
    private val store: CXPendingEventStore<EventAM>,
    private val scope: CoroutineScope = ThreadUtils.createIOScope("EventTracker"),
) {
    private val logger = CXLogger.forComponent("EventTracker")

    /**
     * Reads and clears the events kept from earlier sessions and sends them as one bulk batch; if
     * that fails too, they are kept again for the next start.
     */
    fun retryPendingEvents() {
        scope.launch {
            val pending = store.readAllAndClear()
            if (pending.isEmpty()) return@launch
            logger.d("Retrying ${pending.size} pending tracking events")
            persistOnFailure(bulkApi.send(pending), pending)
        }
    }

    /** SDK initialised. */
    fun trackSdkInit() {
        track(EVENT_SDK_INIT)
    }

    /** An SDK error outside an auction. */
    fun trackError(message: String, details: String) {
        track(EVENT_ERROR, fields = mapOf("message" to message, "details" to details))
    }

    /** [bid] of [auctionId] was shown. */
    fun trackImpression(auctionId: String, bid: Bid) {
        track(EVENT_IMPRESSION, auctionId, bid)
    }

    /** [bid] of [auctionId] was clicked, the [clickCount]th time. */
    fun trackClick(auctionId: String, bid: Bid, clickCount: Int) {
        track(EVENT_CLICK, auctionId, bid, mapOf("clickCount" to clickCount))
    }

    /** The user earned the reward of the rewarded [bid]. */
    fun trackReward(auctionId: String, bid: Bid) {
        track(EVENT_REWARD, auctionId, bid)
    }

    /** [bid] won [auctionId] and its ad loaded. */
    fun trackWin(auctionId: String, bid: Bid) {
        track(EVENT_WIN, auctionId, bid)
    }

    /** [bid] lost [auctionId] for [lossReason]. */
    fun trackLoss(auctionId: String, bid: Bid, lossReason: LossReason) {
        track(EVENT_LOSS, auctionId, bid, mapOf("lossReason" to lossReason.code))
    }

    /** Sends an event built earlier, such as a crash kept from the previous session. */
    fun send(event: EventAM) {
        scope.launch {
            persistOnFailure(eventTrackerApi.send(event), listOf(event))
        }
    }

    /**
     * The payload is built now, so it holds the session's state at the time of the event. Tracker
     * fields can name the event (`sdk.eventName`) and its fields (`sdk.<field>`).
     */
    private fun track(
        eventName: String,
        auctionId: String? = null,
        bid: Bid? = null,
        fields: Map<String, Any?> = emptyMap(),
    ) {
        val event = EventAM(
            eventName = eventName,
            accountId = accountId,
            payload = payloadBuilder.build(
                tracking = trackingFieldResolver.buildPayload(
                    auctionId,
                    bid,
                    fields.mapKeys { "sdk.${it.key}" } + ("sdk.eventName" to eventName),
                ),
                fields = fields,
            ),
        )
        send(event)
    }

    private suspend fun persistOnFailure(result: CXResult<Unit>, events: List<EventAM>) {
        if (result !is CXResult.Failure) return
        if (isNonRetryableClientError(result.error.code)) {
            logger.w("Discarding ${events.size} tracking events after client error: ${result.error.message}")
        } else {
            logger.d("Keeping ${events.size} failed tracking events for the next start")
            events.forEach { store.append(it) }
        }
    }

    companion object {
        const val EVENT_SDK_INIT = "sdk_init"
        const val EVENT_ERROR = "error"
        const val EVENT_IMPRESSION = "impression"
        const val EVENT_CLICK = "click"
        const val EVENT_REWARD = "reward"
        const val EVENT_WIN = "win"
        const val EVENT_LOSS = "loss"
        const val EVENT_CRASH = "crash"
    }
}
