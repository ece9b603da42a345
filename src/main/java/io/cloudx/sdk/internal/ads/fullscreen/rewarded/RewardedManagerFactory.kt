/*
 * Builds one rewarded manager per ad unit, wiring together an auction, an ad loader and a rewarded
 * adapter for each winning bid. The auction sends bid requests using the ad unit's timeout and
 * retry settings. For each winning bid, its callback wraps the network adapter in a delegate that
 * tracks lifecycle events and records placement and custom data under the auction id. The adapter
 * itself comes either from the CloudX renderer or from the factory registered for the bid's
 * network. Every manager created here shares the same trackers, resolver and bid request provider
 * passed to the constructor.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import android.content.Context

import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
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

/**
 * Creates a new [RewardedManager] instance per ad unit.
 */
internal class RewardedManagerFactory(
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
    private val bidRequestProvider: BidRequestProvider,
) {

    /**
     * Uses the application context, so the bid API and adapters built here never hold onto
     * whatever shorter-lived context the caller passed in.
     */
    private val appContext = context.applicationContext

    /**
     * @param adUnit ad unit configuration
     */
    fun createRewardedManager(adUnit: Config.AdUnit.Rewarded): RewardedManager {
        // The bid response timeout serves both as a request parameter and, converted to Long, as
        // the HTTP timeout of the bid API. The trailing lambda turns each winning bid's adapter
        // params into a delegate, using the auction id as the impression id for lifecycle
        // tracking.
        val auctioneer = AuctionCoordinator(
            bidRequestProvider = bidRequestProvider,
            params = BidRequestProvider.Params(
                adUnitId = adUnit.id,
                adType = AdType.Rewarded,
                accountId = config.accountId,
                appKey = appKey,
                appId = config.appId,
                timeoutMillis = adUnit.bidResponseTimeoutMillis,
            ),
            bidApi = BidApi(
                context = appContext,
                endpointUrl = config.auctionEndpointUrl,
                timeoutMillis = adUnit.bidResponseTimeoutMillis.toLong(),
                maxRetries = adUnit.bidRequestMaxRetries,
                trackingFieldResolver = trackingFieldResolver,
                eventTracker = eventTracker,
                eventTelemetryTracker = eventTelemetryTracker,
            ),
            eventTracker = eventTracker,
            eventTelemetryTracker = eventTelemetryTracker,
        ) { adapterParams ->
            RewardedAdapterDelegateImpl(
                adUnitId = adapterParams.adUnitId,
                networkName = adapterParams.bid.adNetwork.networkName,
                networkPlacement = adapterParams.bid.networkPlacement,
                revenue = adapterParams.revenue,
                adLifecycleTracker = AdLifecycleTracker(
                    sessionMetricsTracker = sessionMetricsTracker,
                    metricsTracker = metricsTracker,
                    eventTracker = eventTracker,
                    eventTelemetryTracker = eventTelemetryTracker,
                    metricsTelemetryTracker = metricsTelemetryTracker,
                    impressionId = adapterParams.auctionId,
                    adUnitId = adapterParams.adUnitId,
                    bid = adapterParams.bid,
                    adType = AdType.Rewarded
                ),
                trackPlacementAndCustomData = { sdkPlacement, sdkCustomData ->
                    if (sdkPlacement != null) {
                        // Values are keyed by auction id, so they attach only to the impression
                        // from this auction. A null placement writes nothing.
                        trackingFieldResolver.setSdkParam(
                            adapterParams.auctionId, "sdk.placement", sdkPlacement
                        )
                    }
                    if (sdkCustomData != null) {
                        // As with the placement, null custom data writes nothing, so only values
                        // the caller actually supplied reach tracking.
                        trackingFieldResolver.setSdkParam(
                            adapterParams.auctionId, "sdk.customData", sdkCustomData
                        )
                    }
                },
            ) { listener ->
                createAdapter(adapterParams = adapterParams, reward = adUnit.reward, listener = listener)
            }
        }
        // The adapter load timeout is set separately from the bid response timeout above. It
        // bounds how long the loader waits for an adapter, not for the auction.
        return RewardedManager(
            adUnitId = adUnit.id,
            adLoader = AdLoader(
                adUnitId = adUnit.id,
                auctionCoordinator = auctioneer,
                adapterTimeoutMillis = adUnit.adapterLoadTimeoutMillis,
                winLossTracker = winLossTracker,
                eventTracker = eventTracker,
                eventTelemetryTracker = eventTelemetryTracker,
                metricsTracker = metricsTracker,
                metricsTelemetryTracker = metricsTelemetryTracker,
                adType = AdType.Rewarded
            ),
        )
    }

    /**
     * The ad unit's configured reward is passed to every adapter. CloudX-rendered ads receive it
     * as their reward too.
     */
    private fun createAdapter(
        adapterParams: AdapterParams,
        reward: CloudXReward,
        listener: CloudXRewardedAdapterListener,
    ): CloudXRewardedAdapter = when (adapterParams.bid.adNetwork) {
        // CloudX bids are rendered from their markup and need a creative type; if it is missing,
        // requireNotNull throws IllegalArgumentException. Other networks are looked up in the
        // rewarded adapter factory map and receive their server extras. If no factory is
        // registered for the network, the non-null assertion throws NullPointerException.
        AdNetwork.CloudX -> adapterFactories.renderer.rewarded.create(
            context = appContext, adm = adapterParams.bid.adm, reward = reward, listener = listener,
            creativeType = requireNotNull(adapterParams.bid.creativeType) {
                "CloudX bid missing creativeType -- should be filtered in jsonToBidResponse"
            }
        )

        else -> adapterFactories.rewardedAds[adapterParams.bid.adNetwork]!!.create(
            context = appContext,
            adUnitId = adapterParams.adUnitId,
            adm = adapterParams.bid.adm,
            serverExtras = adapterParams.bid.adapterExtras,
            reward = reward,
            listener = listener,
        )
    }
}
