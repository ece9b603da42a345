package io.cloudx.sdk.internal.initialization

import android.content.Context
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.tracker.EventTracker
import io.cloudx.sdk.internal.tracker.metrics.MetricsData
import io.cloudx.sdk.internal.tracker.metrics.MetricsTracker
import io.cloudx.sdk.internal.tracker.metrics.MetricsType
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import io.cloudx.sdk.toCloudXError
import kotlin.time.TimeSource
import java.util.concurrent.CancellationException

/**
 * Resolves and initializes adapter factories in one call:
 * 1. Resolves adapter factories from the list of ad networks (withIOContext) — uses [adapterResolver]
 * 2. Runs each adapter's initializer
 *
 * On failure, the error is returned to the caller ([CXResult.Failure]).
 */
internal class AdapterInitializerService(
    private val adapterResolver: AdapterFactoryResolver = AdapterFactoryResolver()
) {

    private val logger = CXLogger.forComponent("AdapterInitializerService")

    /**
     * Resolves adapter factories for the given ad networks and runs their initializers.
     *
     * @param context Context required by adapter initializers
     * @param bidders Map of ad networks to initialize (key used for metrics; value for initData)
     * @param eventTracker For tracking initialization errors
     * @param eventTelemetryTracker For sending error telemetry
     * @param metricsTracker For tracking initialization duration metrics
     * @param metricsTelemetryTracker For sending initialization telemetry
     * @param testMode Whether test mode is enabled
     * @return [CXResult.Success] with [AdapterFactories] once resolved and initializers have run;
     *         [CXResult.Failure] if resolving the adapter factories fails
     */
    suspend fun resolveAndInitialize(
        context: Context,
        bidders: Map<AdNetwork, Config.Bidder>,
        eventTracker: EventTracker,
        eventTelemetryTracker: EventTelemetryTracker,
        metricsTracker: MetricsTracker,
        metricsTelemetryTracker: MetricsTelemetryTracker,
        testMode: Boolean,
    ): CXResult<AdapterFactories> {
        // Resolution needs only the network keys and runs on the IO dispatcher; the bidder configs
        // are used later for each initializer's initData.
        val resolveResult = withIOContext {
            adapterResolver.resolveAdapterFactories(bidders.keys)
        }

        // On failure no initializer runs at all, and the resolver's error is passed through
        // unchanged.
        if (resolveResult is CXResult.Failure) {
            // Return the error data to the caller
            return resolveResult
        }

        // Cannot throw here, because the failure case has already returned.
        val factories = resolveResult.requireSuccess()
        initializeAdapters(
            context,
            bidders,
            factories,
            eventTracker,
            eventTelemetryTracker,
            metricsTracker,
            metricsTelemetryTracker,
            testMode
        )
        // Success is returned even when some initializers failed or were missing; those outcomes
        // are only logged and tracked, never returned.
        return factories.toSuccess()
    }

    /**
     * Iterates over bidders and runs each adapter's initializer (if present).
     * Tracks initialization duration metrics and reports any errors.
     */
    private suspend fun initializeAdapters(
        context: Context,
        bidders: Map<AdNetwork, Config.Bidder>,
        factories: AdapterFactories,
        eventTracker: EventTracker,
        eventTelemetryTracker: EventTelemetryTracker,
        metricsTracker: MetricsTracker,
        metricsTelemetryTracker: MetricsTelemetryTracker,
        testMode: Boolean,
    ) {
        // Initializers run one after another in map order, so a slow one delays the rest, and a
        // failure in one does not stop the others.
        bidders.forEach { (adNetwork, bidder) ->
            val initializer = factories.initializers[adNetwork]
            // A network with no initializer is skipped with a warning and records no AdapterInit
            // metric.
            if (initializer == null) {
                logger.w("No initializer found for $adNetwork")
                return@forEach
            }

            // Track initialization duration
            val startTime = TimeSource.Monotonic.markNow()

            try {
                val initResult = initializer.initialize(context, bidder.initData, testMode)
                val durationMs = startTime.elapsedNow().inWholeMilliseconds

                // A failure returned as a result is only logged and sent to the metrics trackers;
                // the event trackers receive only thrown exceptions, in the catch below.
                val cloudXError = initResult.failureOrNull()
                if (cloudXError != null) {
                    logger.e("Failed to initialize adapter for $adNetwork: ${cloudXError.formattedMessage}")
                }

                // Track metrics
                trackAdapterInit(
                    metricsTracker,
                    metricsTelemetryTracker,
                    adNetwork,
                    durationMs,
                    cloudXError
                )
            } catch (ce: CancellationException) {
                // Rethrown so that coroutine cancellation is not recorded as an adapter failure by
                // the general catch below.
                throw ce
            } catch (e: Exception) {
                // Duration runs up to the throw, so failed attempts still report how long they
                // took.
                val durationMs = startTime.elapsedNow().inWholeMilliseconds
                logger.e("Failed to initialize adapter for $adNetwork", e)
                // A null exception message is sent as an empty string.
                eventTracker.trackError("Adapter initialization failed: $adNetwork", e.message.orEmpty())
                eventTelemetryTracker.trackError(
                    "Adapter initialization failed: $adNetwork",
                    e.stackTraceToString()
                )

                // Track metrics for error case
                trackAdapterInit(
                    metricsTracker,
                    metricsTelemetryTracker,
                    adNetwork,
                    durationMs,
                    e.toCloudXError()
                )
            }
        }
    }

    /**
     * Tracks adapter initialization metrics to both MetricsTracker and MetricsTelemetryTracker.
     */
    private fun trackAdapterInit(
        metricsTracker: MetricsTracker,
        metricsTelemetryTracker: MetricsTelemetryTracker,
        adNetwork: AdNetwork,
        durationMs: Long,
        error: CloudXError?,
    ) {
        val durationData = MetricsData()
            .durationMs(durationMs)
            .adNetwork(adNetwork)

        // The error is attached only when present; both trackers receive the same durationMs.
        error?.let { durationData.error(it) }
        metricsTracker.trackNetworkCall(MetricsType.Network.AdapterInit, durationData)
        metricsTelemetryTracker.track(
            TelemetryMetric.AdapterInit(
                adNetwork = adNetwork.networkName,
                duration = durationMs,
                error = error?.toTelemetryError()
            )
        )
    }
}
