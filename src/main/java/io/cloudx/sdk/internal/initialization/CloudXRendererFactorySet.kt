package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.renderer.CloudXRendererBannerFactory
import io.cloudx.sdk.internal.renderer.CloudXRendererInterstitialFactory
import io.cloudx.sdk.internal.renderer.CloudXRendererRewardedFactory

/**
 * The in-SDK renderer's factories, used for first-party [io.cloudx.sdk.internal.AdNetwork.CloudX]
 * bids. They are part of the SDK, so unlike network adapters they are always present.
 */
class CloudXRendererFactorySet(
    val banner: CloudXRendererBannerFactory = CloudXRendererBannerFactory,
    val interstitial: CloudXRendererInterstitialFactory = CloudXRendererInterstitialFactory,
    val rewarded: CloudXRendererRewardedFactory = CloudXRendererRewardedFactory,
)
