package io.cloudx.sdk.internal.httpclient

import io.cloudx.sdk.internal.telemetry.TelemetryHttp
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import io.cloudx.sdk.internal.tracker.metrics.MetricsCollector
import io.cloudx.sdk.internal.tracker.metrics.MetricsData
import io.cloudx.sdk.internal.tracker.metrics.MetricsType
import java.io.IOException
import java.io.InterruptedIOException
import kotlin.time.TimeSource
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Response

/**
 * OkHttp EventListener that tracks network request metrics.
 *
 * This listener is registered with the HTTP client and captures metrics for
 * SDK network requests tagged with a [CXRequestType].
 *
 * Tracked metrics:
 * - [MetricsType.Network.SdkInit] - Config fetch calls
 * - [MetricsType.Network.BidRequest] - Bid requests
 * - [MetricsType.Network.GeoApi] - Geo calls
 *
 * Tracked telemetry:
 * - [TelemetryMetric.SdkInitRequest] - Config fetch telemetry
 * - [TelemetryMetric.GeoRequest] - Geo call telemetry
 * - [TelemetryMetric.BidRequest] - Bid request telemetry
 */
internal class MetricsEventListener(
    private val collector: MetricsCollector,
    private val telemetryCollector: TelemetryMetricsCollector
) : EventListener() {

    /**
     * OkHttp asks the factory for a new listener per call, so these fields hold one call's state
     * and are never shared between calls.
     */
    private var callStartMark: TimeSource.Monotonic.ValueTimeMark? = null
    /**
     * Stays null for requests without a CXRequestType tag. Such calls report nothing from callEnd
     * or callFailed.
     */
    private var requestType: CXRequestType? = null
    /**
     * Stays 0 when the request has no body. Zero sizes are reported as absent, not as 0.
     */
    private var requestBodyBytes: Long = 0
    private var responseBodyBytes: Long = 0
    /**
     * Stays null if the call ends before response headers arrive.
     */
    private var httpCode: Int? = null

    override fun callStart(call: Call) {
        callStartMark = TimeSource.Monotonic.markNow()
        requestType = call.request().tag(CXRequestType::class.java)
    }

    override fun requestBodyEnd(call: Call, byteCount: Long) {
        requestBodyBytes = byteCount
    }

    override fun responseHeadersEnd(call: Call, response: Response) {
        httpCode = response.code
    }

    override fun responseBodyEnd(call: Call, byteCount: Long) {
        responseBodyBytes = byteCount
    }

    override fun callEnd(call: Call) {
        // Untagged calls, such as requests from other SDK code without a tag, produce no metric.
        val type = requestType ?: return
        val startMark = callStartMark ?: return
        // Measured from callStart, so it covers connect, both bodies and any OkHttp follow-ups
        // within the call.
        val durationMs = startMark.elapsedNow().inWholeMilliseconds

        // Metrics collector
        val legacyData =
            MetricsData().durationMs(durationMs).apply {
                httpCode?.let { httpCode(it) }
                if (requestBodyBytes > 0) requestSize(requestBodyBytes)
                if (responseBodyBytes > 0) responseSize(responseBodyBytes)
            }
        collector.trackNetworkCall(type.toMetricsType(), legacyData)

        // Telemetry collector
        telemetryCollector.track(
            type.toTelemetryMetric(
                durationMs = durationMs,
                httpCode = httpCode,
                requestSize = requestBodyBytes.takeIf { it > 0 },
                responseSize = responseBodyBytes.takeIf { it > 0 },
                errorCause = null
            )
        )
    }

    /**
     * OkHttp ends a call with either callEnd or callFailed, never both, so each tagged call
     * reports at most once. Failures that are not interrupted, such as a refused connection,
     * report nothing.
     */
    override fun callFailed(call: Call, ioe: IOException) {
        // Only interrupted calls (e.g. timeouts) are tracked here
        if (ioe !is InterruptedIOException) return

        val type = requestType ?: return
        val startMark = callStartMark ?: return
        val durationMs = startMark.elapsedNow().inWholeMilliseconds

        // Metrics collector
        val legacyData =
            MetricsData().durationMs(durationMs).apply {
                if (requestBodyBytes > 0) requestSize(requestBodyBytes)
            }.cause(ioe)
        collector.trackNetworkCall(type.toMetricsType(), legacyData)

        // Telemetry collector
        telemetryCollector.track(
            type.toTelemetryMetric(
                durationMs = durationMs,
                httpCode = null,  // No HTTP response on failure
                requestSize = requestBodyBytes.takeIf { it > 0 },
                responseSize = null,
                errorCause = ioe.toString()  // Capture exception details
            )
        )
    }

    /**
     * The when is exhaustive. A new CXRequestType entry needs a branch here and in
     * toTelemetryMetric.
     */
    private fun CXRequestType.toMetricsType(): MetricsType.Network = when (this) {
        CXRequestType.CONFIG -> MetricsType.Network.SdkInit
        CXRequestType.GEO -> MetricsType.Network.GeoApi
        CXRequestType.BID -> MetricsType.Network.BidRequest
    }

    private fun CXRequestType.toTelemetryMetric(
        durationMs: Long,
        httpCode: Int?,
        requestSize: Long?,
        responseSize: Long?,
        errorCause: String?
    ): TelemetryMetric {
        val http = TelemetryHttp(
            duration = durationMs,
            httpCode = httpCode,
            requestSize = requestSize,
            responseSize = responseSize,
            errorCause = errorCause
        )
        return when (this) {
            CXRequestType.CONFIG -> TelemetryMetric.SdkInitRequest(http)
            CXRequestType.GEO -> TelemetryMetric.GeoRequest(http)
            CXRequestType.BID -> TelemetryMetric.BidRequest(http)
        }
    }

    /**
     * OkHttp invokes this factory once per call. The collectors are shared by every listener it
     * creates.
     */
    companion object {
        /**
         * Returns a factory that creates MetricsEventListener instances.
         * Used to configure the HTTP client's event listeners.
         *
         * @param collector The metrics collector to report to
         * @param telemetryCollector The telemetry collector to report to
         */
        fun factory(
            collector: MetricsCollector = MetricsCollector.instance,
            telemetryCollector: TelemetryMetricsCollector = TelemetryMetricsCollector.instance
        ): EventListener.Factory = EventListener.Factory { MetricsEventListener(collector, telemetryCollector) }
    }
}
