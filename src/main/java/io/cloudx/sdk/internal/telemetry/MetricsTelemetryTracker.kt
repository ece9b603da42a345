package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.randomUUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.random.Random
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.json.JSONArray
import org.json.JSONObject

/**
 * First-party telemetry metrics tracker that batches outbound metrics and sends them
 * to the first-party metrics endpoint on a configurable interval.
 *
 * Metrics are sent via the metrics API that posts a single [JSONObject] per flush.
 *
 * Tracked metrics are those listed in [TelemetryMetricsConfig.metrics]. Each metric
 * name in config must have a matching [TelemetryMetric.name] to be tracked.
 *
 * Queue behavior:
 * - Accumulates metrics up to [TelemetryMetricsConfig.maxQueueSize]. Newest metrics
 *   are appended; when full, the oldest is evicted (FIFO drop-oldest).
 *
 * Sampling:
 * - Global [TelemetryMetricsConfig.sampleRate] is applied first; [TelemetryMetricConfig.sampleRate]
 *   is a second gate when global passes. A metric is kept only if it passes both gates.
 *
 * Wire schema:
 * - Flushed payload is a single JSON object with keys: `context` (SDK context) and
 *   one key per metric name (value = JSON array of metric objects). One POST per flush.
 */
internal class MetricsTelemetryTracker(
    private val context: TelemetrySdkContext,
    private val endpointUrl: String?,
    private val api: MetricsTelemetryApi,
    private val config: TelemetryMetricsConfig = TelemetryMetricsConfig(),
    private val random: Random = Random.Default,
    scope: CoroutineScope = ThreadUtils.createIOScope("MetricsTelemetryTracker"),
) {
    private val logger = CXLogger.forComponent("MetricsTelemetryTracker")

    private data class QueueEntry(
        val header: JSONObject,
        val metric: TelemetryMetric,
    )

    private val queue = ArrayDeque<QueueEntry>()

    @Volatile
    private var sendJob: Job?

    init {
        // With a null endpoint no send loop starts, and both track and flush return at once, so
        // nothing is ever queued or sent.
        sendJob = if (endpointUrl != null) {
            logger.d(
                "Starting metrics tracker " +
                "(interval=${config.sendIntervalSeconds}s, maxQueue=${config.maxQueueSize}, " +
                "sampleRate=${config.sampleRate}, metrics=${config.metrics.keys})"
            )
            scope.launch {
                while (isActive) {
                    // The loop waits before each flush, so the first POST comes one full interval
                    // after start. With sendIntervalSeconds = 30, nothing is sent during the first
                    // 30 s.
                    delay(config.sendIntervalSeconds.toDuration(DurationUnit.SECONDS))
                    flush()
                }
            }
        } else {
            null
        }
    }

    /**
     * Enqueues [metric] for first-party metrics send.
     *
     * Checks [TelemetryMetricsConfig.metrics] for a matching metric name; ignores it if
     * there is no matching entry. Applies global and per-metric sample gates — returns
     * without enqueuing if either rate says sampled out. The header is built at call time
     * via [newTelemetryHeader]. Silently ignores the call if [endpointUrl] is null (not configured).
     */
    fun track(metric: TelemetryMetric) {
        if (endpointUrl == null) return
        val metricConfig = config.metrics[metric.name] ?: run {
            logger.v("Skipping ${metric.name} (not in config)")
            return
        }
        // A draw in [0, 1) above the rate drops the metric. A rate of 1.0 or more skips the draw.
        // The two gates multiply: a global rate of 0.5 and a per-metric rate of 0.2 keep about
        // 10%.
        if (config.sampleRate < 1.0 && random.nextDouble() > config.sampleRate) {
            logger.v("Sampled out ${metric.name} (global gate)")
            return
        }
        if (metricConfig.sampleRate < 1.0 && random.nextDouble() > metricConfig.sampleRate) {
            logger.v("Sampled out ${metric.name} (per-metric gate)")
            return
        }
        // The header is built when the metric is tracked, not when it is flushed, and each entry
        // gets its own UUID.
        val header = newTelemetryHeader(randomUUID(), metric.timestamp)
        // This lock on the tracker instance is shared with flush, so eviction, append and drain
        // never interleave.
        val qSize = synchronized(this) {
            // Clamping to 1 means a zero or negative maxQueueSize still keeps the newest metric.
            // It also keeps removeFirst from being called on an empty queue, which would throw.
            if (queue.size >= config.maxQueueSize.coerceAtLeast(1)) {
                val evicted = queue.removeFirst()
                logger.d("Queue full, dropped oldest metric: ${evicted.metric.name}")
            }
            queue.addLast(QueueEntry(header, metric))
            queue.size
        }
        logger.v("Queued ${metric.name} (queue size: $qSize)")
    }

    /**
     * Cancels the send loop. Queued metrics are not flushed.
     */
    fun stop() {
        logger.d("Stopping metrics tracker")
        // Later track calls still enqueue, capped at maxQueueSize, but nothing flushes them.
        sendJob?.cancel()
        sendJob = null
    }

    /**
     * Assembles all queued metrics into one payload and sends it via [MetricsTelemetryApi].
     *
     * Drains the queue first (so new [track] calls are not blocked), then POSTs.
     * On send failure, metrics are dropped (no retry). The queue is cleared
     * regardless of outcome. Wire schema: one JSON object with `context` and one key per
     * metric name (value = JSON array of metric objects). One POST per flush.
     */
    internal suspend fun flush() {
        val endpointUrl = endpointUrl ?: return
        // The queue is swapped out under the lock and the POST runs outside it, so track never
        // waits on the network.
        val items = synchronized(this) {
            val copy = queue.toList()
            queue.clear()
            copy
        }
        // An empty drain sends no request.
        if (items.isEmpty()) return

        val root = JSONObject().apply {
            put("context", context.toJson())
        }
        // groupBy keeps first-seen name order, and each array keeps queue order, oldest first.
        val byMetric = items.groupBy { it.metric.name }
        byMetric.forEach { (name, entries) ->
            val array = JSONArray()
            for (entry in entries) {
                val metricJson = entry.metric.toJson().apply {
                    put("header", entry.header)
                }
                array.put(metricJson)
            }
            root.put(name, array)
        }

        logger.d("Flushing ${items.size} metrics")
        // The items have already left the queue, so a failed post loses them.
        val result = api.post(endpointUrl, root)
        if (result is CXResult.Success) {
            logger.d("Successfully sent ${items.size} metrics (first-party)")
        }
        if (result is CXResult.Failure) {
            logger.w("First-party metrics send failed: ${result.error.formattedMessage}")
        }
    }
}
