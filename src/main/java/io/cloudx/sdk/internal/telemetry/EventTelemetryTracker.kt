/*
 * Builds JSON telemetry events, posts them on a background coroutine scope, and stores failed
 * deliveries so a later retry pass can resend them. Each track method passes its endpoint and a
 * lambda with event-specific fields to postAsync. postAsync wraps those fields with a header and
 * the SDK context, then hands a one-element batch to sendAndPersistOnFailure. retryPendingEvents
 * drains the store, groups events by endpoint and sends them through the same method, so events
 * that fail again are stored again. Failures whose error code counts as a non-retryable client
 * error are dropped instead of stored.
 */
package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.isNonRetryableClientError
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.store.CXPendingEventStore
import io.cloudx.sdk.internal.tracker.winloss.LossReason
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Emits event telemetry and persists failed deliveries so that they can be
 * retried later through [retryPendingEvents].
 */
internal class EventTelemetryTracker(
    private val context: TelemetrySdkContext,
    private val endpoints: EventTelemetryEndpoints,
    private val api: EventTelemetryApi,
    private val pendingEventStore: CXPendingEventStore<PendingTelemetryEvent>,
    private val scope: CoroutineScope = ThreadUtils.createIOScope("EventTelemetryTracker"),
) {
    private val logger = CXLogger.forComponent("EventTelemetryTracker")

    /**
     * Reads and clears all persisted telemetry events and retries them
     * asynchronously, grouped by endpoint.
     */
    fun retryPendingEvents() {
        scope.launch {
            // Reading and clearing in one step takes every event out before sending. Only events
            // that fail again with a retryable error are appended back.
            val pending = pendingEventStore.readAllAndClear()
            if (pending.isEmpty()) return@launch

            logger.d("Retrying ${pending.size} pending telemetry events")

            // Grouping sends all events for one endpoint in a single post call. For example, two
            // stored click events and one error event become two requests.
            pending.groupBy { it.endpointUrl }
                .forEach { (endpointUrl, pendingForEndpoint) ->
                    val payloads = pendingForEndpoint.mapNotNull { pendingEvent ->
                        runCatching { JSONObject(pendingEvent.event) }.getOrNull()
                    }
                    sendAndPersistOnFailure(
                        endpointUrl = endpointUrl,
                        payloads = payloads,
                        pendingEvents = pendingForEndpoint,
                    )
                }
        }
    }

    /** Init event carrying only the header and SDK context. */
    fun trackInit() {
        // The empty block leaves only the header and context that postAsync adds.
        postAsync(endpointUrl = endpoints.init) { }
    }

    /** Bid request event including auction context. */
    fun trackBidRequest(auction: TelemetryAuctionContext) {
        postAsync(endpointUrl = endpoints.bidReq) { payload ->
            payload.put("auction", auction.toJson())
        }
    }

    /** Load success event including auction and bid context. */
    fun trackLoadSuccess(auction: TelemetryAuctionContext, bid: TelemetryBidContext) {
        postAsync(endpointUrl = endpoints.loadSuccess) { payload ->
            payload.put("auction", auction.toJson())
            payload.put("bid", bid.toJson())
        }
    }

    /** Loss telemetry with the loss reason and optional error. */
    fun trackLoss(
        auction: TelemetryAuctionContext,
        bid: TelemetryBidContext,
        lossReason: LossReason,
        error: CloudXError? = null,
    ) {
        postAsync(endpointUrl = endpoints.loss) { payload ->
            payload.put("auction", auction.toJson())
            payload.put("bid", bid.toJson())
            payload.put("lossReason", lossReason.code)
            // errorCode and errorMessage are added only when an error is given. Otherwise the loss
            // payload has neither key.
            error?.let {
                payload.put("errorCode", it.code.code)
                payload.put("errorMessage", it.message)
            }
        }
    }

    /** Impression event including auction and bid context. */
    fun trackImpression(auction: TelemetryAuctionContext, bid: TelemetryBidContext) {
        postAsync(endpointUrl = endpoints.impression) { payload ->
            payload.put("auction", auction.toJson())
            payload.put("bid", bid.toJson())
        }
    }

    /** Click event with the click count. */
    fun trackClick(auction: TelemetryAuctionContext, bid: TelemetryBidContext, clickCount: Int) {
        postAsync(endpointUrl = endpoints.click) { payload ->
            payload.put("auction", auction.toJson())
            payload.put("bid", bid.toJson())
            payload.put("clickCount", clickCount)
        }
    }

    /** Rewarded-ad reward event with reward metadata. */
    fun trackReward(
        auction: TelemetryAuctionContext,
        bid: TelemetryBidContext,
        rewardAmount: Int,
        rewardLabel: String,
    ) {
        postAsync(endpointUrl = endpoints.reward) { payload ->
            payload.put("auction", auction.toJson())
            payload.put("bid", bid.toJson())
            payload.put("rewardAmount", rewardAmount)
            payload.put("rewardLabel", rewardLabel)
        }
    }

    /** SDK/client error event independent from a specific auction or bid. */
    fun trackError(message: String, details: String?) {
        postAsync(endpointUrl = endpoints.error) { payload ->
            payload.put("message", message)
            // Null, empty or whitespace-only details leave the details key out entirely.
            details?.takeIf { it.isNotBlank() }?.let {
                payload.put("details", it)
            }
        }
    }

    /** Builds a full event envelope and sends it asynchronously. */
    private fun postAsync(endpointUrl: String?, block: (JSONObject) -> Unit) {
        // A null endpoint drops the event silently. Nothing is built, sent or stored.
        if (endpointUrl == null) return

        scope.launch {
            // Header and context are put before the block runs, so a block writing either key
            // would replace it.
            val payload = JSONObject().apply {
                put("header", newTelemetryHeader())
                put("context", context.toJson())
                block(this)
            }

            // The pending copy is the serialized payload, which retryPendingEvents later parses
            // back into a JSONObject.
            sendAndPersistOnFailure(
                endpointUrl = endpointUrl,
                payloads = listOf(payload),
                pendingEvents = listOf(
                    PendingTelemetryEvent(
                        endpointUrl = endpointUrl,
                        event = payload.toString(),
                    ),
                ),
            )
        }
    }

    private suspend fun sendAndPersistOnFailure(
        endpointUrl: String,
        payloads: List<JSONObject>,
        pendingEvents: List<PendingTelemetryEvent>,
    ) {
        // On success nothing further happens, and the events are kept nowhere.
        when (val result = api.post(endpointUrl, payloads)) {
            is CXResult.Success -> Unit
            is CXResult.Failure -> {
                // The decision rests only on the failure's error code. A non-retryable code
                // discards the whole batch, so those events are never retried.
                if (isNonRetryableClientError(result.error.code)) {
                    logger.w("Discarding ${pendingEvents.size} telemetry events after client error")
                } else {
                    logger.d("Persisting ${pendingEvents.size} failed telemetry events for retry")
                    // Events are appended one at a time in their original order, so a batch sent
                    // in a single request is stored as separate entries.
                    pendingEvents.forEach { pendingEventStore.append(it) }
                }
            }
        }
    }
}
