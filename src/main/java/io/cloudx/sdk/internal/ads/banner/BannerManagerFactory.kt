/*
 * Builds a BannerManager for one banner ad unit by wiring per-unit auction and loading objects
 * around trackers shared by the factory. createBannerManager creates a BidApi from the config
 * endpoint and the unit's timeout and retry limits. It hands that BidApi to an AuctionCoordinator,
 * along with a lambda that turns each AdapterParams into a BannerAdapterDelegateImpl, then wraps
 * the coordinator in an AdLoader. The lambda reads the placement and custom-data providers each
 * time it runs, records non-null values against the auction id, and defers building the real
 * network adapter through createAdapter.
 */
package io.cloudx.sdk.internal.ads.banner

import android.content.Context

import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterContainer
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.size
import io.cloudx.sdk.internal.toCloudXAdFormat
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

import kotlinx.coroutines.flow.StateFlow

/**
 * Holds the app key, config and trackers shared by every manager it creates, while each
 * createBannerManager call builds its own BidApi, AuctionCoordinator and AdLoader.
 */
internal class BannerManagerFactory(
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
     * Each call returns a new manager, and context, container and size are captured in the
     * delegate lambda so they are reused whenever the coordinator invokes it.
     */
    fun createBannerManager(
        context: Context,
        adUnit: Config.AdUnit.Banner,
        adType: AdType,
        adViewAdapterContainer: CloudXAdViewAdapterContainer,
        bannerVisibility: StateFlow<Boolean>,
        placementProvider: () -> String?,
        customDataProvider: () -> String?,
    ): BannerManager {

        // Read once here and passed to the manager below, converted to whole seconds.
        val refreshRateMillis = adUnit.refreshRateMillis
        // The size comes from the ad type, not the ad unit, and is shared by every adapter this
        // manager creates.
        val adViewSize = adType.size()

        // BidApi takes the unit's bidResponseTimeoutMillis as a Long, while the coordinator's
        // Params below take the same value unconverted.
        val bidApi = BidApi(
            context = context,
            endpointUrl = config.auctionEndpointUrl,
            timeoutMillis = adUnit.bidResponseTimeoutMillis.toLong(),
            maxRetries = adUnit.bidRequestMaxRetries,
            trackingFieldResolver = trackingFieldResolver,
            eventTracker = eventTracker,
            eventTelemetryTracker = eventTelemetryTracker,
        )

        // The trailing lambda is the coordinator's factory from AdapterParams to a banner
        // delegate, so it runs later, whenever the coordinator invokes it, not during this call.
        val auctionCoordinator = AuctionCoordinator(
            bidRequestProvider = bidRequestProvider,
            params = BidRequestProvider.Params(
                adUnitId = adUnit.id,
                adType = adType,
                accountId = config.accountId,
                appKey = appKey,
                appId = config.appId,
                timeoutMillis = adUnit.bidResponseTimeoutMillis,
            ),
            bidApi = bidApi,
            eventTracker = eventTracker,
            eventTelemetryTracker = eventTelemetryTracker,
        ) { adapterParams ->

            val interpolatedPlacementId = placementProvider()
            // Both providers are called on every invocation, so each delegate gets their current
            // values rather than values fixed when the manager was built.
            val interpolatedCustomData = customDataProvider()

            // A null placement leaves the sdk param unset for this auction, yet the delegate below
            // still receives the null.
            if (interpolatedPlacementId != null) {
                trackingFieldResolver.setSdkParam(
                    adapterParams.auctionId,
                    "sdk.placement",
                    interpolatedPlacementId
                )
            }
            // Custom data follows the same rule: it is recorded under the auction id only when the
            // provider returned non-null.
            if (interpolatedCustomData != null) {
                trackingFieldResolver.setSdkParam(
                    adapterParams.auctionId,
                    "sdk.customData",
                    interpolatedCustomData
                )
            }

            // A new tracker is made on each invocation and bound to this auction id, ad unit and
            // bid, so each delegate reports under its own auction.
            val tracker = AdLifecycleTracker(
                sessionMetricsTracker,
                metricsTracker,
                eventTracker,
                eventTelemetryTracker,
                metricsTelemetryTracker,
                adapterParams.auctionId,
                adapterParams.adUnitId,
                adapterParams.bid,
                adType
            )
            // The lambda's result wraps createAdapter in a callback, so the network adapter is
            // built with the listener the delegate passes in rather than here.
            BannerAdapterDelegateImpl(
                cloudxFormat = adType.toCloudXAdFormat(),
                adUnitId = adapterParams.adUnitId,
                networkName = adapterParams.bid.adNetwork.networkName,
                networkPlacement = adapterParams.bid.networkPlacement,
                revenue = adapterParams.revenue,
                placement = interpolatedPlacementId,
                customData = interpolatedCustomData,
                tracker = tracker,
                createAdapter = { listener ->
                    createAdapter(
                        context = context,
                        adapterParams = adapterParams,
                        adViewAdapterContainer = adViewAdapterContainer,
                        adViewSize = adViewSize,
                        listener = listener
                    )
                }
            )
        }

        // The loader for this unit combines the coordinator with the adapter load timeout and the
        // win/loss and metrics trackers.
        val adLoader = AdLoader(
            adUnitId = adUnit.id,
            auctionCoordinator = auctionCoordinator,
            adapterTimeoutMillis = adUnit.adapterLoadTimeoutMillis,
            winLossTracker = winLossTracker,
            eventTracker = eventTracker,
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTracker = metricsTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            adType = adType
        )

        // refreshSeconds truncates refreshRateMillis by integer division: 30000 ms gives 30, 1500
        // ms gives 1, and anything under 1000 gives 0.
        return BannerManager(
            adUnitId = adUnit.id,
            adLoader = adLoader,
            bannerVisibility = bannerVisibility,
            refreshSeconds = (refreshRateMillis / 1000),
            metricsTracker = metricsTracker,
            metricsTelemetryTracker = metricsTelemetryTracker
        )
    }

    /**
     * Picks the adapter for one bid: first-party CloudX bids go to the renderer, and all others go
     * to the banner factory registered for the bid's ad network.
     */
    private fun createAdapter(
        context: Context,
        adapterParams: AdapterParams,
        adViewAdapterContainer: CloudXAdViewAdapterContainer, // adapter view container
        adViewSize: CloudXAdViewSize,
        listener: CloudXAdViewAdapterListener,
    ): CloudXAdViewAdapter {
        // On the CloudX branch, a null creativeType makes requireNotNull throw
        // IllegalArgumentException with the message given.
        return if (adapterParams.bid.adNetwork == AdNetwork.CloudX) {
            // First-party CloudX bid — route through the CloudX renderer.
            adapterFactories.renderer.banner.create(
                context = context,
                adViewContainer = adViewAdapterContainer,
                adm = adapterParams.bid.adm,
                listener = listener,
                creativeType = requireNotNull(adapterParams.bid.creativeType) {
                    "CloudX bid missing creativeType -- should be filtered in jsonToBidResponse"
                },
            )
        } else {
            // The !! throws NullPointerException when no banner factory is registered for this
            // network, and the arguments are positional, so their order must match the factory's
            // create signature.
            val adapterFactory = adapterFactories.banners[adapterParams.bid.adNetwork]!!
            adapterFactory.create(
                context,
                adapterParams.adUnitId,
                adViewAdapterContainer,
                adapterParams.bid.adm,
                adapterParams.bid.adapterExtras,
                adViewSize,
                listener,
            )
        }
    }

}
