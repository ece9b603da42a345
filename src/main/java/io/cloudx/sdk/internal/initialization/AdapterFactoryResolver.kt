package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdViewAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.renderer.CloudXRendererInitializer
import io.cloudx.sdk.internal.toAdapterPackagePrefix
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.toCloudXError

/**
 * Finds each network adapter's classes by name: the Kotlin objects `{prefix}Initializer`,
 * `{prefix}BannerFactory`, `{prefix}InterstitialFactory`, `{prefix}RewardedFactory` and
 * `{prefix}BidRequestExtrasProvider`, where the prefix comes from [toAdapterPackagePrefix].
 *
 * A class that is not on the classpath, or is not an object of the expected type, is skipped, so
 * its network simply has no entry of that kind. [AdNetwork.CloudX] is served by the in-SDK
 * renderer: its initializer is [CloudXRendererInitializer] and its factories are
 * [AdapterFactories.renderer].
 */
internal class AdapterFactoryResolver {

    private val logger = CXLogger.forComponent("AdapterFactoryResolver")

    /**
     * Resolves the adapter classes of [networks]. Blocking class loading, so callers run it on the
     * IO dispatcher.
     *
     * @return [CXResult.Failure] with [CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR] if a lookup
     *         throws for any reason other than the class being absent.
     */
    fun resolveAdapterFactories(networks: Set<AdNetwork>): CXResult<AdapterFactories> {
        val initializers = mutableMapOf<AdNetwork, CloudXAdapterInitializer>()
        val bidRequestExtrasProviders = mutableMapOf<AdNetwork, CloudXAdapterBidRequestExtrasProvider>()
        val banners = mutableMapOf<AdNetwork, CloudXAdViewAdapterFactory>()
        val interstitials = mutableMapOf<AdNetwork, CloudXInterstitialAdapterFactory>()
        val rewardedAds = mutableMapOf<AdNetwork, CloudXRewardedAdapterFactory>()

        try {
            networks.forEach { network ->
                if (network == AdNetwork.CloudX) {
                    initializers[network] = CloudXRendererInitializer
                    return@forEach
                }
                val prefix = network.toAdapterPackagePrefix() ?: return@forEach

                loadAdapterObject<CloudXAdapterInitializer>("${prefix}Initializer")
                    ?.let { initializers[network] = it }
                loadAdapterObject<CloudXAdapterBidRequestExtrasProvider>("${prefix}BidRequestExtrasProvider")
                    ?.let { bidRequestExtrasProviders[network] = it }
                loadAdapterObject<CloudXAdViewAdapterFactory>("${prefix}BannerFactory")
                    ?.let { banners[network] = it }
                loadAdapterObject<CloudXInterstitialAdapterFactory>("${prefix}InterstitialFactory")
                    ?.let { interstitials[network] = it }
                loadAdapterObject<CloudXRewardedAdapterFactory>("${prefix}RewardedFactory")
                    ?.let { rewardedAds[network] = it }
            }
        } catch (e: Exception) {
            logger.e("Failed to resolve adapter factories", e)
            return CXResult.Failure(
                CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(
                    "Failed to resolve adapter factories: ${e.message}",
                    e
                )
            )
        }

        logger.d(
            "Resolved adapters: initializers=${initializers.keys.map { it.networkName }}, " +
                "banners=${banners.keys.map { it.networkName }}, " +
                "interstitials=${interstitials.keys.map { it.networkName }}, " +
                "rewarded=${rewardedAds.keys.map { it.networkName }}, " +
                "bidRequestExtras=${bidRequestExtrasProviders.keys.map { it.networkName }}"
        )

        return AdapterFactories(
            initializers = initializers,
            bidRequestExtrasProviders = bidRequestExtrasProviders,
            banners = banners,
            interstitials = interstitials,
            rewardedAds = rewardedAds,
            renderer = CloudXRendererFactorySet(),
        ).toSuccess()
    }

    /**
     * The Kotlin object named [className] if it is a [T]; null if the class is absent or is not
     * such an object.
     */
    private inline fun <reified T : Any> loadAdapterObject(className: String): T? {
        val cls = try {
            Class.forName(className)
        } catch (e: ClassNotFoundException) {
            logger.d("Adapter class not found: $className")
            return null
        }
        val instance = cls.kotlin.objectInstance as? T
        if (instance == null) {
            logger.w("$className is not a ${T::class.simpleName} object; skipped")
        }
        return instance
    }
}
