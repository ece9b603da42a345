/*
 * Buffers telemetry metrics until a tracker is attached, then forwards them to it. Each public
 * call launches a coroutine on scope, and the tracker field and pending list are read and written
 * only inside those coroutines. Metrics tracked before attachTracker are queued, up to
 * maxPendingMetrics, and replayed to the tracker when it is attached.
 */
package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ScopedLogger
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Lightweight metrics collector for telemetry purposes.
 * All work is launched on [scope].
 */
internal class TelemetryMetricsCollector(
    private val scope: CoroutineScope = ThreadUtils.createMainScope("TelemetryMetricsCollector"),
    private val maxPendingMetrics: Int = 100
) {

    private var tracker: MetricsTelemetryTracker? = null
    private val pendingMetrics = mutableListOf<TelemetryMetric>()
    private val logger: ScopedLogger = CXLogger.forComponent("TelemetryMetricsCollector")

    fun track(metric: TelemetryMetric) {
        scope.launch {
            val currentTracker = tracker
            if (currentTracker != null) {
                currentTracker.track(metric)
            } else {
                // Buffer metrics if tracker not attached yet
                if (pendingMetrics.size < maxPendingMetrics) {
                    pendingMetrics.add(metric)
                } else {
                    // With the default limit of 100, the 101st metric tracked before any attach is
                    // logged and dropped.
                    logger.w("Metrics queue full, dropping metric: ${metric.name}")
                }
            }
        }
    }

    fun attachTracker(metricsTelemetryTracker: MetricsTelemetryTracker) {
        scope.launch {
            // Flush pending metrics to newly attached tracker
            pendingMetrics.forEach { metricsTelemetryTracker.track(it) }
            pendingMetrics.clear()
            // Set only after the flush, so the buffered metrics are handed over before the tracker
            // goes live.
            tracker = metricsTelemetryTracker
        }
    }

    fun detachTracker() {
        scope.launch {
            tracker = null
            // Any metrics buffered after the detach are dropped; later tracks start buffering
            // again.
            pendingMetrics.clear()
        }
    }

    companion object {
        /**
         * This shared instance is created lazily with the default scope and limit.
         */
        val instance by lazy { TelemetryMetricsCollector() }
    }
}
