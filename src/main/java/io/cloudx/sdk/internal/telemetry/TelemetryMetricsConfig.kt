package io.cloudx.sdk.internal.telemetry

/**
 * Settings of the first-party metrics telemetry ([MetricsTelemetryTracker]), from the config.
 *
 * @property sendIntervalSeconds Seconds between two flushes.
 * @property maxQueueSize Metrics kept between flushes; the oldest is dropped beyond it.
 * @property sampleRate Global share of metrics kept, 0.0 to 1.0.
 * @property metrics The metrics to track, by [TelemetryMetric.name]; a metric not listed is not
 * tracked, so the default tracks none.
 */
internal data class TelemetryMetricsConfig(
    val sendIntervalSeconds: Long = 60L,
    val maxQueueSize: Int = 300,
    val sampleRate: Double = 1.0,
    val metrics: Map<String, TelemetryMetricConfig> = emptyMap(),
)

/**
 * Settings of one tracked metric.
 *
 * @property sampleRate Share of this metric kept once the global gate passed, 0.0 to 1.0.
 */
internal data class TelemetryMetricConfig(
    val sampleRate: Double = 1.0,
)
