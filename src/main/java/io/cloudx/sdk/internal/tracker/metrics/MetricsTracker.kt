package io.cloudx.sdk.internal.tracker.metrics

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.tracker.PayloadBuilder
import io.cloudx.sdk.internal.tracker.bulk.EventAM
import io.cloudx.sdk.internal.tracker.bulk.EventTrackerBulkApi
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Collects the metrics the config asks for ([MetricsType.isEnabled]) and posts them to the
 * tracking bulk endpoint every [Config.MetricsConfig.sendIntervalSeconds], each metric as one
 * [EventAM] named after its type, its payload carrying the metric's values under `metric`.
 *
 * Sampling: a metric is kept with probability [Config.MetricsConfig.sampleRate] (1.0 or more keeps
 * all). Queue: at most [Config.MetricsConfig.maxQueueSize] metrics wait for the next send; when
 * full, the oldest is dropped. A failed send drops its batch (no retry).
 */
internal class MetricsTracker(
    private val accountId: String,
    private val metricsConfig: Config.MetricsConfig,
    private val payloadBuilder: PayloadBuilder,
    private val bulkApi: EventTrackerBulkApi,
    private val random: Random = Random.Default,
    scope: CoroutineScope = ThreadUtils.createIOScope("MetricsTracker"),
) {
    private val logger = CXLogger.forComponent("MetricsTracker")

    private val queue = ArrayDeque<EventAM>()

    init {
        scope.launch {
            while (isActive) {
                // The first send comes one full interval after start.
                delay(metricsConfig.sendIntervalSeconds * 1000)
                flush()
            }
        }
    }

    /** A network call or adapter operation of [type] took place. */
    fun trackNetworkCall(type: MetricsType.Network, data: MetricsData) {
        track(type, data)
    }

    /** A public SDK method of [type] was called. */
    fun trackMethodCall(type: MetricsType.Method, data: MetricsData = MetricsData()) {
        track(type, data)
    }

    private fun track(type: MetricsType, data: MetricsData) {
        if (!type.isEnabled(metricsConfig)) return
        // A draw in [0, 1) above the rate drops the metric, as in MetricsTelemetryTracker.
        if (metricsConfig.sampleRate < 1.0 && random.nextDouble() > metricsConfig.sampleRate) {
            logger.v("Sampled out ${type.typeName}")
            return
        }
        val event = EventAM(
            eventName = type.typeName,
            accountId = accountId,
            payload = payloadBuilder.build(fields = mapOf("metric" to data.toJson())),
        )
        synchronized(queue) {
            // Clamped to 1 so that a zero or negative size still keeps the newest metric.
            if (queue.size >= metricsConfig.maxQueueSize.coerceAtLeast(1)) queue.removeFirst()
            queue.addLast(event)
        }
    }

    /** Drains the queue and posts it as one batch; an empty queue sends nothing. */
    internal suspend fun flush() {
        val events = synchronized(queue) {
            queue.toList().also { queue.clear() }
        }
        if (events.isEmpty()) return
        when (val result = bulkApi.send(events)) {
            is CXResult.Success -> logger.d("Sent ${events.size} metrics")
            is CXResult.Failure -> logger.w("Metrics send failed, ${events.size} dropped: ${result.error.message}")
        }
    }
}
