/*
 * Builds one InterstitialManager per interstitial ad unit by wiring an auction, a loader and a
 * per-bid adapter builder around shared trackers. createInterstitialManager creates an
 * AuctionCoordinator whose BidApi uses the unit's timeout and retry settings, and gives it a
 * lambda that turns each bid's AdapterParams into an InterstitialAdapterDelegateImpl. That
 * delegate gets its own AdLifecycleTracker and a callback into createAdapter, which picks an
 * adapter factory by the bid's ad network. The trackers and application context passed to the
 * constructor are shared by every manager this factory creates.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import android.content.Context
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.AdapterParams
import io.cloudx.sdk.internal.ads.AuctionCoordinator
import io.cloudx.sdk.internal.bid.BidApi
import io.cloudx.sdk.internal.bid.BidRequestProvider
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.initialization.AdapterFactories
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.tracker.EventTracker
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.tracker.TrackingFieldResolver
import io.cloudx.sdk.internal.tracker.metrics.MetricsTracker
import io.cloudx.sdk.internal.tracker.winloss.WinLossTracker

internal class InterstitialManagerFactory(
    context: Context,
    private val appKey: String,
    private val config: Config,
    private val adapterFactories: AdapterFactories,
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val metricsTracker: MetricsTracker,
    private val eventTracker: EventTracker,
    private val winLossTracker: WinLossTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val trackingFieldResolver: TrackingFieldResolver,
    private val bidRequestProvider: BidRequestProvider
) {

    /**
     * Keeps the application context, not the caller's context, because adapters and the bid API
     * built later may outlive the caller's context.
     */
    private val appContext = context.applicationContext

    /**
     * Each call builds a new auction coordinator and loader, so managers for different ad units
     * share only the constructor's trackers and config.
     */
    fun createInterstitialManager(adUnit: Config.AdUnit.Interstitial): InterstitialManager {
        val adType = AdType.Interstitial

        // The bid response timeout reaches two places: as an Int in the request params, and
        // converted to Long for BidApi.
        val auctionCoordinator = AuctionCoordinator(
            bidRequestProvider,
            BidRequestProvider.Params(adUnit.id, adType, config.accountId, appKey, config.appId, adUnit.bidResponseTimeoutMillis),
            BidApi(
                appContext,
                config.auctionEndpointUrl,
                adUnit.bidResponseTimeoutMillis.toLong(),
                adUnit.bidRequestMaxRetries,
                trackingFieldResolver,
                eventTracker,
                eventTelemetryTracker
            ),
            eventTracker,
            eventTelemetryTracker
        ) {
            // Runs once per AdapterParams, with `it` naming them. Each run builds a fresh
            // AdLifecycleTracker keyed by auction id, ad unit and bid, so events from different
            // bids stay apart. Placement and custom data are stored against the auction id as
            // "sdk.placement" and "sdk.customData", and a null argument skips its setSdkParam
            // call.
            InterstitialAdapterDelegateImpl(
                it.adUnitId,
                it.bid.adNetwork.networkName,
                it.bid.networkPlacement,
                it.revenue,
                AdLifecycleTracker(
                    sessionMetricsTracker,
                    metricsTracker,
                    eventTracker,
                    eventTelemetryTracker,
                    metricsTelemetryTracker,
                    it.auctionId,
                    it.adUnitId,
                    it.bid,
                    adType
                ),
                setAuctionSdkParams = { placement, customData ->
                    placement?.let { value -> trackingFieldResolver.setSdkParam(it.auctionId, "sdk.placement", value) }
                    customData?.let { value -> trackingFieldResolver.setSdkParam(it.auctionId, "sdk.customData", value) }
                },
                createAdapter = { adapterListener -> createAdapter(it, adapterListener) },
            )
        }
        // The adapter load timeout given here is a separate setting from the bid response timeout
        // used by the auction.
        val adLoader = AdLoader(
            adUnit.id,
            auctionCoordinator,
            adUnit.adapterLoadTimeoutMillis,
            winLossTracker,
            eventTracker,
            eventTelemetryTracker,
            metricsTracker,
            metricsTelemetryTracker,
            adType
        )
        return InterstitialManager(
            adUnitId = adUnit.id,
            adLoader = adLoader
        )
    }

    /**
     * Non-CloudX networks look up their factory in adapterFactories.interstitials. A network with
     * no entry there makes the `!!` throw NullPointerException. Those factories receive the bid's
     * adapterExtras as serverExtras.
     */
    private fun createAdapter(
        adapterParams: AdapterParams,
        listener: CloudXInterstitialAdapterListener
    ): CloudXInterstitialAdapter =
        when (adapterParams.bid.adNetwork) {
            // CloudX bids are built by the renderer factory from the bid's markup. A null
            // creativeType makes requireNotNull throw IllegalArgumentException with the shown
            // message.
            AdNetwork.CloudX ->
                with(adapterFactories.renderer.interstitial) {
                    create(
                        context = appContext,
                        adm = adapterParams.bid.adm,
                        listener = listener,
                        creativeType = requireNotNull(adapterParams.bid.creativeType) {
                            "CloudX bid missing creativeType -- should be filtered in jsonToBidResponse"
                        }
                    )
                }

            else -> {
                (adapterFactories.interstitials[adapterParams.bid.adNetwork]!!).create(
                    context = appContext,
                    adUnitId = adapterParams.adUnitId,
                    adm = adapterParams.bid.adm,
                    serverExtras = adapterParams.bid.adapterExtras, // from bid resp
                    listener = listener
                )
            }
        }
}
