package io.cloudx.sdk.internal.tracker.metrics

/**
 * Process-wide entry point for metrics from code that has no [MetricsTracker] at hand, such as
 * the HTTP client's event listener. Metrics tracked before a tracker is attached are kept (up to
 * [maxPendingMetrics], later ones dropped) and handed to the tracker when it is attached.
 */
internal class MetricsCollector(
    private val maxPendingMetrics: Int = 100,
) {
    private var tracker: MetricsTracker? = null
    private val pendingMetrics = mutableListOf<Pair<MetricsType.Network, MetricsData>>()

    fun trackNetworkCall(type: MetricsType.Network, data: MetricsData) {
        val current = synchronized(this) {
            tracker ?: run {
                if (pendingMetrics.size < maxPendingMetrics) pendingMetrics.add(type to data)
                null
            }
        }
        current?.trackNetworkCall(type, data)
    }

    /** Points the collector at this session's tracker and hands it the kept metrics. */
    fun attachTracker(metricsTracker: MetricsTracker) {
        val pending = synchronized(this) {
            tracker = metricsTracker
            pendingMetrics.toList().also { pendingMetrics.clear() }
        }
        pending.forEach { (type, data) -> metricsTracker.trackNetworkCall(type, data) }
    }

    companion object {
        /** The shared collector. */
        val instance by lazy { MetricsCollector() }
    }
}
